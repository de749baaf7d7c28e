/*
 * Handles the reply to liking a calendar item. An Int is the new like count: it is shown, if there
 * is a label, and the item is updated locally before the like is recorded.
 */
package pt.aldalor.sam_brasil

import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.backend.services.Listener

class UtilsLikeAgendaLikeListener(
        private val likesNum: TextView?,
        private val item: CalendarItem,
        private val userId: Int,
        private val fragment: Fragment,
        private val likeIcon: ImageView
) : Listener<Any> {

    override fun onResponse(response: Any?) {
        if (response is Int) {
            if (likesNum != null) {
                likesNum.text = response.toString()
            }
            App.instance.database.updateItem(item)
            App.instance.database.likeItem(item, userId)
        } else if (response != "{\"Message\":\"Already liked that info\"}" && fragment.isAdded && fragment.activity != null) {
            Toast.makeText(fragment.activity, fragment.getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
            likeIcon.setImageResource(R.drawable.baseline_favorite_border_24px)
        }
    }
}
