// Stand-in for the messenger server that NotifyService signs in to (the real one, at
// wss://messenger.example/ws, can't be had here). A small working WebSocket server on loopback,
// built on okhttp's mockwebserver: it signs connections in by token (accounts: token -> user id),
// answers auth with authed, holds the messages of users with no notify connection and tells a
// notify connection how many with pending_hint, and relays message events to the addressee's and
// (with own set) the sender's notify connections. Used by the tests and by StartDuga.
package messenger

import java.io.Closeable
import java.io.IOException
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.internal.ws.RealWebSocket
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

class MessengerServer(private val accounts: Map<String, String>) : Closeable {
    private class Connection(val socket: WebSocket, val uid: String, val role: String)

    private val server = MockWebServer()
    private val connections = CopyOnWriteArrayList<Connection>()
    private val held = ConcurrentHashMap<String, Int>()
    /** The auth messages received, in order. */
    val auths = CopyOnWriteArrayList<JSONObject>()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().withWebSocketUpgrade(Session())
        }
        server.start(InetAddress.getLoopbackAddress(), 0)
    }

    val url: String get() = "ws://${server.hostName}:${server.port}/ws"

    /** Closes the connections of a user, as a server going away would: the TCP connection drops. */
    fun drop(uid: String) {
        for (c in connections) if (c.uid == uid) abort(c.socket)
    }

    override fun close() = server.shutdown()

    // a server-side socket has no call to cancel: failing it closes the connection
    private fun abort(socket: WebSocket) = (socket as RealWebSocket).failWebSocket(IOException("connection dropped"), null)

    private inner class Session : WebSocketListener() {
        private var me: Connection? = null

        override fun onMessage(webSocket: WebSocket, text: String) {
            val event = JSONObject(text)
            val type = event.optString("type")
            if (type == "auth") {
                auths.add(event)
                val uid = accounts[event.optString("token")]
                if (uid == null) { webSocket.send(JSONObject().put("type", "error").put("error", "bad token").toString()); abort(webSocket); return }
                val role = event.optString("role")
                me = Connection(webSocket, uid, role).also { connections.add(it) }
                webSocket.send(JSONObject().put("type", "authed").put("uid", uid).put("device_kind", role)
                    .put("device_trusted", event.optString("device_cred").isNotEmpty()).toString())
                if (role == "notify") webSocket.send(JSONObject().put("type", "pending_hint").put("count", held[uid] ?: 0).toString())
                return
            }
            val sender = me ?: return
            if (type !in setOf("message", "voice", "group_message", "channel_post")) return
            val to = event.optString("to")
            event.put("from", sender.uid)
            val notify = connections.filter { it.role == "notify" }
            val receivers = notify.filter { it.uid == to }
            if (receivers.isEmpty()) held.merge(to, 1, Int::plus)
            for (c in receivers) c.socket.send(JSONObject(event.toString()).put("own", false).toString())
            if (to != sender.uid) for (c in notify) if (c.uid == sender.uid) c.socket.send(JSONObject(event.toString()).put("own", true).toString())
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null); gone() }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone()
        private fun gone() { me?.let { connections.remove(it) } }
    }
}
