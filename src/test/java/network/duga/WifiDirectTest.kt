package network.duga

import android.content.Intent
import android.content.pm.PackageManager
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pDeviceList
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWifiP2pManager

/** The radio: Robolectric's WifiP2pManager shadow, answering discovery and the peer list too. */
@Implements(WifiP2pManager::class)
class ShadowWifiP2pRadio : ShadowWifiP2pManager() {
    /**
     * What requestPeers hands back. A test sets it before sending the peers-changed broadcast.
     */
    companion object { var nearby = WifiP2pDeviceList() }

    @Implementation
    protected fun discoverPeers(c: WifiP2pManager.Channel, listener: WifiP2pManager.ActionListener?) { listener?.onSuccess() }

    @Implementation
    protected fun requestPeers(c: WifiP2pManager.Channel, listener: WifiP2pManager.PeerListListener) { listener.onPeersAvailable(nearby) }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowWifiP2pRadio::class])
class WifiDirectTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun started(): Pair<MainActivity, LanBridge> {
        // Set before start, which refuses without the feature.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_WIFI_DIRECT, true)
        val activity = startApp()
        val lan = activity.bridge<LanBridge>("DugaLan")
        assertTrue(lan.wifiDirectStart(pass, ID_A, "Аня"))
        return activity to lan
    }

    @Test
    fun startRegistersTheReceiverOnlyWithTheFeatureAndAFullId() {
        val (_, lan) = started()
        assertTrue(shadowOf(app).registeredReceivers.any { it.broadcastReceiver === WifiDirect.stateReceiver })
        // 31 characters are refused, and so is any start without the feature.
        assertFalse(lan.wifiDirectStart(pass, ID_A.drop(1), "Аня"))
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_WIFI_DIRECT, false)
        assertFalse(lan.wifiDirectStart(pass, ID_A, "Аня"))
    }

    @Test
    fun peersChangedFillsThePeerList() {
        val (activity, lan) = started()
        lan.wifiDirectDiscover(pass)
        val peer = WifiP2pDevice().apply { deviceAddress = "02:00:00:00:00:01"; deviceName = "Боря" }
        // Waits until discovery is reported, so the broadcast sent next reads the new nearby list.
        waitFor { activity.pageGot("ищу устройства рядом") }
        ShadowWifiP2pRadio.nearby = WifiP2pDeviceList(arrayListOf(peer))
        app.sendBroadcast(Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION))
        // The peers come as a JSON array string, "[]" when there are none.
        waitFor { lan.wifiDirectPeers() != "[]" }
        assertEquals("Боря", JSONArray(lan.wifiDirectPeers()).getJSONObject(0).getString("name"))
        waitFor { activity.pageGot("рядом устройств: 1") }
    }

    @Test
    fun connectingIsOnlyCountedAndReported() {
        val (activity, lan) = started()
        // The counter is static, so it is compared with its value before the call.
        val before = Opyt.wifiDirectConnectRefusals
        lan.wifiDirectConnect(pass, "02:00:00:00:00:01")
        assertEquals(before + 1, Opyt.wifiDirectConnectRefusals)
        waitFor { activity.pageGot("соединение запрещено") }
        // Connecting only counts a refusal and tells the page. No group forms.
        assertFalse(JSONObject(lan.wifiDirectState()).getBoolean("group"))
    }

    @Test
    fun aFormedGroupRestartsTheLocalNetwork() {
        val (_, lan) = started()
        // Set on the shadow before the broadcast, so the receiver reads a formed group with this
        // device as owner.
        shadowOf(WifiDirect.manager).setConnectionInfo(WifiDirect.channel, WifiP2pInfo().apply { groupFormed = true; isGroupOwner = true })
        app.sendBroadcast(Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION))
        waitFor { WifiDirect.groupFormed }
        val state = JSONObject(lan.wifiDirectState())
        assertTrue(state.getBoolean("group") && state.getBoolean("owner"))
        // 1.5 s later the local network runs under the id given to wifiDirectStart.
        idle(1500)
        assertTrue(lan.running())
        assertEquals(ID_A, LanTransport.myId)
    }

    @Test
    fun stopUnregistersAndForgetsThePeers() {
        val (_, lan) = started()
        // Kept before stopping, to check that this very receiver is unregistered.
        val receiver = WifiDirect.stateReceiver
        // Put in directly, to show that stop empties the peer list.
        WifiDirect.peers["02:00:00:00:00:01"] = "Боря"
        lan.wifiDirectStop(pass)
        assertFalse(shadowOf(app).registeredReceivers.any { it.broadcastReceiver === receiver })
        assertEquals("[]", lan.wifiDirectPeers())
    }
}
