/*
 * Sizes the pager's height to one page's own height instead of the height its parent offers.
 */
package pt.aldalor.sam_brasil._libraries

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.viewpager.widget.ViewPager

/**
 * A ViewPager as tall as its current page, once measureCurrentView has named that page's view.
 */
class MagicViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {

    private var currentView: View? = null

    fun measureCurrentView(view: View?) {
        currentView = view
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var heightSpec = heightMeasureSpec
        currentView?.let {
            // The page is measured at the pager's width with unbounded height, and that height is
            // then forced on the pager. A page measuring 480 px makes the pager exactly 480 px
            // tall.
            it.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
            heightSpec = MeasureSpec.makeMeasureSpec(it.measuredHeight, MeasureSpec.EXACTLY)
        }
        super.onMeasure(widthMeasureSpec, heightSpec)
    }
}
