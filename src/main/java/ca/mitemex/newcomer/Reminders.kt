/*
 * Rebuilds the reminder alarms from saved preferences. It first cancels the old alarms, then reads
 * a JSON record and collects dated events from unfinished settlement tasks in a bundled asset and
 * from countdowns to the ITA deadline. It sorts those events by date and sets the earliest ones as
 * 9:00 local-time broadcasts to ReminderReceiver, so calling schedule again replaces the previous
 * set.
 */
package ca.mitemex.newcomer

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONObject

object Reminders {
  /** 读取已勾选的提醒开关，取消旧定时器并重新安排全部定时器 */
  fun schedule(c: Context) {
    val prefs = c.getSharedPreferences("toolkit", Context.MODE_PRIVATE)
    val am = c.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    // PendingIntent matching ignores extras, so a bare intent with the same request code cancels
    // an alarm set with a title; codes 0–63 cover the 60 indices used below.
    for (i in 0 until 64) am.cancel(PendingIntent.getBroadcast(c, i,
      Intent(c, ReminderReceiver::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))

    // An unreadable record returns after the cancel loop, which leaves no alarms set.
    val base = try { JSONObject(prefs.getString("record", "{}")!!) } catch (e: Exception) { return }
    val en = base.optString("language") == "en"
    data class Ev(val date: LocalDate, val title: String)
    val evs = ArrayList<Ev>()

    if (prefs.getBoolean("remind-settle", false)) {
      val tasks = JSONObject(c.assets.open("www/newcomer/data.json")
        .bufferedReader().use { it.readText() }).getJSONArray("tasks")
      val ts = base.optJSONObject("tasks") ?: JSONObject()
      for (i in 0 until tasks.length()) {
        val t = tasks.getJSONObject(i)
        if (t.optBoolean("children") && base.optString("family") != "children") continue
        val st = ts.optJSONObject(t.getString("id"))
        if (st != null && st.optBoolean("done")) continue
        // Any task whose dates or title fail to parse is silently skipped.
        try {
          // A saved due date wins; otherwise task day 1 falls on the arrival date and day 5 falls
          // four days later.
          val due = st?.optString("due").orEmpty().ifEmpty { null }
            ?.let { LocalDate.parse(it) }
            ?: LocalDate.parse(base.getString("arrivalDate")).plusDays(t.getInt("day") - 1L)
          evs.add(Ev(due, t.getJSONObject("title").getString(if (en) "en" else "zh-CN")))
        } catch (e: Exception) {}
      }
    }
    if (prefs.getBoolean("remind-ee", false)) {
      try {
        val dl = LocalDate.parse(base.getString("itaDeadline"))
        // Adds four events: 7, 3 and 1 days before the deadline, and the deadline day itself.
        for (d in listOf(7, 3, 1, 0)) evs.add(Ev(dl.minusDays(d.toLong()),
          if (en) "ITA deadline: $d days" else "ITA 截止日期：$d 天"))
      } catch (e: Exception) {}
    }
    // The sorted index doubles as the request code and as the id extra.
    evs.sortedBy { it.date }.take(60).forEachIndexed { idx, e ->
      val at = e.date.atTime(9, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
      // Skips reminders whose time has passed or that fall more than three years out; their
      // indices stay unused.
      if (at <= System.currentTimeMillis() || e.date.isAfter(LocalDate.now().plusYears(3))) return@forEachIndexed
      val pi = PendingIntent.getBroadcast(c, idx, Intent(c, ReminderReceiver::class.java)
        .putExtra("title", e.title).putExtra("id", idx),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
      am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)   // 不需精确闹钟权限
    }
  }
}
