package network.duga

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.content.pm.PackageManager
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.Socket
import java.security.MessageDigest
import java.util.Base64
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

@RunWith(RobolectricTestRunner::class)
class LanTest : AppTest() {
    private val idC = "cccccccccccccccccccccccccccccccc"

    private fun started(): Pair<MainActivity, LanBridge> {
        val activity = startApp()
        val lan = activity.bridge<LanBridge>("DugaLan")
        assertTrue(lan.start(pass, ID_A, "Аня"))
        return activity to lan
    }

    private fun beacon(fields: JSONObject) {
        // Every beacon gets v=1 and goes to UDP 47777 on loopback, the port the bridge listens on.
        val bytes = fields.put("v", 1).toString().toByteArray()
        DatagramSocket().use { it.send(DatagramPacket(bytes, bytes.size, InetAddress.getLoopbackAddress(), 47777)) }
    }

    private fun cert(id: String, port: Int) = JSONObject().put("v", 1).put("id", id).put("port", port)
        .put("exp", System.currentTimeMillis() + 3_600_000).put("ips", JSONArray().put("127.0.0.1")).toString()

    private fun peer(lan: LanBridge, id: String): JSONObject? =
        JSONArray(lan.peers()).let { a -> (0 until a.length()).map { a.getJSONObject(it) }.firstOrNull { it.getString("id") == id } }

    /**
     * A frame is a 4-byte big-endian length from writeInt, then that many bytes of JSON text.
     */
    private fun DataOutputStream.frame(j: JSONObject) { val b = j.toString().toByteArray(); writeInt(b.size); write(b); flush() }
    private fun DataInputStream.frame(): JSONObject { val b = ByteArray(readInt()); readFully(b); return JSONObject(String(b)) }

    private fun <T> tcp(port: Int, talk: (DataOutputStream, DataInputStream) -> T): T =
        Socket("127.0.0.1", port).use { talk(DataOutputStream(it.getOutputStream()), DataInputStream(it.getInputStream())) }

    @Test
    fun startListensAndStopCloses() {
        val (_, lan) = started()
        val port = lan.bridgePort()
        val server = LanTransport.tcpServer!!
        // Beacons use the fixed UDP port 47777, while the TCP port is whatever bridgePort reports.
        assertTrue(lan.running() && port > 0 && LanTransport.udpSocket!!.localPort == 47777)
        Socket("127.0.0.1", port).close()
        lan.stop(pass)
        assertFalse(lan.running())
        // After stop, bridgePort reports 0.
        assertEquals(0, lan.bridgePort())
        assertTrue(server.isClosed)
    }

    @Test
    fun beaconsMakePeersThatVerdictsConfirmAndSilenceRemoves() {
        val (_, lan) = started()
        beacon(JSONObject().put("id", ID_B).put("name", "Боря").put("port", 47778).put("c", cert(ID_B, 47778)).put("s", "подпись"))
        // idC's beacon carries a certificate issued for ID_A, so the peer is listed but
        // unconfirmed and its certificate is reported empty.
        beacon(JSONObject().put("id", idC).put("name", "Вера").put("port", 47778).put("c", cert(ID_A, 47778)).put("s", "чужая"))
        waitFor { peer(lan, ID_B) != null && peer(lan, idC) != null }
        assertEquals(0, peer(lan, ID_B)!!.getInt("ok"))
        lan.peerVerdict(pass, ID_B, "подпись", true)
        assertEquals(1, peer(lan, ID_B)!!.getInt("ok"))
        assertEquals(listOf(0, ""), peer(lan, idC)!!.let { listOf(it.getInt("ok"), it.getString("c")) })
        // 17 s of silence does not drop a peer; 22.5 s does, within the 5 s wait.
        LanTransport.peers[ID_B]!!.lastSeen = System.currentTimeMillis() - 17_000
        Thread.sleep(2500)
        assertTrue(peer(lan, ID_B) != null)
        LanTransport.peers[ID_B]!!.lastSeen = System.currentTimeMillis() - 22_500
        waitFor(5000) { peer(lan, ID_B) == null }
        // the confirmed signature, rebroadcast with another document, is not confirmed by the verdict
        beacon(JSONObject().put("id", ID_B).put("port", 47778).put("c", cert(ID_B, 1234)).put("s", "подпись"))
        waitFor { peer(lan, ID_B) != null }
        assertEquals(0, peer(lan, ID_B)!!.getInt("ok"))
    }

    @Test
    fun beaconAsksForItsCertificateAndCarriesIt() {
        // Cleared so an announce is due right after start, which makes the page get asked for a
        // certificate.
        LanTransport.lastAnnounce = 0
        val (activity, lan) = started()
        waitFor { activity.pageGot("нужноУдостоверение") }
        // The hello ends up with the signature of the certificate for ID_A, not the one for idC.
        lan.setBeaconCert(pass, cert(idC, lan.bridgePort()), "чужая")
        lan.setBeaconCert(pass, cert(ID_A, lan.bridgePort()), "моя")
        assertEquals("моя", JSONObject(String(LanTransport.helloBytes())).getString("s"))
    }

    @Test
    fun manualNodesAreKeptInPrefsAndChecked() {
        val (_, lan) = started()
        assertTrue(lan.addNode(pass, "10.0.0.5", 47778))
        waitFor { LanTransport.knownHosts.contains("10.0.0.5") }
        // An address with a space inside is refused.
        assertFalse(lan.addNode(pass, "10.0 .0.6", 47778))
        // With the in-memory list cleared, nodes() still returns the address, so it comes from the
        // saved prefs.
        LanTransport.nodes.clear()
        assertEquals("10.0.0.5", JSONArray(lan.nodes()).getJSONObject(0).getString("a"))
        for (i in 6..20) assertTrue(lan.addNode(pass, "10.0.0.$i", 1))
        assertFalse(lan.addNode(pass, "10.0.1.1", 1))
        assertTrue(lan.removeNode(pass, "10.0.0.5", 47778))
        assertEquals(15, JSONArray(lan.nodes()).length())
        // A removed node no longer counts as a confirmed peer.
        assertFalse(LanTransport.isConfirmedPeer(InetAddress.getByName("10.0.0.5")))
    }

    @Test
    fun relayBagIsExchangedAckedAndLimitedByMode() {
        val (_, lan) = started()
        val body = JSONObject().put("mid", "m1").put("to", ID_B).put("text", "привет").toString()
        assertTrue(lan.relayPut(pass, ID_B, body, "m1"))
        val token = Base64.getEncoder().encodeToString("секрет".toByteArray())
        // ackh is the Base64 SHA-256 of the token; relayAck drops a message only when the hash of
        // the token it gets equals that ackh.
        val ackh = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest("секрет".toByteArray()))
        val given = tcp(lan.bridgePort()) { out, input ->
            out.frame(JSONObject().put("t", "relay_sync").put("me", ID_B).put("acks", JSONArray())
                .put("have", JSONArray().put(JSONObject().put("mid", "m2").put("to", idC).put("h", 1))))
            val ok = input.frame()
            assertEquals("m2", ok.getJSONArray("want").getString(0))
            assertEquals("m1", ok.getJSONArray("have").getJSONObject(0).getString("mid"))
            val m2 = JSONObject().put("mid", "m2").put("to", idC).put("h", 1).put("ackh", ackh)
                .put("b", Base64.getEncoder().encodeToString("{\"to\":\"$idC\"}".toByteArray()))
            // relay_data: hands over m2 and asks for m1, which comes back under give.
            out.frame(JSONObject().put("t", "relay_data").put("give", JSONArray().put(m2)).put("want", JSONArray().put("m1")))
            input.frame().getJSONArray("give").getJSONObject(0)
        }
        assertEquals(body, String(Base64.getDecoder().decode(given.getString("b"))))
        // Two: m1 and the received m2.
        waitFor { lan.relayCount() == 2 }
        val passedOn = tcp(lan.bridgePort()) { out, input ->
            out.frame(JSONObject().put("t", "relay_sync").put("me", ID_B))
            input.frame()
            out.frame(JSONObject().put("t", "relay_data").put("want", JSONArray().put("m2")))
            input.frame().getJSONArray("give").getJSONObject(0)
        }
        // m2 is passed on with its ackh unchanged, so a later holder can still check the token.
        assertEquals(ackh, passedOn.getString("ackh"))
        lan.relayAck(pass, "m2", Base64.getEncoder().encodeToString("не то".toByteArray()))
        assertEquals(2, lan.relayCount())
        lan.relayAck(pass, "m2", token)
        assertEquals(1, lan.relayCount())
        // In sos mode only s1, for the sos address, stays; off empties the bag.
        assertTrue(lan.relayPut(pass, "sos00000000000000000000000000sos", "{}", "s1"))
        lan.relayMode(pass, "sos")
        assertEquals(listOf("s1"), LanTransport.bag.keys.toList())
        lan.relayMode(pass, "off")
        assertEquals(0, lan.relayCount())
    }

    @Test
    fun serviceDirectoryIsServedAndPulledFromANewerPeer() {
        val (activity, lan) = started()
        val doc = JSONObject().put("seq", 5).put("servers", JSONArray().put("wss://a.example")).toString()
        lan.setSrvdir(pass, 5, doc)
        // A lower seq (3) does not replace the held directory (5).
        lan.setSrvdir(pass, 3, "{\"seq\":3}")
        val served = tcp(lan.bridgePort()) { out, input -> out.frame(JSONObject().put("t", "srvdir_get")); input.frame() }
        assertEquals(doc, served.getJSONObject("doc").toString())
        // A beacon with dseq 9, above the held 5, makes the bridge fetch the directory from the
        // beacon's port, here its own.
        beacon(JSONObject().put("id", ID_B).put("port", lan.bridgePort()).put("dseq", 9))
        waitFor { activity.pageGot("srvdir") && activity.pageGot("a.example") }
    }

    @Test
    fun bleChunksAreJoinedIntoOneFrame() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        val (activity, lan) = started()
        assertTrue(lan.bleStart(pass, ID_A))
        // gattServer is private in BleTransport, so it is read by reflection.
        val server = BleTransport::class.java.getDeclaredField("gattServer").apply { isAccessible = true }.get(null) as BluetoothGattServer
        val frame = JSONObject().put("mid", "b1").put("to", ID_A).put("text", "по воздуху").toString().toByteArray()
        val rx = JSONObject(lan.relayStats()).getInt("rxAll")
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("11:22:33:44:55:66")
        val ch = BluetoothGattCharacteristic(BleTransport.characteristicUuid, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE)
        // a chunk left from a broken transfer of three chunks
        shadowOf(server).notifyOnCharacteristicWriteRequest(device, 0, ch, false, true, 0, byteArrayOf(0, 3) + "обрыв".toByteArray())
        // A chunk header is two bytes, index then total. A new total drops the stale chunk of 3,
        // and the two parts are joined even though they arrive in reverse order.
        shadowOf(server).notifyOnCharacteristicWriteRequest(device, 1, ch, false, true, 0, byteArrayOf(1, 2) + frame.copyOfRange(10, frame.size))
        shadowOf(server).notifyOnCharacteristicWriteRequest(device, 2, ch, false, true, 0, byteArrayOf(0, 2) + frame.copyOfRange(0, 10))
        // Exactly one frame is counted; the broken transfer adds nothing.
        assertEquals(rx + 1, JSONObject(lan.relayStats()).getInt("rxAll"))
        waitFor { activity.pageGot("по воздуху") }
    }

    @Test
    fun sendingAndBleSweepAreForbiddenExperimentsThatOnlyCount() {
        val (_, lan) = started()
        // Counters are read first so the check holds whatever earlier tests left.
        val sent = Opyt.lanSendRefusals
        val swept = Opyt.bleSweepRefusals
        // Storing for relay still works, while direct send is refused and the sweep returns 0,
        // each adding one refusal.
        assertTrue(lan.relayPut(pass, ID_B, "{}", "m1"))
        assertFalse(lan.send(pass, ID_B, "{}"))
        assertEquals(0, lan.bleSweep(pass))
        assertEquals(listOf(sent + 1, swept + 1), listOf(Opyt.lanSendRefusals, Opyt.bleSweepRefusals))
    }
}
