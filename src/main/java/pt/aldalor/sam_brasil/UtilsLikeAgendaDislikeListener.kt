/*
 * Handles the reply to removing a like from a calendar item. An Int is the new like count: it is
 * shown, if there is a label, and recorded locally.
 */
package pt.aldalor.sam_brasil

import android.widget.ImageView
import android.widget.TextView

import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.backend.services.Listener

class UtilsLikeAgendaDislikeListener(
        private val likesNum: TextView?,
        private val item: CalendarItem,
        private val userId: Int,
        private val likeIcon: ImageView
) : Listener<Any> {

    override fun onResponse(response: Any?) {
        if (response is Int) {
            if (likesNum != null) {
                likesNum.text = response.toString()
            }
            // The dislike is stored before the item itself is updated.
            App.instance.database.dislikeItem(item, userId)
            App.instance.database.updateItem(item)
        } else {
            // Any non-Int reply, null included, puts the filled heart back.
            likeIcon.setImageResource(R.drawable.baseline_favorite_24px)
        }
    }
}
