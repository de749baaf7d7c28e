/* Stand-in for PanoramaGL (com.panoramagl, published on JitPack only, not on Maven Central); not the real library. */
package com.panoramagl.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class PLUtils {
    /** Decodes the image file of a "file://" URL, the form the library reads files in; null otherwise. */
    public static Bitmap getBitmap(Context context, String url) {
        return url.startsWith("file://") ? BitmapFactory.decodeFile(url.substring(7)) : null;
    }
}
