/*
 * Lets pull-to-refresh ask an inner scrollable view whether it has reached its top.
 */
package pt.aldalor.sam_brasil._libraries

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * A SwipeRefreshLayout whose pull starts only when the given scrollable view (a list or grid that
 * is not its direct child) is scrolled to the top.
 */
class SwipeRefreshCustom(context: Context, attrs: AttributeSet?) : SwipeRefreshLayout(context, attrs) {

    private var myScrollableView: View? = null

    fun setMyScrollableView(view: View) {
        myScrollableView = view
    }

    override fun canChildScrollUp(): Boolean {
        // canScrollVertically(-1) is true while there is content above, which blocks the pull.
        // With no view set, the default check on the direct child is used.
        return myScrollableView?.canScrollVertically(-1) ?: super.canChildScrollUp()
    }
}
