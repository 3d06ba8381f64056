/*
 * Holds state shared across the whole process: the cached Python module, the running flag, the
 * Duga ID, the WebView and the last radio snapshot. initPython starts Python once and caches the
 * duga_mesh module, and the other methods call through that cached module. startMesh stores the
 * WebView and starts a MeshWorker thread. pushQuestions later posts scripts to that stored
 * WebView.
 */
package network.duga

import android.content.Context
import android.os.Looper
import android.util.Log
import android.webkit.WebView
import com.chaquo.python.PyObject
import com.chaquo.python.Python
import com.chaquo.python.android.AndroidPlatform
import org.json.JSONArray
import org.json.JSONObject

object MeshCore {
    /**
     * This stays null until initPython succeeds. Until then, calls made through it are skipped.
     */
    @Volatile @JvmField var pythonModule: PyObject? = null
    @Volatile @JvmField var running: Boolean = false
    @JvmField var statusListener: ((String) -> Unit)? = null
    @Volatile @JvmField var dugaId: String = ""
    @Volatile @JvmField var webView: WebView? = null
    /**
     * This is the snapshot that readRadioState returns on the main thread. It keeps this initial
     * value until a read off the main thread succeeds.
     */
    @Volatile @JvmField var radioStatus: String = "vybrana=0;v_rabote=0"

    @JvmStatic
    fun initPython(ctx: Context): Boolean {
        return try {
            // The isStarted check means repeated calls start Python only once.
            if (!Python.isStarted()) Python.start(AndroidPlatform(ctx))
            if (pythonModule == null) pythonModule = Python.getInstance().getModule("duga_mesh")
            true
        } catch (e: Exception) { Log.w("DugaMesh", "Python не поднялся: $e"); false }
    }

    @JvmStatic
    fun setDugaId(s: String): Boolean {
        // The ID is stored before the Python call, so startMesh sees a non-empty ID even if that
        // call fails.
        dugaId = s
        // LAN-транспорту: свой id (только длиной 32) и WebView, если там он ещё не задан.
        try { if (s.length == 32) LanTransport.myId = s; if (webView != null && LanTransport.webView == null) LanTransport.webView = webView } catch (_: Exception) {}
        return try {
            pythonModule?.callAttr("установить_duga_id", s)
            // This returns true even when pythonModule is null, because ?. skips the call without
            // throwing.
            true
        } catch (e: Exception) { false }
    }

    @JvmStatic
    fun pushQuestions(queueJson: String) {
        // If no WebView has been stored yet, the questions are dropped.
        val wv = webView ?: return
        val js = "window.__dugaMesh && window.__dugaMesh(" +
            JSONObject.quote(JSONObject().put("вопросы", JSONArray(queueJson)).toString()) + ")"
        wv.post(WebViewScriptTask(wv, js, 1))
    }

    @JvmStatic
    fun configureRadio(ctx: Context, catPath: String, mac: String, enabled: Boolean, timeoutMs: Long,
            intervalMs: Long, weldBank: Int, setBank: Int) {
        // If Python cannot start, this returns silently and the radio settings are not applied.
        if (!initPython(ctx)) return
        val py = pythonModule ?: return
        try {
            py.callAttr(
                "радио_настроить", catPath, mac, enabled, timeoutMs, intervalMs, weldBank, setBank
            )
        } catch (e: Exception) {
            Log.w("DugaMesh", "не удалось задать настройки рации: $e")
        }
    }

    @JvmStatic
    fun readRadioState(ctx: Context, catPath: String): String {
        // На главном потоке Python не трогаем — отдаём последний снимок.
        if (Looper.myLooper() == Looper.getMainLooper()) return radioStatus
        return try {
            // Off the main thread this may start Python. The snapshot is updated only when the
            // call succeeds.
            if (!initPython(ctx)) return radioStatus
            val py = pythonModule ?: return radioStatus
            radioStatus = py.callAttr("радио_состояние", catPath).toString()
            radioStatus
        } catch (_: Exception) { radioStatus }
    }

    @JvmStatic
    fun startMesh(ctx: Context, web: WebView?) {
        // Уже запущено — повторно не поднимаем.
        if (running) return
        webView = web
        // An extra thread is started only while no Duga ID has been set.
        if (web != null && dugaId.isEmpty()) {
            Thread(dispatchTask(2, web)).start()
        }
        // The worker runs on its own thread, so startMesh returns immediately.
        Thread(MeshWorker(ctx, 0)).start()
    }
}
