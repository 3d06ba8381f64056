package network.duga

import android.os.Looper
import java.time.Duration
import messenger.MessengerServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Starts the app under Robolectric beside the stand-in messenger server and prints what it did
 * (README: "Start the app"). Not part of the test suite: run with -Dtest=StartDuga.
 */
@RunWith(RobolectricTestRunner::class)
class StartDuga {
    @Test
    fun start() {
        // Closed by use once everything is printed.
        MessengerServer(mapOf("demo-token" to "demo")).use { server ->
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            activity.getSharedPreferences("duga", 0).edit().putString("notify_url", server.url).apply()
            val web = shadowOf(activity.webView)
            // Robolectric's WebView loads nothing, so the page-finished callback is called by
            // hand.
            web.webViewClient.onPageFinished(activity.webView, activity.startUrl)
            shadowOf(Looper.getMainLooper()).idle()
            // what the page's script does once loaded: the wrapper reports, the user is signed in
            val app = web.getJavascriptInterface("DugaApp") as MainActivity.AppBridge
            app.bridgesReport(Propusk.skipToken, "")
            app.saveNotify(Propusk.skipToken, "demo-token", "device-1", "full", "{}")
            // the system starts the service the app asked for
            shadowOf(activity.application).nextStartedService?.let { Robolectric.buildService(NotifyService::class.java, it).create().startCommand(0, 1) }
            // About 3 s on both clocks, for the background threads and the main looper.
            repeat(30) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(100) }
            println("== page: " + web.lastLoadedUrl)
            println("== bridges: " + listOf("DugaLan", "DugaMesh", "DugaRaciya", "DugaApp").filter { web.getJavascriptInterface(it) != null })
            println("== bridges started: " + activity.bridgesStarted + "; messenger sign-ins: " + server.auths)
            println("== log:")
            for (l in ShadowLog.getLogs()) if (l.tag.startsWith("Duga")) println("  " + l.tag + ": " + l.msg)
        }
    }
}
