/*
 * Posts a notification on the "toolkit" channel, creating the channel on every call; creating an
 * existing channel again does not duplicate it.
 */
package ca.mitemex.newcomer

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

object Notifications {
    fun show(c: Context, id: Int, title: String, text: String) {
        val nm = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(NotificationChannel("toolkit", "Reminders", NotificationManager.IMPORTANCE_DEFAULT))
        // Posting with an id already in use replaces that earlier notification.
        nm.notify(id, Notification.Builder(c, "toolkit").setSmallIcon(R.drawable.ic_toolkit)
            .setContentTitle(title).setContentText(text).build())
    }
}
