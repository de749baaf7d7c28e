/*
 * Sizes a view to the screen height left after the bottom navigation, slider, tab layout and
 * status bar, but never below its parent LinearLayout's minimum height. The Ref heights are read
 * when run executes, so updates made after construction are used.
 */
package pt.aldalor.sam_brasil

import android.util.Log
import android.view.View
import android.widget.LinearLayout

import kotlin.jvm.internal.Ref

internal class UtilsSetContentWithLeftSpaceRunnable(
    private val screenHeight: Int,
    private val bottomNavHeight: Ref.IntRef,
    private val sliderHeight: Int,
    private val tabLayoutHeight: Int,
    private val statusHeight: Ref.IntRef,
    private val view: View
) : Runnable {

    override fun run() {
        try {
            var heightOfView =
                screenHeight - bottomNavHeight.element - sliderHeight - tabLayoutHeight - statusHeight.element
            // If the parent is not a LinearLayout, this cast throws; the catch below prints the
            // stack trace and leaves the view unchanged.
            val minHeight = (view.parent as LinearLayout).minimumHeight
            Log.e(
                "View",
                "minimumHeight: $minHeight statusHeight: ${statusHeight.element} " +
                    "bottomNav: ${bottomNavHeight.element} sliderHeight: $sliderHeight " +
                    "tabLayoutHeight: $tabLayoutHeight heightOfView: $heightOfView"
            )
            // Example: a 1920 screen minus 150 nav, 600 slider, 100 tabs and 60 status leaves
            // 1010. With a 1200 minimum, the view gets 1200.
            if (heightOfView < minHeight)
                heightOfView = minHeight
            val layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                heightOfView
            )
            view.layoutParams = layoutParams
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
