/*
 * On each creation, schedules reminder and draw-check alarms, then on API 33+ asks for
 * notification permission.
 */
package ca.mitemex.newcomer

import android.app.Activity
import android.os.Build
import android.os.Bundle

class MainActivity : Activity() {
  override fun onCreate(b: Bundle?) {
    super.onCreate(b)
    Reminders.schedule(this)
    DrawMonitor.schedule(this)
    if (Build.VERSION.SDK_INT >= 33) requestPermissions(arrayOf("android.permission.POST_NOTIFICATIONS"), 1)
  }
}
