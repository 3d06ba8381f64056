package network.duga

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * A main-frame GET with only the fields the client reads.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * The shadow WebView never finishes a load, so onPageFinished is called by hand and the main
     * looper is then run.
     */
    private fun MainActivity.pageLoaded() { shadowOf(webView).webViewClient.onPageFinished(webView, startUrl); idle() }

    @Test
    fun startLoadsThePageFromTheAssets() {
        val activity = startApp()
        assertEquals(activity.startUrl, shadowOf(activity.webView).lastLoadedUrl)
        val client = shadowOf(activity.webView).webViewClient
        val page = client.shouldInterceptRequest(activity.webView, request(activity.startUrl))!!
        assertEquals("text/html", page.mimeType)
        assertTrue(page.data.reader().readText().contains("<title>Duga</title>"))
        // Only the start page is served from assets; null for other paths leaves them to the
        // WebView.
        assertNull(client.shouldInterceptRequest(activity.webView, request(activity.startUrl + "net.js")))
    }

    @Test
    fun thePassOpensTheBridgesAndTheWrapperReports() {
        val activity = startApp()
        val lan = activity.bridge<LanBridge>("DugaLan")
        // A wrong pass opens nothing.
        assertFalse(lan.start("не тот", ID_A, "Аня"))
        assertTrue(lan.start(pass, ID_A, "Аня"))
        activity.pageLoaded()
        assertTrue(activity.pageGot("__dugaMosty") && activity.pageGot(pass))
        // Idling 1, 5 and 20 s lets the wait for the bridge report run out, which shows the toast.
        idle(1000); idle(5000); idle(20000)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Мосты приложения не подключились"))
        activity.pageLoaded()
        // Once the page reports, bridgesStarted is set and the toast names the reported bridges.
        activity.bridge<MainActivity.AppBridge>("DugaApp").bridgesReport(pass, "DugaRaciya")
        idle()
        assertTrue(activity.bridgesStarted)
        assertTrue(ShadowToast.getTextOfLatestToast().contains("DugaRaciya"))
    }

    @Test
    fun fileChooserAndPermissionResultsReachThePage() {
        val activity = startApp()
        val chrome = shadowOf(activity.webView).webChromeClient
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
        }
        val picked = mutableListOf<List<Uri>?>()
        // One picked file and one cancel: the callback gets the Uri list, then null.
        for (result in listOf(Activity.RESULT_OK, Activity.RESULT_CANCELED)) {
            chrome.onShowFileChooser(activity.webView, { picked.add(it?.toList()) }, params)
            shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, result, Intent().setData(Uri.parse("content://files/1")))
        }
        assertEquals(listOf(listOf(Uri.parse("content://files/1")), null), picked)

        val answers = mutableListOf<String>()
        fun ask() = chrome.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(activity.startUrl)
            override fun getResources() = arrayOf(RESOURCE_AUDIO_CAPTURE)
            override fun grant(resources: Array<String>) { answers.add("grant") }
            override fun deny() { answers.add("deny") }
        })
        ask()
        val asked = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions)
        // The first request is answered deny because RECORD_AUDIO was refused; after the grant the
        // second is granted.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ask()
        idle()
        assertEquals(listOf("deny", "grant"), answers)
    }

    @Test
    fun aDownloadedUpdateIsInstalledOnceInstallingIsAllowed() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        assertTrue(activity.bridge<MainActivity.AppBridge>("DugaApp").downloadUpdate(pass, "https://example.org/duga.apk"))
        idle()
        val dm = activity.getSystemService(DownloadManager::class.java)
        // The shadow DownloadManager never completes, so the test sets the status and writes the
        // file itself.
        Shadow.extract<ShadowDownloadManager.ShadowRequest>(shadowOf(dm).getRequest(0)).status = DownloadManager.STATUS_SUCCESSFUL
        File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "duga-update.apk").writeText("apk")
        idle(2000)
        // Without install permission the user is sent to the unknown-sources screen and the APK is
        // kept pending.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).nextStartedActivity.action)
        assertEquals("duga-update.apk", activity.pendingApk?.name)
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        // Coming back with the permission granted starts the install and clears pendingApk.
        controller.pause().resume()
        idle()
        val install = shadowOf(activity).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        // The APK goes out as a content Uri; file Uris cannot be passed to other apps.
        assertEquals("content", install.data?.scheme)
        assertNull(activity.pendingApk)
    }

    @Test
    fun theBatteryScreenIsTheFirstThatExists() {
        val activity = startApp()
        // With checkActivities on, starting an intent nothing resolves throws, so only a
        // registered screen can open.
        shadowOf(app).checkActivities(true)
        val screen = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
        shadowOf(app.packageManager).addResolveInfoForIntent(screen, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "Battery" } })
        activity.bridge<MainActivity.AppBridge>("DugaApp").openSettings(pass, "battery")
        idle()
        assertEquals(screen.action, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun theDeviceCredentialIsSavedAndTheServiceTold() {
        val activity = startApp()
        activity.getSharedPreferences("duga", 0).edit().putString("token", "t1").apply()
        activity.pageLoaded()
        activity.answer("duga.devcred", "\"cred-9\"")
        assertEquals("cred-9", Udostoverenie.loadCredential(activity))
        assertEquals("network.duga.UDOSTOVERENIE", shadowOf(app).nextStartedService.action)
        // The same credential a second time starts no service.
        activity.answer("duga.devcred", "\"cred-9\"")
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun linksOpenInThePageOrOutsideAndAFailedLoadReturnsToTheStart() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val link = activity.startUrl + "chat/42"
        // A link under startUrl opens inside the WebView; other hosts go to an outside activity.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        idle()
        assertEquals(link, shadowOf(activity.webView).lastLoadedUrl)
        val client = shadowOf(activity.webView).webViewClient
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://example.org/")))
        assertEquals(Uri.parse("https://example.org/"), shadowOf(activity).nextStartedActivity.data)
        client.onReceivedError(activity.webView, request(link), object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "нет сети"
        })
        // After a load error the start page is loaded again within 3 s.
        idle(3000)
        assertEquals(activity.startUrl, shadowOf(activity.webView).lastLoadedUrl)
    }

    @Test
    fun anUncaughtExceptionIsWrittenDownAndPassedOn() {
        val original = Thread.getDefaultUncaughtExceptionHandler()
        var passedOn: Throwable? = null
        // Set before startApp, so the app's handler wraps this one and must pass the exception on
        // to it.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> passedOn = e }
        try {
            val activity = startApp()
            val boom = IllegalStateException("бах")
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), boom)
            assertSame(boom, passedOn)
            assertTrue(File(activity.filesDir, "padeniya.txt").readText().contains("бах"))
        } finally { Thread.setDefaultUncaughtExceptionHandler(original) }
    }

    @Test
    fun aStuckMainThreadIsWrittenDown() {
        val activity = startApp()
        assertTrue(Storozh.watchdogActive)
        val hang = File(activity.filesDir, "zavisaniya.txt")
        // the main looper is not run from here on: the watchdog's next ping goes unanswered
        val end = System.currentTimeMillis() + 12_000
        while (!hang.exists() && System.currentTimeMillis() < end) Thread.sleep(100)
        assertTrue(hang.readText().contains("главный поток не отвечает"))
    }
}
