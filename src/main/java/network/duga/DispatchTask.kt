/*
 * Builds background runnables chosen by mode: 0 serves a LAN socket, 1 and 4 start bridge workers,
 * 3 reconnects the notify service, 2 polls the page for duga_id, and any other mode marks an
 * AtomicBoolean as answered.
 */
package network.duga

import android.util.Log
import android.webkit.WebView
import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean

fun dispatchTask(mode: Int, target: Any?) = object : Runnable {
  override fun run() {
    when (mode) {
      0 -> {
        val socket = target as Socket
        // The finally block releases the connection slot even when handling throws.
        try { LanTransport.handleSocket(socket) } finally { LanTransport.releaseConnection(socket.inetAddress) }
      }
      1 -> {
        val bridge = target as MeshBridge
        MeshBridge.startMeshAfterDelay(bridge)
      }
      3 -> {
        val service = target as NotifyService
        if (!service.stopped && service.socket == null) service.connect()
      }
      2 -> {
        val webView = target as WebView
        var tries = 0
        // до 120 попыток раз в 5 секунд, пока страница не сообщит duga_id
        while (MeshCore.dugaId.isEmpty()) {
          // tries++ compares before incrementing, so at most 120 scripts are posted; 120 × 5 s
          // matches the 10 minutes in the warning.
          if (tries++ >= 120) break
          try { webView.post(WebViewScriptTask(webView)) } catch (e: Exception) {}
          // An interrupt ends polling without logging the warning.
          try { Thread.sleep(5000) } catch (e: InterruptedException) { return }
        }
        if (MeshCore.dugaId.isEmpty()) Log.w("DugaMesh", "страница так и не назвала duga_id за 10 минут")
      }
      4 -> {
        val bridge = target as RaciyaBridge
        RaciyaBridge.runWorker(bridge)
      }
      else -> {
        val answered = target as AtomicBoolean
        answered.set(true)
      }
    }
  }
}
