package network.duga

import android.util.Log
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import org.json.JSONObject

/** Обмен с соседом по TCP: kind 0 — обмен сумками, 1 — забрать его более новый список серверов. */
class NetTask(val address: InetAddress, val port: Int, val kind: Int) : Runnable {
    override fun run() {
        if (kind == 0) { LanTransport.syncWith(address, port); return }
        try {
            Socket().use { soc ->
                soc.connect(InetSocketAddress(address, port), 4_000)
                soc.soTimeout = 12_000
                val ask = JSONObject().put("t", "srvdir_get").toString().toByteArray(Charsets.UTF_8)
                val out = DataOutputStream(soc.getOutputStream())
                out.writeInt(ask.size); out.write(ask); out.flush()
                val input = DataInputStream(soc.getInputStream().buffered())
                val length = input.readInt()
                if (length <= 0 || length > LanTransport.MAX_FRAME_BYTES) return
                val buf = ByteArray(length)
                input.readFully(buf)
                val reply = JSONObject(String(buf, Charsets.UTF_8))
                // проверяет и сохраняет (setSrvdir) сама страница
                if (reply.optString("t") == "srvdir") LanTransport.postToWeb(JSONObject().put("kind", "srvdir").put("doc", reply.getJSONObject("doc")))
            }
        } catch (e: Exception) {
            Log.w("DugaLan", "список серверов у ${address.hostAddress} не взят: $e")
        }
    }
}
