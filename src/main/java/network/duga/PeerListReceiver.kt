/*
 * Replaces WifiDirect.peers with each new peer list, keyed by device address, then reports the
 * count through onStatus when one is set.
 */
package network.duga

import android.net.wifi.p2p.WifiP2pDeviceList
import android.net.wifi.p2p.WifiP2pManager

// Обработчик списка устройств Wi-Fi Direct.
class PeerListReceiver : WifiP2pManager.PeerListListener {
    override fun onPeersAvailable(list: WifiP2pDeviceList) {
        WifiDirect.peers.clear()
        for (d in list.deviceList) {
            WifiDirect.peers[d.deviceAddress] = d.deviceName
        }
        WifiDirect.onStatus?.invoke("рядом устройств: ${WifiDirect.peers.size}")
    }
}
