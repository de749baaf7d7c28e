/*
 * Hides the given view once an animation ends by setting it GONE, so it no longer takes layout
 * space; start and repeat do nothing.
 */
package pt.aldalor.sam_brasil

import android.view.View
import android.view.animation.Animation

class SlideUpAnimationListener(private val view: View) : Animation.AnimationListener {

    override fun onAnimationRepeat(animation: Animation) {
    }

    override fun onAnimationEnd(animation: Animation) {
      view.visibility = View.GONE
    }

    override fun onAnimationStart(animation: Animation) {
    }
}
