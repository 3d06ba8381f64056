/*
 * Runs as a foreground service that keeps one WebSocket open to the server and turns incoming
 * events into system notifications. onCreate registers the channels, goes foreground and calls
 * connect. connect reads the token, device id and credential from the "duga" preferences, opens
 * the socket, and sends an auth JSON from onOpen. onMessage routes each event type to one of two
 * notification builders. When the current socket fails or closes, scheduleReconnect retries with a
 * delay that doubles up to 60 s; the stopped flag set in onDestroy ends these retries.
 */
package network.duga

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log

import androidx.core.app.NotificationCompat

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONObject

class NotifyService : Service() {
    /**
     * Null means no live connection, and onStartCommand then connects. The listener compares
     * identity with this field, so callbacks from a socket that has been replaced are ignored.
     */
    var socket: WebSocket? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set only in onDestroy. Both connect and scheduleReconnect check it, so a destroyed service
     * never opens or schedules a new socket.
     */
    var stopped = false
    /**
     * Holds the credential loaded by the last connect, so onStartCommand can tell whether a
     * freshly read one differs.
     */
    private var credential: String = ""
    /**
     * Backoff sequence with the doubling in scheduleReconnect: 5000, 10000, 20000, 40000, then
     * 60000 ms from then on.
     */
    private var retryDelayMs: Long = 5000L

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        /**
         * Shared by all instances. When true it suppresses both message and unread-count
         * notifications, but not the foreground one.
         */
        @JvmField
        var muted = false
        /**
         * Starts at 100 and grows by one per message notification, so each one gets its own slot.
         * This keeps it clear of the foreground id 1 and the unread-count id 99.
         */
        private var notificationId = 100
    }

    override fun onCreate() {
        super.onCreate()
        // Notification channels exist only from API 26. On older versions the channel ids passed
        // to the builders have no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(NotificationManager::class.java)
            nm.createNotificationChannel(NotificationChannel("duga_bg", "Фоновая служба", NotificationManager.IMPORTANCE_MIN))
            nm.createNotificationChannel(NotificationChannel("duga_msg", "Сообщения", NotificationManager.IMPORTANCE_HIGH))
        }
        startForeground(1, buildForegroundNotification())
        connect()
    }

    override fun onDestroy() {
        // Set before closing, so the onClosed that follows reaches scheduleReconnect and returns
        // without posting a retry.
        stopped = true
        try { socket?.close(1000, null) } catch (_: Exception) {}
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Repeated on every start command. Any exception is swallowed, so a refused promotion does
        // not stop the command from being handled.
        try { startForeground(1, buildForegroundNotification()) } catch (_: Exception) {}
        if (intent?.action == "network.duga.UDOSTOVERENIE") {
            // Перечитать устройственное удостоверение и переподключиться под ним
            val fresh = Udostoverenie.loadCredential(this)
            // Reconnects only for a non-empty credential that differs from the one in use. An
            // empty or unchanged value keeps the current connection.
            if (fresh.isNotEmpty() && fresh != credential) {
                Log.i("Duga", "служба: удостоверение обновилось, перевхожу")
                retryDelayMs = 5000L
                try { socket?.close(1000, null) } catch (_: Exception) {}
                // If connect returns early because there is no token, socket stays null, so later
                // start commands try again.
                socket = null
                connect()
            }
        }
        // This also covers a START_STICKY restart, where the intent is null.
        if (socket == null) connect()
        return START_STICKY
    }

    fun connect() {
        val prefs = getSharedPreferences("duga", Context.MODE_PRIVATE)
        val token = prefs.getString("token", "") ?: ""
        if (token.isEmpty() || stopped) return
        val deviceId = prefs.getString("device_id", "android") ?: "android"
        // A failure while loading leaves the credential empty, and the auth message then omits
        // device_cred.
        credential = try { Udostoverenie.loadCredential(this) } catch (_: Exception) { "" }

        // Builds a new client on every connect. It pings every 30 s, and a read timeout of 0
        // disables the timeout, so an idle socket is not dropped.
        val client = OkHttpClient.Builder()
            .pingInterval(30, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .retryOnConnectionFailure(true)
            .build()
        // адрес сервера можно задать в настройках (notify_url); по умолчанию — боевой
        val request = Request.Builder().url(prefs.getString("notify_url", null) ?: "wss://messenger.example/ws").build()
        // Captured as a local, so this socket's auth sends the credential it was opened with, even
        // if the field changes later.
        val cred = credential
        // Connects with role=notify and only raises a system notification on new messages.
        socket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                val auth = JSONObject()
                auth.put("type", "auth")
                auth.put("token", token)
                auth.put("device_id", deviceId)
                auth.put("client", "app")
                auth.put("role", "notify")
                if (cred.isNotEmpty()) auth.put("device_cred", cred)
                webSocket.send(auth.toString())
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                try {
                    val j = JSONObject(text)
                    // Unknown types are ignored, and malformed JSON is swallowed by the
                    // surrounding catch.
                    when (j.optString("type")) {
                        "authed" -> {
                            // A successful auth resets the backoff, so the next drop retries after
                            // 5 s again.
                            retryDelayMs = 5000L
                            val kind = j.optString("device_kind")
                            val trusted = j.optBoolean("device_trusted")
                            Log.i("Duga", "служба вошла: вид=$kind удостоверение=${if (trusted) "подтверждено" else "не подтверждено"}")
                        }
                        "pending_hint" -> {
                            val count = j.optInt("count", 0)
                            // Uses the fixed id 99, so each new hint replaces the previous count
                            // notification.
                            if (count > 0 && !muted) showUnreadCountNotification(count)
                        }
                        "message", "voice", "group_message", "channel_post" -> {
                            // This return leaves onMessage, skipping the user's own messages and
                            // anything that arrives while muted.
                            if (j.optBoolean("own", false) || muted) return
                            showMessageNotification(j)
                        }
                    }
                } catch (_: Exception) {}
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // a replaced socket (new credential) still reports its end; only the current one reconnects
                if (webSocket === socket) scheduleReconnect()
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (webSocket === socket) scheduleReconnect()
            }
        })
    }

    private fun scheduleReconnect() {
        socket = null
        if (stopped) return
        // The post uses the current delay before doubling it. A first failure waits 5 s and a
        // second one waits 10 s.
        handler.postDelayed(dispatchTask(3, this), retryDelayMs)
        retryDelayMs = (retryDelayMs * 2).coerceAtMost(60_000L)
    }

    private fun buildForegroundNotification(): Notification {
        return NotificationCompat.Builder(this, "duga_bg")
            .setContentTitle("Duga")
            .setContentText("Ожидание сообщений")
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setOngoing(true)
            .build()
    }

    // Detail depends on notify_level: "hidden" shows neither sender nor text,
    // "full" adds a text preview, any other level shows only the sender name.
    private fun showMessageNotification(j: JSONObject) {
        val notifyLevel = getSharedPreferences("duga", Context.MODE_PRIVATE)
            .getString("notify_level", "hidden") ?: "hidden"
        val isHidden = notifyLevel == "hidden"

        val title: String
        if (isHidden) {
            title = "Duga"
        } else {
            val senderUid = j.optString("from")
            var senderName = ""
            if (senderUid.isNotEmpty()) {
                try {
                    val namesJson = getSharedPreferences("duga", Context.MODE_PRIVATE)
                        .getString("names", "{}") ?: "{}"
                    senderName = JSONObject(namesJson).optString(senderUid, "")
                } catch (_: Exception) {}
            }
            // Falls back to "Duga" when "from" is empty, the uid is not in the names map, or the
            // stored map fails to parse.
            title = if (senderName.isNotEmpty()) senderName else "Duga"
        }

        val body: String
        if (notifyLevel != "full") {
            body = "Новое сообщение"
        } else {
            val text = j.optString("text").trim()
            body = when {
                // Checks run in order: voice, then attachment, then text. A 300-character text
                // shows only its first 120 characters.
                j.optString("type") == "voice" -> "Голосовое сообщение"
                j.optJSONObject("attach") != null -> "Вложение"
                text.isNotEmpty() -> if (text.length > 120) text.substring(0, 120) else text
                else -> "Новое сообщение"
            }
        }

        val intent = Intent(this, MainActivity::class.java)
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent, which opens MainActivity.
        val pending = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notif = NotificationCompat.Builder(this, "duga_msg")
            .setContentTitle(title)
            .setContentText(body)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pending)
            .build()
        try {
            val nm = getSystemService(NotificationManager::class.java)
            // The postfix increment posts with the current id, then advances it: 100, then 101,
            // and so on.
            nm.notify(notificationId++, notif)
        } catch (_: Exception) {}
    }

    private fun showUnreadCountNotification(count: Int) {
        val intent = Intent(this, MainActivity::class.java)
        val pending = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val text = if (count == 1) "Новое сообщение" else "Новых сообщений: $count"
        val notif = NotificationCompat.Builder(this, "duga_msg")
            .setContentTitle("Duga")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pending)
            .build()
        try {
            val nm = getSystemService(NotificationManager::class.java)
            nm.notify(99, notif)
        } catch (_: Exception) {}
    }
}
