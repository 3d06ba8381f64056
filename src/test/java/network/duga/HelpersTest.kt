package network.duga

import android.app.Activity
import android.view.WindowInsetsController
import app.insets.WindowInsetsHelper
import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    private fun peer(state: Int, lastSeen: Long = 0) =
        LanTransport.Сосед("abcdefgh", "Боря", InetAddress.getLoopbackAddress(), 47778, lastSeen, emptyList(), "", "", state)

    @Test
    fun peerFiltersAndTheStatusSuffixFollowTheirRules() {
        // States -1, 1 and 0 give the three suffixes, and the id is cut to its first six
        // characters.
        assertEquals(listOf("abcdef+подделка", "abcdef+подтверждён", "abcdef+непроверен"), listOf(-1, 1, 0).map { StatusSuffixFormatter(peer(it)) })
        val node = LanTransport.Узел("10.0.0.5", 47778)
        // The address matches after trimming, and port 0 matches any port.
        assertEquals(listOf(true, true, false), listOf(PeerKeyFilter(" 10.0.0.5 ", 47778), PeerKeyFilter("10.0.0.5", 0), PeerKeyFilter("10.0.0.5", 1)).map { it(node) })
        val peers = mutableMapOf("kept" to peer(0, 8000), "gone" to peer(0, 7999))
        // lastSeen 8000 stays and 7999 goes, so for 30000 the cutoff lies exactly between them.
        peers.entries.removeIf(StalePeerFilter(30000))
        assertEquals(setOf("kept"), peers.keys)
        // The factory's argument becomes the new peer's windowStart.
        assertEquals(5L, LanPeerFactory(5)("10.0.0.5").windowStart)
    }

    @Test
    fun windowAndClickHelpersWork() {
        val controller = Robolectric.buildActivity(Activity::class.java).setup().get().window.insetsController!!
        val light = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
        WindowInsetsHelper.setLightStatusBars(controller)
        assertEquals(light, controller.systemBarsAppearance and light)
        WindowInsetsHelper.clearLightStatusBars(controller)
        assertEquals(0, controller.systemBarsAppearance and light)
        var clicks = 0
        ActionClickListener { clicks++ }.onClick(null)
        assertEquals(1, clicks)
        assertTrue(WindowInsetsHelper.getSdk30ExtensionVersion() >= 0)
    }
}
