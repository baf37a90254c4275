/*
 * Schedules one wake-up alarm six hours from now that broadcasts to DrawReceiver; calling again
 * replaces the pending alarm.
 */
package ca.mitemex.newcomer

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

object DrawMonitor {
    fun schedule(c: Context) {
        val am = c.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pi = PendingIntent.getBroadcast(c, 1000, Intent(c, DrawReceiver::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // 6 * 3,600,000 ms = 21,600,000 ms ahead on the wall clock, firing even in idle.
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 6 * 3_600_000L, pi)
    }
}
