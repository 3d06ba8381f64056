package network.duga

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.wifi.p2p.WifiP2pManager
import android.util.Log
import java.util.concurrent.ConcurrentHashMap

/** Wi-Fi Direct: состояние, найденные устройства и отклики для LanBridge и слушателей. */
object WifiDirect {
    @JvmField @Volatile var manager: WifiP2pManager? = null
    @JvmField @Volatile var channel: WifiP2pManager.Channel? = null
    @JvmField @Volatile var context: Context? = null
    @JvmField @Volatile var stateReceiver: BroadcastReceiver? = null
    /** адрес -> имя устройства */
    @JvmField val peers = ConcurrentHashMap<String, String>()
    @JvmField @Volatile var onStatus: ((String) -> Unit)? = null
    @JvmField @Volatile var onDone: (() -> Unit)? = null
    /** группа поднята */
    @JvmField @Volatile var groupFormed = false
    /** этот аппарат — владелец группы */
    @JvmField @Volatile var groupOwner = false

    class PeerStateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Broadcasts can arrive before manager and channel are set or after they are cleared;
            // without both, the broadcast is dropped and nothing is requested.
            val mgr = manager ?: return
            val ch = channel ?: return
            when (intent.action) {
                // requestPeers throws SecurityException without the nearby-devices permission; it
                // is caught and reported as status so the receiver does not fail.
                WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION -> try { mgr.requestPeers(ch, PeerListReceiver()) } catch (e: SecurityException) { onStatus?.invoke("нужно разрешение на поиск устройств рядом") }
                WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION -> mgr.requestConnectionInfo(ch, WifiDirectConnectionListener())
                WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION -> {
                    // A missing extra reads as -1, which counts as off.
                    val on = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1) == WifiP2pManager.WIFI_P2P_STATE_ENABLED
                    onStatus?.invoke(if (on) "Wi-Fi Direct включён" else "Wi-Fi Direct выключен")
                }
            }
        }
    }

    class DiscoveryListener : WifiP2pManager.ActionListener {
        override fun onSuccess() { onStatus?.invoke("ищу устройства рядом") }
        override fun onFailure(reason: Int) { onStatus?.invoke("поиск не начался (код $reason)") }
    }

    // соединение по Wi-Fi Direct запрещено: попытка только считается и пишется в журнал
    @JvmStatic
    fun reportBlockedConnect(addr: String) {
        // The counter is raised before logging, so the logged total includes this attempt.
        Opyt.wifiDirectConnectRefusals++
        Log.w("DugaOpyt", "ОПЫТ: соединение Wi-Fi Direct ЗАПРЕЩЕНО (с ${addr.take(17)}), всего запретов: ${Opyt.wifiDirectConnectRefusals}")
        onStatus?.invoke("соединение запрещено в этой сборке")
    }
}
