/*
 * Turns a reminder alarm's id and title extras into a text-less notification, skipping it without
 * a title.
 */
package ca.mitemex.newcomer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ReminderReceiver : BroadcastReceiver() {
  override fun onReceive(c: Context, i: Intent) {
    Notifications.show(c, i.getIntExtra("id", 0), i.getStringExtra("title") ?: return, "")
  }
}
