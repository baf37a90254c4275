/*
 * Runs each time a scheduled check fires: it schedules the next one, and if monitoring is on it
 * fetches the published draw rounds on a background thread and posts a notification for each
 * unseen round. Rounds already seen are tracked by the highest round number stored in preferences,
 * so only newer rounds are announced. At most five notifications go out per run, optionally only
 * for one round name.
 */
package ca.mitemex.newcomer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

// 触发后先重排下一次检查（自持），再拉取新抽签并按需通知
class DrawReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        // The next check is scheduled before the monitor flag is read, so checks keep recurring
        // even while monitoring is off.
        DrawMonitor.schedule(c)
        val prefs = c.getSharedPreferences("toolkit", Context.MODE_PRIVATE)
        if (!prefs.getBoolean("monitor", false)) return
        // goAsync keeps the broadcast alive after onReceive returns, and the finally block
        // finishes it on every path.
        val pending = goAsync()
        Thread {
            try {
                val raw = try {
                    val conn = URL("https://ee-draws.example/express-entry/draws.php").openConnection() as HttpsURLConnection
                    conn.connectTimeout = 8_000; conn.readTimeout = 12_000
                    val t = conn.inputStream.bufferedReader().use { it.readText() }; conn.disconnect(); t
                } catch (e: Exception) { return@Thread }
                if (raw.length > 2_000_000) return@Thread
                val j = JSONObject(raw)
                if (j.optBoolean("stale")) return@Thread
                val rounds = j.getJSONArray("rounds")
                val last = prefs.getInt("lastDraw", 0)
                var newest = last
                val ourCrs = prefs.getInt("score", 0)
                val filter = prefs.getString("filter", "") ?: ""
                val langEn = JSONObject(prefs.getString("record", "{}")!!).optString("language") == "en"
                var sent = 0
                for (n in 0 until rounds.length()) {
                    val r = rounds.getJSONObject(n)
                    val no = r.getInt("number")
                    // Old, filtered and over-cap rounds also raise newest: with lastDraw 300 and
                    // rounds 301 to 307, only 301 to 305 are notified, yet lastDraw becomes 307.
                    newest = maxOf(newest, no)
                    if (no <= last || sent >= 5) continue
                    if (filter.isNotEmpty() && filter != r.getString("name")) continue
                    val cutoff = r.getInt("crs")
                    // Offsetting the id by the round number gives each round its own notification,
                    // so round 305 gets id 2305.
                    Notifications.show(c, 2000 + no, if (langEn) "New EE round #$no" else "EE 新抽签 #$no",
                        r.getString("name") + " · CRS $ourCrs / $cutoff · " +
                            if (langEn) "Check program/category eligibility and tie-break. This is not an invitation." else "请核对项目、定向资格与同分时间；这不是获邀通知。")
                    sent++
                }
                prefs.edit().putInt("lastDraw", newest).apply()
            } catch (e: Exception) {
                // 网络或解析失败时静默忽略，等下一次检查
            } finally { pending.finish() }
        }.start()
    }
}
