// Stand-in for the messenger server that NotifyService signs in to (the real one, at
// wss://messenger.example/ws, can't be had here). A small working WebSocket server on loopback,
// built on the Java-WebSocket library: it signs connections in by token (accounts: token -> user
// id), answers auth with authed, holds the messages of users with no notify connection and tells
// a notify connection how many with pending_hint, and relays message events to the addressee's
// and (with own set) the sender's notify connections. Used by the tests and by StartDuga.
package messenger

import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.json.JSONObject

class MessengerServer(private val accounts: Map<String, String>) :
    WebSocketServer(InetSocketAddress(InetAddress.getLoopbackAddress(), 0)), Closeable {
    private class Account(val uid: String, val role: String)

    private val held = ConcurrentHashMap<String, Int>()
    private val started = CountDownLatch(1)
    /** The auth messages received, in order. */
    val auths = CopyOnWriteArrayList<JSONObject>()

    init {
        isReuseAddr = true
        start()
        started.await()
    }

    val url: String get() = "ws://127.0.0.1:$port/ws"

    /** Drops the connections of a user, as a server going away would. */
    fun drop(uid: String) {
        for (c in connections) if (c.getAttachment<Account>()?.uid == uid) c.closeConnection(1001, "going away")
    }

    override fun close() = stop(1000)

    override fun onStart() = started.countDown()
    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {}
    override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {}
    override fun onError(conn: WebSocket?, ex: Exception) {}

    override fun onMessage(conn: WebSocket, message: String) {
        val event = JSONObject(message)
        val type = event.optString("type")
        if (type == "auth") {
            auths.add(event)
            val uid = accounts[event.optString("token")]
            if (uid == null) { conn.send(JSONObject().put("type", "error").put("error", "bad token").toString()); conn.closeConnection(1008, "bad token"); return }
            val role = event.optString("role")
            conn.setAttachment(Account(uid, role))
            conn.send(JSONObject().put("type", "authed").put("uid", uid).put("device_kind", role)
                .put("device_trusted", event.optString("device_cred").isNotEmpty()).toString())
            if (role == "notify") conn.send(JSONObject().put("type", "pending_hint").put("count", held[uid] ?: 0).toString())
            return
        }
        val sender = conn.getAttachment<Account>() ?: return
        if (type !in setOf("message", "voice", "group_message", "channel_post")) return
        val to = event.optString("to")
        event.put("from", sender.uid)
        val notify = connections.filter { it.getAttachment<Account>()?.role == "notify" }
        val receivers = notify.filter { it.getAttachment<Account>().uid == to }
        if (receivers.isEmpty()) held.merge(to, 1, Int::plus)
        for (c in receivers) c.send(JSONObject(event.toString()).put("own", false).toString())
        if (to != sender.uid) for (c in notify) if (c.getAttachment<Account>().uid == sender.uid) c.send(JSONObject(event.toString()).put("own", true).toString())
    }
}
