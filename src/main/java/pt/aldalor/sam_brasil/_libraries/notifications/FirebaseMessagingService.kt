/*
 * Handles Firebase Cloud Messaging events: each new token goes to the back office, and each
 * incoming message is turned into a local notification unless the UseNotifications preference is
 * off. The message data map gives a type, a notification ID and, depending on the type, a content
 * ID or a URL. A delivery report for the notification ID is posted two seconds later on a Timer
 * thread. The type then picks one of four build methods, which make a PendingIntent, in some cases
 * load an item's image into the shared bitmap field, and hand everything to NotificationPanel.
 */
package pt.aldalor.sam_brasil._libraries.notifications

import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.firebase.messaging.RemoteMessage
import java.sql.SQLException
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ExecutionException
import pt.aldalor.backend.database.tables.Item
import pt.aldalor.sam_brasil.App
import pt.aldalor.sam_brasil.LoadingScreen
import pt.aldalor.sam_brasil.R
import pt.aldalor.sam_brasil.Utils

class FirebaseMessagingService : com.google.firebase.messaging.FirebaseMessagingService() {

    /**
     * Keys for the message data map, read through toString, which gives the constant's exact name
     * such as "type" or "contentID"; only type, url, contentID and notificationID are read.
     */
    private enum class NotificationParser {
        Title, Body, Subtitle, Badge, type, theme, url, contentID, notificationID
    }

    private val TAG = "NOTIFICATIONS"

    public override fun onNewToken(
        refreshedToken: String) {
        super.onNewToken(refreshedToken)
        Log.d(TAG, "Refreshed token: $refreshedToken")

        // Send the new token to the app server.
        sendRegistrationToServer(refreshedToken)
    }


    /**
     * Passes the token on to the back office each time Firebase reports a refreshed one.
     */
    private fun sendRegistrationToServer(refreshedToken: String) {
        //update api for token;
        val backOffice = App.getInstance().backOffice
        backOffice.postNotificationToken(refreshedToken)
    }

    override fun onMessageReceived(
        remoteMessage: RemoteMessage
    ) {
        Log.d(TAG, "From: " + remoteMessage.from)
        val notification: RemoteMessage.Notification? = remoteMessage.notification
        val data = remoteMessage.data

        Log.d(TAG, "Notification Data: $notification")
        Log.d(TAG, "Notification Data: $notification")


        // Defaults to true, so notifications show until the preference is stored as false; when it
        // is false, the message is dropped before any delivery report is scheduled.
        val useNotifications = App.getInstance().preferences.getBoolean("UseNotifications", true)

        if (!useNotifications) return

        val title = notification?.title
        val text = notification?.body

        // A missing key gives -1, which matches no type constant, so no notification is built. A
        // value that is not numeric makes parseInt throw NumberFormatException.
        val type = if (data.containsKey(NotificationParser.type.toString())) {
            Integer.parseInt(data.get(NotificationParser.type.toString())!!)
        } else {
            -1
        }

        val notificationID = if (data.containsKey(NotificationParser.notificationID.toString())) {
            Integer.parseInt(data.get(NotificationParser.notificationID.toString())!!)
        } else {
            -1
        }

        // Only calendar and info messages carry a content ID; for every other type it stays -1
        // even if the key is present.
        val contentID = if ((type == NOTIFICATION_CALENDAR || type == NOTIFICATION_INFO) && data.containsKey(NotificationParser.contentID.toString())) {
            Integer.parseInt(data.get(NotificationParser.contentID.toString())!!)
        } else {
            -1
        }

        // For types other than URL, or a URL message without the key, url is the empty string.
        val url = if (type == NOTIFICATION_URL && data.containsKey(NotificationParser.url.toString())) {
            data.get(NotificationParser.url.toString())
        } else ""

        // Report the delivery after a short delay
        Timer().schedule(object : TimerTask() {
            override fun run() {
                // Runs on the Timer's own thread 2000 ms later, whether or not a notification was
                // built, so unknown types and a notificationID of -1 are reported too.
                App.getInstance().backOffice.postNotificationDeliveryReport(intArrayOf(notificationID))

            }
        }, 2000)

        Log.d(TAG, "Notification ID: " + notificationID)
        Log.d(TAG, "Notification Content ID: " + contentID)
        // Each known type posts its notification from here, with no image left from an earlier message.
        bitmap = null
        when (type) {
            NOTIFICATION_CALENDAR -> buildCalendarNotification(notificationID, title, contentID, text)
            NOTIFICATION_INFORMATIVE -> buildInformativeNotification(notificationID, title, text)
            NOTIFICATION_INFO -> buildInfoNotification(notificationID, title, contentID, text)
            NOTIFICATION_URL -> buildUrlNotification(notificationID, title, url, text)
            else -> {

            }
        }
    }

    /**
     * Set by updateNotificationImage for the message being handled; null until its image has
     * loaded, and when it fails to load.
     */
    private var bitmap: Bitmap? = null

    /**
     * Looks up the item's first image in the local database and has Glide load it as a 200 by 200
     * centre-cropped bitmap. get() blocks the calling thread until the load ends;
     * onMessageReceived runs off the main thread. With no image found, bitmap keeps the null it
     * was reset to.
     */
    private fun updateNotificationImage(item: Item) {
        val image = App.getInstance().database.lookupFirstImageFor(item)

        image?.run {
            bitmap = try {
                Glide.with(this@FirebaseMessagingService).asBitmap().load(sourceLink)
                    .apply(RequestOptions().centerCrop()).submit(200, 200).get()
            } catch (e: ExecutionException) {
                // An image that fails to load leaves the notification without one.
                e.printStackTrace()
                null
            }
        }
    }

    private fun buildInformativeNotification(notificationID: Int, title: String?, body: String?) {
        // The current millisecond time truncated to Int serves as the PendingIntent request code,
        // so notifications posted at different milliseconds get separate codes.
        val randomNumber = System.currentTimeMillis().toInt()
        // Opens the app's launcher activity; the !! throws if the package has no launch intent.
        val backIntent =
            applicationContext.packageManager.getLaunchIntentForPackage(applicationContext.packageName)!!
        backIntent.putExtra("Notification_notificationID", notificationID)
        val pIntent = PendingIntent.getActivity(this, randomNumber, backIntent, 0)

        // bitmap is still null here, because this type never loads an image.
        NotificationPanel(this, title, body, bitmap, pIntent, getString(R.string.notifications))
    }

    private fun buildCalendarNotification(notificationID: Int, title: String?, id: Int, body: String?) {
        val randomNumber = System.currentTimeMillis().toInt()
        val backIntent = Intent(this, LoadingScreen::class.java)
        backIntent.putExtra("Notification_notificationID", notificationID)
        backIntent.putExtra("Notification_CalendarId", id)
        try {
            // A missing calendar row gives null and leaves the notification without an image; a
            // SQLException does the same after printing its stack trace.
            val item = App.getInstance().database.calendarDao.queryForId(id)
            item?.let{updateNotificationImage(it)
            }


        } catch (e: SQLException) {
            e.printStackTrace()
        }

        val pIntent = PendingIntent.getActivity(this, randomNumber, backIntent, 0)


        NotificationPanel(this, title, body, bitmap, pIntent, getString(R.string.calendar_label))

    }

    private fun buildInfoNotification(notificationID: Int, title: String?, id: Int, body: String?) {

        val randomNumber = System.currentTimeMillis().toInt()
        val backIntent = Intent(this, LoadingScreen::class.java)
        backIntent.putExtra("Notification_notificationID", notificationID)
        backIntent.putExtra("Notification_InfoId", id)

        val item = App.getInstance().database.infoDao.queryForId(id)
        val category = getString(R.string.infos_label)

        // With a stored item, its category becomes both an intent extra and the channel name;
        // without one, the generic infos label is used.
        val label = if (item != null) {
            val itemCategory: String = item.getCategory()
            try {
                backIntent.putExtra("Notification_Category", item.getCategory())
                updateNotificationImage(item)
            } catch (e: SQLException) {
                e.printStackTrace()
            }
            itemCategory
        } else
            category

        val pIntent = PendingIntent.getActivity(this, randomNumber, backIntent, 0)


        NotificationPanel(this, title, body, bitmap, pIntent, label)
    }

    private fun buildUrlNotification(notificationID: Int, title: String?, url: String?, body: String?) {
        val randomNumber = System.currentTimeMillis().toInt()
        try {
            val backIntent = Intent(this, LoadingScreen::class.java)
            backIntent.putExtra("Notification_notificationID", notificationID)
            var pIntent = PendingIntent.getActivity(this, randomNumber, backIntent, 0)

            // When Utils.canOpenLink accepts the url, tapping the notification opens the link
            // through ACTION_VIEW instead of the loading screen.
            if (Utils.canOpenLink(url)) {
                val openIntent = Intent(Intent.ACTION_VIEW)
                openIntent.data = Uri.parse(url)
                pIntent = PendingIntent.getActivity(this, randomNumber, openIntent, 0)


            }

            NotificationPanel(this, title, body, bitmap, pIntent, getString(R.string.notifications))
        } catch (e: Exception) {

        }

    }
}

/**
 * Values of the type field in the message data; onMessageReceived ignores any other value.
 */
const val NOTIFICATION_INFORMATIVE = 0
const val NOTIFICATION_CALENDAR = 1
const val NOTIFICATION_INFO = 2
const val NOTIFICATION_URL = 3
