/*
 * Posts one notification as a side effect of construction. The public constructor first runs the
 * private one, whose init fetches the NotificationManager. It then builds a big-text notification
 * from the given title, body, large icon and tap intent. On Android O and later it creates or
 * renames the channel "my_channel_01" before posting.
 */
package pt.aldalor.sam_brasil._libraries.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import pt.aldalor.sam_brasil.R

class NotificationPanel private constructor(parent: Context?) {
    /**
     * Set once in init, which runs as part of the private constructor before the public
     * constructor's body uses it.
     */
    private val nManager: NotificationManager

    constructor(
        parent: Context,
        title: String?,
        body: String?,
        bitmap: Bitmap?,
        contentIntent: PendingIntent,
        channel: String
    ) :
            this(parent) {
        val defaultSoundUri =
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        // Every notification uses the same fixed channel id, so the channel argument only renames
        // that one channel, and the name from the latest call is the one shown.
        val mBuilder: NotificationCompat.Builder =
            NotificationCompat.Builder(parent, "my_channel_01").setSmallIcon(getNotificationIcon()).setContentTitle(
                title
            )
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setLargeIcon(bitmap).setColor(parent.getResources().getColor(R.color.darker_gray))
                .setVibrate(longArrayOf(500, 500, 500))
                .setSound(defaultSoundUri)
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val mChannel = NotificationChannel("my_channel_01", channel, importance)
            nManager.createNotificationChannel(mChannel)
        }
        // The ID is the current time in seconds, truncated to Int, so two notifications posted
        // within the same second share an ID and the later one replaces the earlier.
        nManager.notify((System.currentTimeMillis() / 1000).toInt(), mBuilder.build())
    }

    private fun getNotificationIcon(): Int {
        // Lollipop and later get the silhouette drawable; older versions use the launcher mipmap.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) R.drawable.icon_silhouette else R.mipmap.ic_launcher
    }

    init {
        // The !! throws on a null Context; the public constructor always passes a non-null one.
        nManager = (parent!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    }
}
