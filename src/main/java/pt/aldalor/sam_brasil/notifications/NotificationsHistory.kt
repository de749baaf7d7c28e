/*
 * Shows the notification history as a vertical list with dividers, fetched from the back office
 * and displayed through HistoryAdapter. Swiping a row reports that notification as read to the
 * back office, then removes it from the list. The adapter is a field, so it is created once per
 * fragment instance and reused if the view is recreated.
 */
package pt.aldalor.sam_brasil.notifications

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import pt.aldalor.backend.services.APIInterface.NotificationObj
import pt.aldalor.backend.services.Listener
import pt.aldalor.sam_brasil.App
import pt.aldalor.sam_brasil.R
import pt.aldalor.sam_brasil.Utils

class NotificationsHistory : Fragment() {

    private val simpleAdapter = HistoryAdapter(mutableListOf())

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // With no container there is nothing to attach to, so no view is created.
        if (container == null) return null
        val view = inflater.inflate(R.layout.notifications_history, container, false)
        // INFO_THEME must be present in the arguments because it becomes the navigation bar title.
        // If it is missing, the !! throws.
        val title = this.arguments!!.getString("INFO_THEME")
        Utils.navigationBar(view, title!!, activity!!)
        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(activity!!)
            adapter = simpleAdapter
            addItemDecoration(DividerItemDecoration(activity!!, DividerItemDecoration.VERTICAL))
        }

        val swipeHandler = object : SwipeToDeleteCallback(activity!!) {
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                val adapter = recyclerView.adapter as HistoryAdapter
                // The notification id is read before removeAt, because after removal the same
                // position points to the next item.
                App.instance.backOffice.postNotificationReadReport(intArrayOf(adapter.getItem(viewHolder.adapterPosition).notificationId))
                adapter.removeAt(viewHolder.adapterPosition)
            }
        }
        ItemTouchHelper(swipeHandler).attachToRecyclerView(recyclerView)

        // Get all notifications and populate list
        App.instance.backOffice.getNotificationHistory(object : Listener<Any> {
            override fun onResponse(response: Any) {
                if (response != null) {
                    // Only a List response reaches the adapter; any other response leaves the list
                    // as it was.
                    if (response is List<*>) {
                        val adapter = recyclerView.adapter as HistoryAdapter
                        // Cast to specific generic list type
                        adapter.setItems(response as List<NotificationObj>)
                    }
                }
            }
        })

        return view
    }

}
