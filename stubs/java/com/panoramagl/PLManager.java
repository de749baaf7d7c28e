/* Stand-in for PanoramaGL (com.panoramagl, published on JitPack only, not on Maven Central); not the real library. */
package com.panoramagl;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Shows the panorama's image flat, under the given layout, where the real library draws the
 * sphere with OpenGL. Rotation, reset, shake and touch settings have no effect here.
 */
public class PLManager {
    private final Context context;
    private final ImageView view;
    private PLSpherical2Panorama panorama;

    public PLManager(Context context) {
        this.context = context;
        view = new ImageView(context);
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    public void setContentView(int layoutResID) {
        FrameLayout root = new FrameLayout(context);
        root.addView(view);
        LayoutInflater.from(context).inflate(layoutResID, root, true);
        ((Activity) context).setContentView(root);
    }

    /**
     * The lifecycle calls do nothing here, unlike the real manager, which starts and stops its
     * drawing with them.
     */
    public void onCreate() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    public PLSpherical2Panorama getPanorama() {
        return panorama;
    }

    public void setPanorama(PLSpherical2Panorama panorama) {
        this.panorama = panorama;
        view.setImageBitmap(panorama.image == null ? null : panorama.image.bitmap);
    }

    public void setLocked(boolean locked) {
    }

    public void reset() {
    }

    public void startSensorialRotation() {
    }

    public void setResetEnabled(boolean enabled) {
    }

    public void setNumberOfTouchesForReset(int touches) {
    }

    public void setShakeResetEnabled(boolean enabled) {
    }

    public void setShakeThreshold(float threshold) {
    }

    public void setScrollingEnabled(boolean enabled) {
    }

    public void setInertiaEnabled(boolean enabled) {
    }

    public void setAccelerometerEnabled(boolean enabled) {
    }
}
