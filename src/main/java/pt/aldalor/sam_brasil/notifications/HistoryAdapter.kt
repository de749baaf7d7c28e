/*
 * Binds a mutable list of notifications to RecyclerView rows, showing title, subtitle, body, date
 * and an image chosen by notification type. The adapter changes the constructor's list in place.
 * setItems replaces its contents and removeAt drops one row, and each is followed by the matching
 * change notification so the view stays in step. Calendar and info notifications look up their
 * linked record in the local database and load that record's first image with Glide.
 */
package pt.aldalor.sam_brasil.notifications

import android.graphics.Matrix
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import pt.aldalor.backend.services.APIInterface.NotificationObj
import pt.aldalor.sam_brasil.App
import pt.aldalor.sam_brasil.R
import pt.aldalor.sam_brasil._libraries.notifications.NOTIFICATION_CALENDAR
import pt.aldalor.sam_brasil._libraries.notifications.NOTIFICATION_INFO
import pt.aldalor.sam_brasil._libraries.notifications.NOTIFICATION_INFORMATIVE
import pt.aldalor.sam_brasil._libraries.notifications.NOTIFICATION_URL

class HistoryAdapter(private val items: MutableList<NotificationObj>) : RecyclerView.Adapter<HistoryAdapter.VH>() {

    class VH(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(
            R.layout.notifications_history_item,
            parent,
            false
        )
    ) {
        /**
         * Notification types other than the four handled below do not touch the image view.
         */
        fun bind(item: NotificationObj): Matrix? {
            itemView.apply {
                findViewById<TextView>(R.id.title).text = item.title
                findViewById<TextView>(R.id.subtitle).text = item.subtitle
                findViewById<TextView>(R.id.description).text = item.body
                when (item.type) {
                    // Calendar and info types refer to stored content by contentID. If the record
                    // is missing, or it has no image, the row shows image_not_found instead.
                    NOTIFICATION_CALENDAR, NOTIFICATION_INFO -> {
                        // Get the item
                        val archetype = when (item.type) {
                            // The inner when repeats the type test only to pick the matching DAO.
                            // Its else branch just completes the expression.
                            NOTIFICATION_CALENDAR -> App.instance.database.calendarDao.queryForId(item.contentID)
                            NOTIFICATION_INFO -> App.instance.database.infoDao.queryForId(item.contentID)
                            else -> null
                        }
                        if (archetype != null) {
                            val image = App.instance.database.lookupFirstImageFor(archetype)
                            if (image != null) {
                                // The image's sourceLink is loaded centre-cropped. The request is
                                // tied to itemView, so it follows that view's lifecycle.
                                Glide.with(itemView)
                                    .load(image.sourceLink)
                                    .apply(RequestOptions().centerCrop())
                                    .into(findViewById<ImageView>(R.id.image))
                            } else findViewById<ImageView>(R.id.image)
                                .setImageResource(R.drawable.image_not_found)
                        } else findViewById<ImageView>(R.id.image)
                            .setImageResource(R.drawable.image_not_found)
                    }
                    NOTIFICATION_INFORMATIVE -> {
                        findViewById<ImageView>(R.id.image).setImageResource(R.drawable.ic_info_black_24dp)
                    }
                    NOTIFICATION_URL -> {
                        findViewById<ImageView>(R.id.image).setImageResource(R.drawable.ic_web_black_24dp)
                    }
                }
                // The date the back office gives the notification.
                findViewById<TextView>(R.id.date).text = item.date
            }
            return itemView.findViewById<ImageView>(R.id.image).imageMatrix
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = VH(parent)

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bind(items[position])
    }

    /**
     * The backing item is removed before notifying, so getItemCount already reflects the removal
     * when the RecyclerView animates it. The position must be in range, or removeAt throws.
     */
    fun removeAt(position: Int) {
        items.removeAt(position)
        notifyItemRemoved(position)
    }

    /**
     * The same list is cleared and refilled rather than replaced, then every row is redrawn
     * because any position may have changed.
     */
    fun setItems(notificationList: List<NotificationObj>) {
        items.clear()
        items.addAll(notificationList)
        notifyDataSetChanged()
    }

    fun getItem(position: Int) = items[position]
}
