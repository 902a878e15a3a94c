/*
 * Runs as a foreground service, building its notification channel and ongoing notification from
 * the start intent's extras.
 */
package tech.velvivan.meditation_2c_flutter.plugin

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import tech.velvivan.meditation_2c_flutter.`R$drawable`

/** Keeps the app alive in the foreground with the notification that the Dart side describes. */
class KeepAliveService : Service() {

    /**
     * Binding is refused; the service is only ever started.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Without the extra, or with the null intent a sticky restart delivers, the package name
        // becomes the channel id, and that id then also serves as the channel name.
        val channelId = intent?.getStringExtra("notification_channel_id") ?: packageName
        val channel = NotificationChannel(
            channelId,
            intent?.getStringExtra("notification_channel_name") ?: channelId,
            NotificationManager.IMPORTANCE_LOW
        )
        channel.description = intent?.getStringExtra("notification_channel_description")
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)

        val notification = Notification.Builder(this, channelId)
            .setSmallIcon(`R$drawable`.icon)
            .setContentTitle(intent?.getStringExtra("notification_title"))
            .setContentText(intent?.getStringExtra("notification_message"))
            .setTicker(intent?.getStringExtra("ticker_text"))
            .setOngoing(true)
            .build()
        // The notification id defaults to 1, because startForeground rejects an id of 0.
        startForeground(intent?.getIntExtra("notification_id", 1) ?: 1, notification)
        return START_STICKY
    }
}
