/*
 * Robolectric tests that launch the app, fire its alarms and inspect scheduled alarms,
 * notifications and preferences. A local HTTPS draws server starts once per class and rereads the
 * shared rounds file on each request. check() rewrites that file, seeds preferences, fires the
 * single draw alarm, waits for the receiver's async result, then expects exactly one draw alarm
 * pending again.
 */
package ca.mitemex.newcomer

import android.app.*
import android.content.Context
import android.os.Looper
import java.io.File
import java.time.*
import java.util.concurrent.TimeUnit
import org.junit.*
import org.junit.Assert.assertEquals
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
  companion object {
    val rounds: File = File.createTempFile("rounds", ".json")
    lateinit var server: Process
    @BeforeClass @JvmStatic fun start() {
      server = ProcessBuilder("java", "stubs/DrawsServer.java", rounds.path).start()
      // Blocks until the server prints its first byte, so no test fetches before it listens.
      server.inputStream.read()
    }
    @AfterClass @JvmStatic fun stop() = server.destroy()
  }

  private val app = RuntimeEnvironment.getApplication()
  private val am = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
  private val prefs = app.getSharedPreferences("toolkit", Context.MODE_PRIVATE)

  private fun day(n: Long) = LocalDate.now().plusDays(n)
  /**
   * 9:00 local time n days from today, in epoch ms.
   */
  private fun at(n: Long) = day(n).atTime(9, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
  private inline fun <reified T> alarms() =
    am.scheduledAlarms.filter { shadowOf(it.operation).savedIntent.component!!.className == T::class.java.name }
  /**
   * Title to trigger time; alarms sharing a title collapse to one entry.
   */
  private fun reminders() = alarms<ReminderReceiver>().associate { shadowOf(it.operation).savedIntent.getStringExtra("title") to it.triggerAtTime }
  private fun shown(extra: String = Notification.EXTRA_TITLE) =
    shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.map { it.extras.getString(extra) }
  private fun save(on: Boolean, record: String) =
    prefs.edit().putBoolean("remind-settle", on).putBoolean("remind-ee", on).putString("record", record).commit()
  /**
   * CRS is number + 200, so round 301 carries 501, the figure in "CRS 480 / 501".
   */
  private fun round(no: Int, name: String = "CEC") = """{"number": $no, "name": "$name", "crs": ${no + 200}}"""

  private fun check(list: String, monitor: Boolean = true, language: String = "en", filter: String = "", age: Long = 0) {
    rounds.writeText(list)
    // Backdates the file by age days; past 14 days the server flags the response stale, as age =
    // 15 does.
    rounds.setLastModified(System.currentTimeMillis() - age * 86_400_000)
    prefs.edit().putBoolean("monitor", monitor).putInt("lastDraw", 300).putInt("score", 480)
      .putString("filter", filter).putString("record", """{"language": "$language"}""").commit()
    am.fireAlarm(alarms<DrawReceiver>().single())
    shadowOf(Looper.getMainLooper()).idle()
    val receiver = shadowOf(app).registeredReceivers.map { it.broadcastReceiver }.filterIsInstance<DrawReceiver>().single()
    // Waits up to 30 s for the receiver's pending broadcast result to complete.
    shadowOf(shadowOf(receiver).originalPendingResult).future.get(30, TimeUnit.SECONDS)
    assertEquals(1, alarms<DrawReceiver>().size)
  }

  @Test fun launchSetsAlarmsAndAFiredReminderNotifies() {
    save(true, """{"language": "en", "family": "children", "arrivalDate": "${day(1)}", "itaDeadline": "${day(30)}"}""")
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    assertEquals(8, reminders().size)
    assertEquals(at(7), reminders()["Register children for school"])
    assertEquals(1, alarms<DrawReceiver>().size)
    assertEquals("android.permission.POST_NOTIFICATIONS", shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
    // Only the earliest reminder fires; its title should be the lone notification.
    am.fireAlarm(alarms<ReminderReceiver>().minBy { it.triggerAtTime })
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(listOf("Apply for your SIN"), shown())
  }

  @Test fun remindersFollowTheRulesAndCancelOldAlarms() {
    val record = """{"language": "zh", "arrivalDate": "${day(10)}", "itaDeadline": "${day(2)}",
      "tasks": {"sin": {"done": true}, "bank": {"due": "${day(5)}"}}}"""
    save(true, record); Reminders.schedule(app)
    // With sin done no SIN entry appears; the deadline on day 2 yields 1-day and 0-day alerts on
    // days 1 and 2.
    assertEquals(mapOf("开设银行账户" to at(5), "申请省医疗保险" to at(12), "ITA 截止日期：1 天" to at(1), "ITA 截止日期：0 天" to at(2)), reminders())
    save(false, record); Reminders.schedule(app)
    assertEquals(0, reminders().size)
    save(true, record); Reminders.schedule(app)
    // Malformed JSON must also leave no reminder alarms.
    save(true, "{not json"); Reminders.schedule(app)
    assertEquals(0, reminders().size)
  }

  @Test fun drawChecksNotifyNewRoundsAndStoreTheNewest() {
    DrawMonitor.schedule(app)
    // Monitoring off, truncated JSON and a stale response must each notify nothing and keep
    // lastDraw at 300.
    check("[${round(301)}]", monitor = false)
    check("[${round(301)},")
    check("[${round(301)}]", age = 15)
    assertEquals(0, shown().size)
    assertEquals(300, prefs.getInt("lastDraw", 0))

    // From 299..307 with lastDraw 300, titles appear only for 301–305, yet lastDraw advances to
    // 307.
    check("[" + (299..307).joinToString { round(it) } + "]")
    assertEquals((301..305).map { "New EE round #$it" }, shown())
    // take(19) compares just the "CEC · CRS 480 / 501" prefix.
    assertEquals("CEC · CRS 480 / 501", shown(Notification.EXTRA_TEXT)[0]?.take(19))
    assertEquals(307, prefs.getInt("lastDraw", 0))
    val before = shown()
    // The CEC filter drops PNP round 401; only 402 notifies, with a Chinese title.
    check("[${round(401, "PNP")}, ${round(402)}]", language = "zh", filter = "CEC")
    assertEquals(listOf("EE 新抽签 #402"), shown() - before)
    assertEquals(402, prefs.getInt("lastDraw", 0))
  }
}
