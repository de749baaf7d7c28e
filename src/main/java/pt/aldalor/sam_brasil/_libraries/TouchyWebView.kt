/*
 * A WebView that reports long horizontal swipes to a listener while still letting the page handle
 * every touch. onTouchEvent records the x position at the press and measures the travel at release
 * or cancel. When that travel passes MIN_DISTANCE, it calls turnPage on the listener given to
 * setListener, then passes the event on to WebView.
 */
package pt.aldalor.sam_brasil._libraries

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.webkit.WebView

class TouchyWebView : WebView {
    interface ViewPagerListener {
        fun turnPage()
    }

    private var listener: ViewPagerListener? = null
    /**
     * The x of the latest ACTION_DOWN, read back at ACTION_UP or ACTION_CANCEL to measure the
     * swipe; it starts at 0.
     */
    private var x1: Float = 0.toFloat()

    constructor(context: Context) : super(context) {}

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
    }

    fun setListener(listener: ViewPagerListener?) {
        this.listener = listener
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> x1 = event.x
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val x2 = event.x
                // Example: a press at x=100 and a release at x=450 give deltaX 350, over 300, so
                // the page turns; a release at 350 gives 250 and nothing happens.
                val deltaX = x2 - x1
                // A horizontal swipe in either direction turns the page
                if (Math.abs(deltaX) > MIN_DISTANCE) {
                    Log.e("web", "swipe left to right")
                    // When no listener has been set, the swipe is still measured but nothing is
                    // called.
                    listener?.turnPage()
                }
            }
        }

        // Keep the parent from intercepting the touch events
        requestDisallowInterceptTouchEvent(true)
        return super.onTouchEvent(event)
    }

    companion object {
        /**
         * Minimum horizontal travel, in the pixel coordinates of MotionEvent.x, for a gesture to
         * count as a swipe.
         */
        internal val MIN_DISTANCE = 300
    }
}
