/*
 * Reacts to a finished check for a calendar notification. A null response means success, and the
 * detail view opens only if the local calendar table still has the id; otherwise a toast explains.
 */
package pt.aldalor.sam_brasil

import android.app.Activity
import android.app.ProgressDialog
import android.widget.Toast

import pt.aldalor.backend.services.Listener

class UtilsCheckIfNotifIdExistsCalendarListener(
        private val activity: Activity,
        private val progress: ProgressDialog,
        private val id: Int,
        private val senderIntentId: String,
        private val type: String?
) : Listener<Any> {

    override fun onResponse(response: Any?) {
        // The wait dialog always goes; nothing else is shown once the activity is finishing.
        progress.dismiss()
        if (!activity.isFinishing) {
            if (response == null) {
                if (App.instance.database.calendarDao.queryForId(id) != null)
                    Utils.startDetailViewFromIntent(activity, senderIntentId, id, type)
                else
                    Toast.makeText(activity, R.string.no_more_notif, Toast.LENGTH_SHORT).show()
            } else {
                // Any non-null response, whatever its type, counts as an error.
                Toast.makeText(activity, R.string.error_message, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
