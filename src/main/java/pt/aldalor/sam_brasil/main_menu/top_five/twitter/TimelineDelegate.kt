/*
 * Wraps a Twitter timeline so that a caller can fetch its newest page into a callback, with no
 * adapter or paging state kept.
 */
package pt.aldalor.sam_brasil.main_menu.top_five.twitter

import com.twitter.sdk.android.core.Callback
import com.twitter.sdk.android.tweetui.Timeline
import com.twitter.sdk.android.tweetui.TimelineResult

/**
 * Reads a timeline without a list adapter: refresh asks for its newest page.
 */
class TimelineDelegate<T>(private val timeline: Timeline<T>) {

    fun refresh(cb: Callback<TimelineResult<T>>) {
        // No since id: the newest items.
        timeline.next(null, cb)
    }
}
