package network.duga

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.Button
import android.widget.TextView
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class RacyaTest : AppTest() {
    private val mac1 = "AA:BB:CC:DD:EE:01"
    private val mac2 = "AA:BB:CC:DD:EE:02"
    /**
     * advertise adds its scan results here.
     */
    private val scanner get() = shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner)

    /** The radio screen as the page opens it. */
    private fun openRadio(racyaMac: String? = null): Pair<ActivityController<RacyaActivity>, RacyaActivity> {
        val main = startApp()
        // Saved before the screen opens, so it starts with this board chosen.
        if (racyaMac != null) main.getSharedPreferences("duga", 0).edit().putString("racya_mac", racyaMac).apply()
        main.bridge<MeshBridge>("DugaMesh").openRadio(pass)
        // openRadio starts RacyaActivity, and the screen is built from that intent.
        val controller = Robolectric.buildActivity(RacyaActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        return controller to controller.get()
    }

    /** A board advertising its serial service and its name. */
    private fun advertise(mac: String, name: String) {
        // The 128-bit UUID goes into advertising data little-endian: the least significant 8 bytes
        // first, then the most significant.
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(RacyaBle.SERVICE.leastSignificantBits).putLong(RacyaBle.SERVICE.mostSignificantBits).array()
        // BLE advertising structures as length, type, data. Flags (type 1, value 6); the complete
        // 128-bit UUID list (type 7, 16 bytes, length 17); the complete local name (type 9). The
        // name's length is counted in UTF-8 bytes, two per Cyrillic letter.
        val bytes = byteArrayOf(2, 1, 6, 17, 7) + uuid + byteArrayOf((name.toByteArray().size + 1).toByte(), 9) + name.toByteArray()
        // RSSI -50, timestamp 0.
        scanner.addScanResult(ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac), ScanRecord.parseFromBytes(bytes), -50, 0))
    }

    /** «Найти платы»; once its end is scheduled, the search's 8 s pass on the main looper. */
    private fun search(activity: RacyaActivity) {
        // Cleared so that the last wait sees this search's result, not the previous one.
        activity.podrobno.text = ""
        activity.stolbec.getChildAt(2).performClick()
        // Time is jumped only once the search's end is scheduled. Before that, idle(8000) would
        // pass with no timer to fire.
        waitFor { shadowOf(Looper.getMainLooper()).nextScheduledTaskTime.toMillis() > SystemClock.uptimeMillis() }
        idle(8000)
        waitFor { activity.podrobno.text.isNotEmpty() }
    }

    private fun journal() = mesh.callAttr("журнал").toString()

    @Test
    fun findingBoardsListsThemAndASecondSearchReplacesOnlyTheirButtons() {
        // Board grants the Bluetooth permissions and enables the adapter, though nothing
        // advertises in this first search.
        Board(mac1)
        val (_, activity) = openRadio()
        search(activity)
        assertTrue(activity.podrobno.text.startsWith("Плат не найдено"))
        // Counted with no boards listed. After each later search the column holds exactly 2 more
        // views, so old board buttons are replaced, not added.
        val views = activity.stolbec.childCount
        advertise(mac1, "Плата А")
        advertise(mac2, "Плата Б")
        search(activity)
        assertEquals("Найдено плат: 2. Нажми на свою.", activity.podrobno.text)
        assertEquals(setOf("$mac1|Плата А", "$mac2|Плата Б"), activity.spisok.toSet())
        // Board buttons start at settingsStart. Each shows its spisok entry with the bar turned
        // into a line break.
        val buttons = (0..1).map { (activity.stolbec.getChildAt(activity.settingsStart + it) as Button).text.toString() }
        assertEquals(activity.spisok.map { it.replace("|", "\n") }, buttons)
        search(activity)
        assertEquals(views + 2, activity.stolbec.childCount)
    }

    @Test
    fun pickingABoardSavesItConnectsAndConfiguresTheRadio() {
        val board = Board(mac1)
        advertise(mac1, "Плата А")
        val (_, activity) = openRadio()
        search(activity)
        activity.stolbec.getChildAt(activity.settingsStart).performClick()
        assertTrue(activity.podrobno.text.startsWith("Подключаюсь к плате $mac1"))
        // The board answers the connection the click opened.
        board.answer(this)
        waitFor { activity.podrobno.text.startsWith("Плата запомнена. Теперь нажми «Применить»") }
        assertEquals(mac1, activity.getSharedPreferences("duga", 0).getString("racya_mac", null))
        // The journal joins each call's name and arguments. These are the mac, the on flag and the
        // four values a freshly picked board is configured with.
        assertTrue(journal().contains("$mac1 true 868800000 125000 12 14"))
    }

    @Test
    fun applyConfiguresTheChosenRadioAndStartsOrRestartsTheMesh() {
        val board = Board(mac1)
        val (_, activity) = openRadio(mac1)
        // Settings rows 0 to 2 (row 1 clicked twice) change the values from a picked board's to
        // those checked below. Row 3 applies them.
        val at = { i: Int -> activity.stolbec.getChildAt(activity.settingsStart + i) }
        at(0).performClick()
        at(1).performClick(); at(1).performClick()
        at(2).performClick()
        at(3).performClick()
        board.answer(this)
        waitFor { MeshCore.running }
        assertTrue(journal().contains("$mac1 true 868000000 250000 7 17"))
        assertEquals(1, activity.getSharedPreferences("duga", 0).getInt("racya_region", 0))
        // Applying while the mesh runs offers one restart button tagged restart. Applying again
        // must not add a second.
        at(3).performClick()
        waitFor { activity.stolbec.findViewWithTag<View>("restart") != null }
        at(3).performClick()
        Thread.sleep(300); idle()
        assertEquals(1, (0 until activity.stolbec.childCount).count { activity.stolbec.getChildAt(it).tag == "restart" })
        activity.stolbec.findViewWithTag<View>("restart").performClick()
        // The restart shows as a second старт call in the journal.
        waitFor { Regex("старт ").findAll(journal()).count() == 2 && MeshCore.running }
    }

    @Test
    fun forgettingTheBoardStopsTheLinkAndClearsTheRadio() {
        val board = Board(mac1)
        val (_, activity) = openRadio(mac1)
        assertTrue(RacyaBle.start(activity, mac1))
        board.answer(this)
        MeshCore.configureRadio(activity, activity.reticulumPath(), mac1, true, 868_800_000, 125_000, 12, 14)
        // Row 4 forgets the board. The mesh is expected running again without the BLE link.
        activity.stolbec.getChildAt(activity.settingsStart + 4).performClick()
        waitFor { MeshCore.running }
        assertFalse(RacyaBle.rabotaet.get() || RacyaBle.podklyuchena())
        assertNull(activity.getSharedPreferences("duga", 0).getString("racya_mac", null))
        // Both flags are 0: the stored board settings no longer name a chosen board.
        assertEquals("vybrana=0;v_rabote=0", offMain { MeshCore.readRadioState(activity, activity.reticulumPath()) })
    }

    @Test
    fun theStateLineFollowsThePolledStateWhileInFront() {
        val (controller, activity) = openRadio()
        // Child 1 is the state line, filled from the polled state.
        val line = activity.stolbec.getChildAt(1) as TextView
        waitFor { line.text.startsWith("Плата выбрана: нет") }
        MeshCore.configureRadio(activity, activity.reticulumPath(), mac1, true, 868_800_000, 125_000, 12, 14)
        waitFor { line.text.startsWith("Плата выбрана: да") }
        controller.pause()
        MeshCore.configureRadio(activity, activity.reticulumPath(), "", false, 0, 0, 0, 0)
        // 3.5 s pass on both clocks while paused, and the line must keep the old state.
        Thread.sleep(3500); idle()
        assertTrue(line.text.startsWith("Плата выбрана: да"))
    }

    @Test
    fun theLocalPortCarriesBytesBothWaysAndADropReconnects() {
        val board = Board(mac1)
        assertTrue(RacyaBle.start(startApp(), mac1))
        board.answer(this)
        lateinit var core: Socket
        // The local port accepts only once the link is up, so connecting is retried until it
        // succeeds.
        waitFor { runCatching { core = Socket("127.0.0.1", RacyaBle.PORT) }.isSuccess }
        core.use {
            it.getOutputStream().write("KISS".toByteArray())
            waitFor { shadowOf(board.links.last()).latestWrittenBytes?.contentEquals("KISS".toByteArray()) == true }
            shadowOf(board.links.last()).gattCallback.onCharacteristicChanged(board.links.last(), board.tx, "ответ".toByteArray())
            val got = ByteArray(64)
            // A missing answer fails after 5 s instead of blocking the test.
            it.soTimeout = 5000
            assertEquals("ответ", String(got, 0, it.getInputStream().read(got)))
            // After the drop, bytes written to the port are held until the board is linked again.
            shadowOf(board.links.last()).notifyDisconnection(mac1)
            assertFalse(RacyaBle.podklyuchena())
            // what the core writes during the drop waits for the board
            it.getOutputStream().write("без связи".toByteArray())
            // The sleep lets the port's reader take the bytes before 5 s are jumped for the
            // reconnect, which opens a second link.
            Thread.sleep(300)
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(5000))
            waitFor { board.links.size == 2 }
            board.answer(this)
            waitFor { shadowOf(board.links.last()).latestWrittenBytes?.contentEquals("без связи".toByteArray()) == true }
        }
    }
}
