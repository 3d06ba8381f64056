package network.duga

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import com.chaquo.python.DugaMesh
import com.chaquo.python.Python
import java.time.Duration
import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/**
 * Ids are 32 characters. WifiDirectTest checks that 31 are refused.
 */
const val ID_A = "aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa"
const val ID_B = "bbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbb"

/** The page: Robolectric's WebView shadow, keeping every script the app hands it (robolectric.properties). */
@Implements(WebView::class)
class ShadowPage : ShadowWebView() {
    val scripts = java.util.concurrent.CopyOnWriteArrayList<Pair<String, ValueCallback<String>?>>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        // Each script is kept with its callback, so pageGot and answer can find any earlier
        // script, not only the last.
        scripts.add(script to callback)
        super.evaluateJavascript(script, callback)
    }
}

/** A radio board (serial service over BLE, notifications on TX); Robolectric's Bluetooth shadows carry it. */
class Board(val mac: String) {
    val tx = BluetoothGattCharacteristic(RacyaBle.TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ)
        .apply { addDescriptor(BluetoothGattDescriptor(java.util.UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE)) }
    private val device = run {
        // Granted and enabled before the device is taken, so any Board makes scanning and
        // connecting possible.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)
    }

    init {
        val service = BluetoothGattService(RacyaBle.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(tx)
        service.addCharacteristic(BluetoothGattCharacteristic(RacyaBle.RX, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE))
        // The interceptor runs for every connection, so a reconnect's new link finds the service
        // and the TX notifications too.
        shadowOf(device).setGattConnectionInterceptor { shadowOf(it).addDiscoverableService(service); shadowOf(it).allowCharacteristicNotification(tx) }
    }

    val links: List<BluetoothGatt> get() = shadowOf(device).bluetoothGatts

    /** The board takes the app's latest connection. */
    fun answer(test: AppTest) {
        test.waitFor { links.isNotEmpty() }
        // Only the latest link is answered. Earlier ones stay unconnected.
        shadowOf(links.last()).notifyConnection(mac)
        test.waitFor { RacyaBle.podklyuchena() }
    }
}

/** The app started as the launcher starts it; its bridges as the page sees them. */
abstract class AppTest {
    val pass: String get() = Propusk.skipToken

    fun startApp(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Suppress("UNCHECKED_CAST")
    fun <T> MainActivity.bridge(name: String): T = shadowOf(webView).getJavascriptInterface(name) as T

    val MainActivity.lastScript: String get() = shadowOf(webView).lastEvaluatedJavascript ?: ""

    fun MainActivity.pageGot(text: String) = Shadow.extract<ShadowPage>(webView).scripts.any { it.first.contains(text) }

    /** The page answers the last script of the app's that contains part. */
    fun MainActivity.answer(part: String, value: String) = Shadow.extract<ShadowPage>(webView).scripts.last { it.first.contains(part) }.second!!.onReceiveValue(value)

    /**
     * idle() with 0 runs only the tasks already due.
     */
    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Runs the main looper until cond holds (background threads post to it). */
    fun waitFor(timeoutMs: Long = 8000, cond: () -> Boolean) {
        // Fails with "timed out" after 8 s by default. The 20 ms sleeps give background threads
        // time to post.
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            idle(); Thread.sleep(20)
        }
    }

    fun <T> offMain(block: () -> T): T {
        var result: Result<T>? = null
        // join comes before reading result, and an exception from block is rethrown on the
        // caller's thread.
        Thread { result = runCatching(block) }.apply { start(); join() }
        return result!!.getOrThrow()
    }

    val mesh: DugaMesh get() = Python.getInstance().getModule("duga_mesh") as DugaMesh

    @After
    fun resetStatics() {
        // appContext is private, so it is cleared by reflection.
        LanTransport.stop(); LanTransport.webView = null; LanTransport::class.java.getDeclaredField("appContext").apply { isAccessible = true }.set(null, null)
        LanTransport.bag.clear(); LanTransport.acks.clear(); LanTransport.seen.clear()
        LanTransport.myId = ""; LanTransport.dataSeq = 0; LanTransport.serviceDoc = ""; LanTransport.nodes.clear()
        LanTransport.relayEnabled = true; LanTransport.sosOnly = false
        // mesh needs a started Python, so the engine is stopped only when there is one.
        if (Python.isStarted()) mesh.callAttr("стоп")
        // the engine starts afresh in the next test
        Python::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // Cleared with the instance, so the next test loads the module again.
        MeshCore.pythonModule = null
        MeshCore.running = false; MeshCore.dugaId = "-"; MeshCore.webView = null; MeshCore.statusListener = null
        RacyaBle.stop(); BleTransport.stop()
        Storozh.watchdogActive = false
        // 100 ms for the threads stopped above to wind down before dugaId is cleared.
        Thread.sleep(100)
        MeshCore.dugaId = ""
    }
}
