/* Stand-in for the Unity player (com.unity3d.player, exported with a Unity game, in no registry); not the real library. */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

/** The screen a Unity game runs in; the stand-in has no game, so the screen stays empty. */
public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new FrameLayout(this));
    }
}
