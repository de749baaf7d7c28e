/*
 * A passthrough screen that starts UnityPlayerActivity and finishes at once.
 */
package pt.aldalor.sam_brasil

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.unity3d.player.UnityPlayerActivity

/**
 * The AR game tile's launcher: opens the Unity player's screen in its place.
 */
class UnityGameLauncher : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startActivity(Intent(this, UnityPlayerActivity::class.java))
        // Finishing here keeps the launcher off the back stack, so Back from Unity skips it.
        finish()
    }
}
