package network.duga

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import messenger.MessengerServer
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Each test builds its own MessengerServer and closes it afterwards.
 */
@RunWith(RobolectricTestRunner::class)
class NotifyServiceTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Maps token to user. reconnectsWithBackoffResetByAuthed removes and restores t1 while the
     * server runs, so the map must take changes from the test thread.
     */
    private val accounts = java.util.concurrent.ConcurrentHashMap(mapOf("t1" to "u1", "t2" to "u2", "t3" to "u3"))
    private val server = MessengerServer(accounts)
    /**
     * Ids below 100 are left out of notifications. 99 is the pending hint checked in
     * pendingHintSummarisesHeldMessages.
     */
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /** The message notifications, oldest first. */
    private val notifications get() = nm.activeNotifications.filter { it.id >= 100 }.sortedBy { it.id }.map { it.notification }

    @After
    fun closeServer() = server.close()

    /** The page signs in through the app bridge; the app, no longer in front, starts the service. */
    private fun service(token: String = "t1", level: String = "full", names: String = "{}"): NotifyService {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Written before saveNotify and before the service exists, so the service signs in to this
        // test's server.
        controller.get().getSharedPreferences("duga", 0).edit().putString("notify_url", server.url).apply()
        controller.get().bridge<MainActivity.AppBridge>("DugaApp").saveNotify(pass, token, "dev-1", level, names)
        // Pausing puts the app out of front, which is what starts the service. Without it
        // nextStartedService is null.
        controller.pause()
        val intent = shadowOf(app).nextStartedService
        return Robolectric.buildService(NotifyService::class.java, intent).create().startCommand(0, 1).get()
    }

    /** Another client of the server, signed in as the app of the given account. */
    private fun client(token: String): WebSocket {
        // The listener is empty: these clients only send, and what the server answers is ignored.
        val ws = OkHttpClient().newWebSocket(Request.Builder().url(server.url).build(), object : WebSocketListener() {})
        // Role app, unlike the notify role the service signs in with, checked in
        // signsInWithTokenDeviceAndCredential.
        ws.send(JSONObject().put("type", "auth").put("token", token).put("role", "app").toString())
        return ws
    }

    /** How far ahead the reconnect is scheduled. */
    private fun scheduledIn(): Long {
        // The reconnect is the next task on the main looper, so its delay is that task's time
        // minus now, e.g. 5000 right after a drop.
        val next = { shadowOf(Looper.getMainLooper()).nextScheduledTaskTime.toMillis() - SystemClock.uptimeMillis() }
        // The drop is seen off the main thread, so the task appears only after a while.
        waitFor { next() > 0 }
        return next()
    }

    @Test
    fun signsInWithTokenDeviceAndCredential() {
        // Saved before the service starts, so the first sign-in already carries it.
        Udostoverenie.saveCredential(app, "cred-1")
        service()
        waitFor { server.auths.size == 1 }
        val auth = server.auths[0]
        assertEquals(listOf("t1", "dev-1", "notify", "cred-1"), listOf("token", "device_id", "role", "device_cred").map { auth.getString(it) })
        // With an empty token a newly created service opens no socket and sends no second auth.
        // The sleep gives a stray connection time to show.
        app.getSharedPreferences("duga", 0).edit().putString("token", "").apply()
        val idle = Robolectric.buildService(NotifyService::class.java).create().get()
        Thread.sleep(300)
        assertNull(idle.socket)
        assertEquals(1, server.auths.size)
    }

    @Test
    fun aMessageBecomesANotification() {
        // At level hidden the notification shows only the app name and a fixed text, never the
        // sender or the text.
        service(level = "hidden")
        waitFor { server.auths.size == 1 }
        client("t2").send(JSONObject().put("type", "message").put("to", "u1").put("text", "Привет").toString())
        waitFor { notifications.isNotEmpty() }
        val n = notifications.last()
        assertEquals("Duga" to "Новое сообщение", n.extras.getString("android.title") to n.extras.getString("android.text"))
    }

    @Test
    fun theLevelDecidesWhatANotificationShows() {
        // At level name the title comes from the names JSON (u2 to a name) and the text stays
        // hidden.
        service(level = "name", names = JSONObject().put("u2", "Боря").toString())
        waitFor { server.auths.size == 1 }
        val boris = client("t2")
        val prefs = app.getSharedPreferences("duga", 0)
        fun shown(event: JSONObject): Pair<String?, String?> {
            val before = notifications.size
            boris.send(event.put("to", "u1").toString())
            waitFor { notifications.size > before }
            return notifications.last().extras.let { it.getString("android.title") to it.getString("android.text") }
        }
        assertEquals("Боря" to "Новое сообщение", shown(JSONObject().put("type", "message").put("text", "скрыто")))
        // The level is read from the prefs for each message, so a change applies to the next one
        // without restarting the service.
        prefs.edit().putString("notify_level", "full").apply()
        // 130 characters are cut to 120.
        assertEquals("Боря" to "x".repeat(120), shown(JSONObject().put("type", "message").put("text", "x".repeat(130))))
        assertEquals("Голосовое сообщение", shown(JSONObject().put("type", "voice")).second)
        assertEquals("Вложение", shown(JSONObject().put("type", "group_message").put("attach", JSONObject())).second)
        val before = notifications.size
        // A message the account sends itself must not notify, nor one that arrives while muted is
        // set.
        client("t1").send(JSONObject().put("type", "message").put("to", "u2").put("text", "своё").toString())
        NotifyService.muted = true
        boris.send(JSONObject().put("type", "message").put("to", "u1").put("text", "в приложении").toString())
        // Waits so that any notification wrongly made would arrive before the count. muted is
        // static, so it is reset before the assert.
        Thread.sleep(500)
        NotifyService.muted = false
        assertEquals(before, notifications.size)
    }

    @Test
    fun pendingHintSummarisesHeldMessages() {
        val boris = client("t2")
        // Held while the service is offline: 3 messages for u1 and 1 for u3. The sleep lets the
        // server store them first.
        repeat(3) { boris.send(JSONObject().put("type", "message").put("to", "u1").toString()) }
        boris.send(JSONObject().put("type", "message").put("to", "u3").toString())
        Thread.sleep(300)
        service()
        waitFor { nm.getNotification(99) != null }
        // The hint counts only the signed-in account's held messages: 3, not 4.
        assertEquals("Новых сообщений: 3", nm.getNotification(99).extras.getString("android.text"))
        // After the drop the service signs in again with the token now in the prefs. u3 has one
        // held message, so the hint shows the single-message text.
        app.getSharedPreferences("duga", 0).edit().putString("token", "t3").apply()
        server.drop("u1")
        idle(scheduledIn())
        waitFor { server.auths.last().getString("token") == "t3" && nm.getNotification(99).extras.getString("android.text") == "Новое сообщение" }
    }

    @Test
    fun reconnectsWithBackoffResetByAuthed() {
        service()
        waitFor { server.auths.size == 1 }
        // Without t1 the server refuses the reconnect, so the delay doubles: 5000, then 10000.
        accounts.remove("t1")
        server.drop("u1")
        assertEquals(5000L, scheduledIn())
        idle(5000)
        waitFor { server.auths.size == 2 }
        assertEquals(10000L, scheduledIn())
        // Once t1 is back the sign-in succeeds. The sleep lets its answer arrive, which resets the
        // next delay to 5000.
        accounts["t1"] = "u1"
        idle(10000)
        waitFor { server.auths.size == 3 }
        Thread.sleep(300)
        server.drop("u1")
        assertEquals(5000L, scheduledIn())
    }

    @Test
    fun aNewCredentialSignsInAgain() {
        val service = service()
        waitFor { server.auths.size == 1 }
        val udostoverenie = Intent(app, NotifyService::class.java).setAction("network.duga.UDOSTOVERENIE")
        Udostoverenie.saveCredential(app, "cred-2")
        // A new credential makes the service sign in again with it.
        service.onStartCommand(udostoverenie, 0, 2)
        waitFor { server.auths.size == 2 }
        assertEquals("cred-2", server.auths[1].getString("device_cred"))
        val socket = service.socket
        // A second notice with the same credential keeps the same socket and sends no third auth.
        service.onStartCommand(udostoverenie, 0, 3)
        Thread.sleep(300)
        assertTrue(socket === service.socket && server.auths.size == 2)
    }
}
