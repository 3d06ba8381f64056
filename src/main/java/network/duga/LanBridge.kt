/*
 * Exposes methods to the page loaded in a WebView and forwards them to the shared objects
 * LanTransport, WifiDirect and BleTransport. Calls that change state first pass
 * Propusk.matchesSkipToken. Read-only getters return JSON strings, numbers or booleans, and most
 * of them turn an exception into an empty array, an empty object, zero or false. Events flow back
 * the other way: the status callbacks installed by wifiDirectStart and bleStart wrap a message in
 * a JSONObject and hand it to evaluateInWebView, which posts a call to window.__dugaLan.
 * wifiDirectDiscover returns early until wifiDirectStart has filled WifiDirect.manager and
 * channel.
 */
package network.duga

import android.app.Activity
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.wifi.p2p.WifiP2pManager
import android.os.Build
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONObject

/**
 * JavaScript-мост страницы в WebView к локальной сети, Bluetooth и Wi-Fi Direct.
 */
class LanBridge(private val ctx: Context, internal val web: WebView) {

    /** Передаёт событие странице через window.__dugaLan. */
    private fun evaluateInWebView(payload: JSONObject) {
        // The payload is serialized and then quoted again by JSONObject.quote, so the page
        // function receives a JSON string, not an object. The && guard makes the script do nothing
        // when window.__dugaLan is undefined.
        val script = "window.__dugaLan && window.__dugaLan(" + JSONObject.quote(payload.toString()) + ")"
        // NodeProbeTask gets this bridge, the number 1 and the script, and is queued on the
        // WebView's thread through post.
        web.post(NodeProbeTask(this, 1, script))
    }

    @JavascriptInterface fun start(пропуск: String, id: String, name: String): Boolean {
        // A token mismatch returns false before LanTransport is touched. Exceptions from
        // LanTransport.start are not caught here.
        if (!Propusk.matchesSkipToken(пропуск)) return false
        return LanTransport.start(ctx, web, id, name)
    }

    @JavascriptInterface fun stop(пропуск: String) { if (Propusk.matchesSkipToken(пропуск)) LanTransport.stop() }

    /**
     * Any failure while building the list yields "[]", so the page always receives parseable JSON.
     */
    @JavascriptInterface fun nodes(): String = try { LanTransport.nodesJson(ctx).toString() } catch (_: Exception) { "[]" }

    @JavascriptInterface fun addNode(пропуск: String, addr: String, port: Int): Boolean {
        if (!Propusk.matchesSkipToken(пропуск)) return false
        // Both a token mismatch and an exception give false, so the caller cannot tell them apart.
        return try { LanTransport.addNode(ctx, addr, port) } catch (_: Exception) { false }
    }

    @JavascriptInterface fun removeNode(пропуск: String, addr: String, port: Int): Boolean {
        if (!Propusk.matchesSkipToken(пропуск)) return false
        return try { LanTransport.removeNode(ctx, addr, port) } catch (_: Exception) { false }
    }

    @JavascriptInterface fun peers(): String {
        // Unlike nodes, there is no fallback here, so an exception from peersJson reaches the
        // JavaScript caller.
        return LanTransport.peersJson().toString()
    }
    @JavascriptInterface fun peerVerdict(пропуск: String, id: String, sig: String, keySame: Boolean) {
        if (!Propusk.matchesSkipToken(пропуск)) return
        // Errors from confirmPeer are swallowed, and the page gets no result either way.
        try { LanTransport.confirmPeer(id, sig, keySame) } catch (_: Exception) {}
    }
    @JavascriptInterface fun myAddrs(): String = try {
        val a = JSONArray(); for (ip in LanTransport.localIpv4Addresses()) a.put(ip); a.toString()
    } catch (_: Exception) { "[]" }
    /**
     * A result of 0 means there is no open server: tcpServer is null or reading its port threw.
     */
    @JavascriptInterface fun bridgePort(): Int = try { LanTransport.tcpServer?.localPort ?: 0 } catch (_: Exception) { 0 }
    @JavascriptInterface fun running(): Boolean = LanTransport.running.get()

    @JavascriptInterface fun relayMode(пропуск: String, mode: String) {
        if (!Propusk.matchesSkipToken(пропуск)) return
        applyRelayMode(mode)
    }
    @JavascriptInterface fun relayEnable(пропуск: String, on: Boolean) {
        if (!Propusk.matchesSkipToken(пропуск)) return
        // The boolean maps onto the two plain modes: true gives "all" and false gives "off".
        applyRelayMode(if (on) "all" else "off")
    }
    private fun applyRelayMode(mode: String) {
        try {
            // Traced by mode: "sos" sets sosOnly=true and relayEnabled=true; "off" sets false and
            // false; "all", or any other string, sets false and true, because only "sos" and "off"
            // are tested.
            LanTransport.sosOnly = mode == "sos"; LanTransport.relayEnabled = mode != "off"
            // Switching relay off also empties the stored messages, so nothing queued earlier is
            // kept for later relaying.
            if (!LanTransport.relayEnabled) { LanTransport.bag.clear(); Log.i("DugaLan", "ретрансляция выключена, сумка очищена") }
            // Entering SOS-only mode also prunes the non-SOS messages already stored, not just
            // future ones.
            if (mode == "sos") LanTransport.dropNonSos()
        } catch (_: Exception) {}
    }
    /**
     * Returns sendMessage's result, or false on a token mismatch or an exception.
     */
    @JavascriptInterface fun relayPut(пропуск: String, to: String, body: String, mid: String) =
        if (Propusk.matchesSkipToken(пропуск)) { try { LanTransport.sendMessage(to, body, mid) } catch(_:Exception){ false } } else false
    @JavascriptInterface fun relayAck(пропуск: String, mid: String, token: String) { if (Propusk.matchesSkipToken(пропуск)) try { LanTransport.recordAck(mid, token) } catch (_: Exception) {} }
    @JavascriptInterface fun relayCount(): Int = try { LanTransport.bag.size } catch (_: Exception) { 0 }
    /**
     * Returns whatever forgetBag produces as JSON, or "{}" if it throws.
     */
    @JavascriptInterface fun relayFreeSpace(): String = try { LanTransport.forgetBag().toString() } catch (_: Exception) { "{}" }
    @JavascriptInterface fun relayStats(): String = try { LanTransport.stats().toString() } catch (_: Exception) { "{}" }
    @JavascriptInterface fun setBeaconCert(пропуск: String, doc: String, sig: String) { if (!Propusk.matchesSkipToken(пропуск)) return; try { LanTransport.acceptToken(doc, sig) } catch (_: Exception) {} }
    @JavascriptInterface fun setSrvdir(пропуск: String, dataSeq: Int, docJson: String) {
        if (!Propusk.matchesSkipToken(пропуск)) return
        // Only a strictly newer sequence with a non-empty document is accepted: with dataSeq 5
        // stored, 5 or 4 is ignored, 6 is taken, and an empty docJson is always ignored.
        try { if (dataSeq > LanTransport.dataSeq && docJson.isNotEmpty()) {
            // The sequence number and the document are replaced together, so a later call compares
            // against the sequence of the stored document.
            LanTransport.dataSeq = dataSeq; LanTransport.serviceDoc = docJson
            Log.i("DugaLan", "список серверов принят, seq=$dataSeq")
        } } catch (_: Exception) {}
    }
    // отправка по локальной сети запрещена: попытка только считается и пишется в журнал
    @JavascriptInterface fun send(пропуск: String, to: String, body: String): Boolean { if (Propusk.matchesSkipToken(пропуск)) { Opyt.lanSendRefusals++; Log.w("DugaOpyt", "ОПЫТ: отправка по локальной сети ЗАПРЕЩЕНА (кому ${to.take(8)}), всего запретов: ${Opyt.lanSendRefusals}") }; return false }
    /**
     * Returns true unconditionally, whatever the transport state.
     */
    @JavascriptInterface fun available(): Boolean = true

    /**
     * Results arrive through WifiDirect.DiscoveryListener. A SecurityException, thrown by
     * discoverPeers when the nearby-device permission is absent, goes to the page as a status
     * message instead of propagating.
     */
    @JavascriptInterface fun wifiDirectDiscover(пропуск: String) { if (!Propusk.matchesSkipToken(пропуск)) return; if (WifiDirect.manager == null || WifiDirect.channel == null) return; try { WifiDirect.manager!!.discoverPeers(WifiDirect.channel!!, WifiDirect.DiscoveryListener()) } catch (e: SecurityException) { WifiDirect.onStatus?.invoke("нужно разрешение на поиск устройств рядом") } }
    /**
     * Each peer entry becomes {"addr":…, "name":…}. There is no try/catch here.
     */
    @JavascriptInterface fun wifiDirectPeers(): String = JSONArray().apply { for ((addr, name) in WifiDirect.peers) put(JSONObject().put("addr", addr).put("name", name)) }.toString()
    /**
     * This delegates only to WifiDirect.reportBlockedConnect with the address.
     */
    @JavascriptInterface fun wifiDirectConnect(пропуск: String, addr: String) { if (!Propusk.matchesSkipToken(пропуск)) return; WifiDirect.reportBlockedConnect(addr) }
    /**
     * This checks the hardware feature only, not whether Wi-Fi is on or permissions are granted.
     */
    @JavascriptInterface fun wifiDirectAvailable(): Boolean = ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT)
    /**
     * The "group" and "owner" keys hold the groupFormed and groupOwner flags.
     */
    @JavascriptInterface fun wifiDirectState(): String = try { JSONObject().put("group", WifiDirect.groupFormed).put("owner", WifiDirect.groupOwner).put("peers", WifiDirect.peers.size).toString() } catch (_: Exception) { "{}" }

    /**
     * These hold the identity from the latest accepted wifiDirectStart, which the onDone callback
     * reads when it restarts LanTransport.
     */
    private var wifiId = ""; private var wifiName = ""
    @JavascriptInterface fun wifiDirectStart(пропуск: String, id: String, name: String): Boolean {
        if (!Propusk.matchesSkipToken(пропуск)) return false
        // The id must be exactly 32 characters. Any other length returns false before anything is
        // stored.
        if (id.length != 32) return false
        wifiId = id; wifiName = name
        // Each status reaches the page as {"wifiDirect":true,"статус":message}.
        WifiDirect.onStatus = { сообщение -> evaluateInWebView(JSONObject().put("wifiDirect", true).put("статус", сообщение)) }
        // перезапуск LanTransport с сохранёнными id и именем
        WifiDirect.onDone = { LanTransport.start(ctx, web, wifiId, wifiName) }
        // Both callbacks are already installed at this point, so they stay set even when the
        // feature or service check below returns false.
        if (!ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT)) {
            Log.i("DugaWiFiDirect", "аппарат не умеет Wi-Fi Direct"); return false
        }
        val appContext = ctx.applicationContext
        WifiDirect.context = appContext
        // If the P2P system service is absent, this returns false with WifiDirect.context already
        // set.
        val mgr = ctx.getSystemService(Context.WIFI_P2P_SERVICE) as? WifiP2pManager ?: return false
        WifiDirect.manager = mgr
        // Binding the channel to the main looper delivers WifiP2pManager callbacks on the main
        // thread. Null means there is no channel-disconnect listener.
        val channel = mgr.initialize(ctx, ctx.mainLooper, null)
        WifiDirect.channel = channel
        // приёмник событий Wi-Fi Direct: состояние, список устройств, соединение
        val filter = IntentFilter().apply {
            addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
        }
        // a second start without stop: the earlier receiver is taken off first
        try { WifiDirect.stateReceiver?.let { appContext.unregisterReceiver(it) } } catch (_: Exception) {}
        WifiDirect.stateReceiver = WifiDirect.PeerStateReceiver()
        // регистрируется на том же контексте, на котором wifiDirectStop его снимает
        if (Build.VERSION.SDK_INT >= 33) appContext.registerReceiver(WifiDirect.stateReceiver, filter, Context.RECEIVER_EXPORTED)
        else appContext.registerReceiver(WifiDirect.stateReceiver, filter)
        Log.i("DugaWiFiDirect", "старт")
        // разрешения для поиска устройств: Android 13+ — NEARBY_WIFI_DEVICES, раньше — ACCESS_FINE_LOCATION
        if (ctx is Activity) {
            val needed = (if (Build.VERSION.SDK_INT >= 33)
                arrayOf(android.Manifest.permission.NEARBY_WIFI_DEVICES) else
                arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION)).filter {
                ctx.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED
            }
            // Request code 88 separates this request from the Bluetooth one (89) in the Activity's
            // result callback. Without an Activity, nothing is requested.
            if (needed.isNotEmpty()) ctx.requestPermissions(needed.toTypedArray(), 88)
        }
        // True means only that setup finished; permissions may still be pending and discovery has
        // not begun.
        return true
    }

    @JavascriptInterface fun wifiDirectStop(пропуск: String) {
        if (!Propusk.matchesSkipToken(пропуск)) return
        // A failed unregister is swallowed, and the fields below are cleared regardless.
        // WifiDirect.context, onStatus and onDone keep their values.
        try { WifiDirect.stateReceiver?.let { WifiDirect.context?.unregisterReceiver(it) } } catch (_: Exception) {}
        WifiDirect.stateReceiver = null
        WifiDirect.manager = null; WifiDirect.channel = null
        WifiDirect.peers.clear()
    }

    @JavascriptInterface fun bleAvailable(): Boolean = try { BleTransport.isBleSupported(ctx) } catch (_: Exception) { false }
    @JavascriptInterface fun bleEnabled(): Boolean = try { BleTransport.isBluetoothEnabled(ctx) } catch (_: Exception) { false }
    /**
     * Without an Activity, missingPermissions returns an empty list, so this reports true.
     */
    @JavascriptInterface fun blePermitted(): Boolean = missingPermissions().isEmpty()
    @JavascriptInterface fun blePeers(): Int = try { BleTransport.seenDevices.size } catch (_: Exception) { 0 }
    @JavascriptInterface fun bleStop(пропуск: String) { if (Propusk.matchesSkipToken(пропуск)) try { BleTransport.stop() } catch (_: Exception) {} }
    /** Рассылка по Bluetooth запрещена: попытка только считается и пишется в журнал. */
    @JavascriptInterface fun bleSweep(пропуск: String): Int {
        if (!Propusk.matchesSkipToken(пропуск)) return 0
        // collectPayloads is called only to count frames for the log line. The method returns 0 in
        // every case.
        try { val size = LanTransport.collectPayloads().size; Opyt.bleSweepRefusals++
            Log.w("DugaOpyt", "ОПЫТ: рассылка по Bluetooth ЗАПРЕЩЕНА (кадров $size), всего запретов: ${Opyt.bleSweepRefusals}")
        } catch (_: Exception) {}
        return 0
    }
    /**
     * "ok" is a fixed 0; "err" and "why" come from BleTransport's counters and last status.
     */
    @JavascriptInterface fun bleReport(): String = try { JSONObject().put("ok", 0).put("err", BleTransport.errorCount).put("why", BleTransport.lastStatus).toString() } catch (_: Exception) { "{}" }
    @JavascriptInterface fun bleStart(пропуск: String, id: String): Boolean {
        // This is null when ctx is not an Activity. In that case missingPermissions finds nothing
        // missing and start proceeds without a permission request.
        val activity = ctx as? Activity
        if (!Propusk.matchesSkipToken(пропуск)) return false
        try {
            val missing = missingPermissions()
            if (missing.isNotEmpty()) {
                // The permission result is not awaited: the page is told to retry and this call
                // returns false.
                activity?.requestPermissions(missing.toTypedArray(), 89)
                evaluateInWebView(JSONObject().put("ble", true).put("статус", "дайте разрешение и нажмите «Искать» ещё раз"))
                return false
            }
            // Each start replaces the previous listener, so statuses go to the page through
            // evaluateInWebView.
            BleTransport.statusListener = { status -> evaluateInWebView(JSONObject().put("ble", true).put("статус", status)) }
            return BleTransport.start(ctx, id)
        } catch (_: Exception) { return false }
    }

    /** Разрешения Bluetooth, которых ещё нет; без Activity — пустой список. */
    private fun missingPermissions(): List<String> {
        val activity = ctx as? Activity ?: return emptyList()
        // From API 31 Bluetooth uses its own runtime permissions; earlier releases need fine
        // location for scanning.
        val required = if (Build.VERSION.SDK_INT >= 31) arrayOf(
            android.Manifest.permission.BLUETOOTH_SCAN,
            android.Manifest.permission.BLUETOOTH_ADVERTISE,
            android.Manifest.permission.BLUETOOTH_CONNECT
        ) else arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION)
        // Only permissions not yet granted remain, e.g. with SCAN granted on API 31 the result is
        // [ADVERTISE, CONNECT].
        return required.filter { activity.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
    }
}
