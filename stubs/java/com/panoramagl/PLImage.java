/* Stand-in for PanoramaGL (com.panoramagl, published on JitPack only, not on Maven Central); not the real library. */
package com.panoramagl;

import android.graphics.Bitmap;

public class PLImage {
    final Bitmap bitmap;

    public PLImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
