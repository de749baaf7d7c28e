/* Stand-in for PanoramaGL (com.panoramagl, published on JitPack only, not on Maven Central); not the real library. */
package com.panoramagl.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class PLUtils {
    /** Decodes the image file at path; null when it cannot be read. */
    public static Bitmap getBitmap(Context context, String path) {
        return BitmapFactory.decodeFile(path);
    }
}
