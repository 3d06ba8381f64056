/*
 * Runs one probe job. With kind 0 the target is a host name: it is resolved, recorded in
 * knownHosts, sent a UDP hello and then synced on the given port. Any other kind treats the target
 * as a Socket for RacyaBle to serve.
 */
package network.duga

import android.util.Log
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.Socket

class ProbeTask(val target: Any, val port: Int, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val host = target as String
                try {
                    val ia = InetAddress.getByName(host)
                    ia.hostAddress?.let { LanTransport.knownHosts.add(it) }
                    val hb = LanTransport.helloBytes()
                    // A failed hello send is ignored, so the sync still runs.
                    try { LanTransport.udpSocket?.send(DatagramPacket(hb, hb.size, ia, LanTransport.DISCOVERY_PORT)) } catch (_: Exception) {}
                    LanTransport.syncWith(ia, port)
                } catch (e: Exception) {
                    Log.w("DugaLan", "узел $host:$port не отозвался: $e")
                }
                return
            }
            else -> RacyaBle.serveClient(target as Socket, port)
        }
    }
}
