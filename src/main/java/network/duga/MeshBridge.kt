/*
 * Lets the WebView's JavaScript control the mesh engine that MeshCore holds, and passes commands
 * to its Python module. Each method that changes state or sends data first checks the skip token
 * with Propusk. When the token does not match, it returns false, 0 or nothing. The read-only
 * getters skip that check. Python calls are wrapped so that a missing module or an exception turns
 * into a default value: "{}", "[]", false or 0. The "mesh_hotel" preference is set by start and
 * cleared by stop. When it is set and "racya_mac" is non-empty, the constructor starts a
 * background thread.
 */
package network.duga

import android.content.Context
import android.content.Intent
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.chaquo.python.PyObject
import org.json.JSONObject

/** Мост владельца: команды запуска движка и отправки сообщений. */
class MeshBridge(private val ctx: Context, internal val web: WebView) {
    /**
     * startMeshAfterDelay blocks the calling thread for 4000 ms, so it must not run on the main
     * thread.
     */
    companion object {
        // Автоподъём дальней сети: ждём 4 с и поднимаем движок сами.
        @JvmStatic
        fun startMeshAfterDelay(bridge: MeshBridge) {
            try {
                Thread.sleep(4000)
            } catch (e: InterruptedException) {
                // An interrupt during the wait cancels the start without logging anything.
                return
            }
            Log.i("DugaMesh", "дальняя сеть была включена — поднимаю сам")
            try {
                MeshCore.startMesh(bridge.ctx, bridge.web)
            } catch (e: Throwable) {
                // Any Throwable from startMesh is logged here and not rethrown, so the calling
                // thread ends normally.
                Log.w("DugaMesh", "сам поднять не смог: $e")
            }
        }
    }

    init {
        // Дальняя сеть была включена (mesh_hotel) и рация задана — поднимаем сеть сами.
        val prefs = ctx.getSharedPreferences("duga", Context.MODE_PRIVATE)
        // Both conditions are needed. A missing racya_mac reads as "", and orEmpty also turns a
        // null into "", so the auto-start is skipped.
        if (prefs.getBoolean("mesh_hotel", false) && prefs.getString("racya_mac", "").orEmpty().isNotEmpty()) {
            // The thread gets a fixed name, so it can be recognised in thread dumps.
            Thread(dispatchTask(1, this), "duga-mesh-auto").start()
        }
    }

    /**
     * This is null until MeshCore.initPython has loaded the module. Every py()?. call then skips
     * Python and yields the method's default.
     */
    private fun py(): PyObject? = MeshCore.pythonModule

    /**
     * Always returns true and touches neither Python nor the token.
     */
    @JavascriptInterface fun available(): Boolean = true

    @JavascriptInterface
    fun start(skipToken: String) {
        // On a token mismatch, nothing is saved and no listener is installed.
        if (!Propusk.matchesSkipToken(skipToken)) return
        // Запоминаем выбор — при следующем запуске сеть поднимется сама.
        ctx.getSharedPreferences("duga", Context.MODE_PRIVATE).edit().putBoolean("mesh_hotel", true).apply()
        // Собираем статус обратно в WebView. Доступ к web только с Main-потока.
        MeshCore.statusListener = { st ->
            val js = "window.__dugaMesh && window.__dugaMesh(" + JSONObject.quote(JSONObject().put("статус", st).toString()) + ")"
            web.post(NodeProbeTask(this, 5, js))
        }
        // startMesh returns at once if the mesh is already running, but the status listener above
        // has already been replaced by then.
        MeshCore.startMesh(ctx, web)
    }

    @JavascriptInterface
    fun stop(skipToken: String) {
        if (!Propusk.matchesSkipToken(skipToken)) return
        // Clearing the flag stops the next MeshBridge construction from auto-starting the mesh.
        ctx.getSharedPreferences("duga", Context.MODE_PRIVATE).edit().putBoolean("mesh_hotel", false).apply()
        // running is cleared before calling Python, so a later startMesh is no longer blocked by
        // its early return. Any error from стоп is swallowed.
        MeshCore.running = false
        try { py()?.callAttr("стоп") } catch (_: Exception) {}
    }

    @JavascriptInterface
    fun syncNow(skipToken: String): Boolean {
        if (!Propusk.matchesSkipToken(skipToken)) return false
        // Returns true only when Python returns a truthy value. A null module, a null result or an
        // exception all give false.
        return try { py()?.callAttr("синхронизировать")?.toBoolean() == true } catch (e: Exception) { false }
    }

    /**
     * Returns "{}" when the module is not loaded, when the result is null, or when the call
     * throws.
     */
    @JavascriptInterface fun state(): String = try { py()?.callAttr("состояние")?.toString() ?: "{}" } catch (e: Exception) { "{}" }

    @JavascriptInterface fun propagation(): String = try { py()?.callAttr("накопитель_состояние")?.toString() ?: "{}" } catch (e: Exception) { "{}" }

    /** Состояние рации; на главном потоке — последний снимок. */
    @JavascriptInterface fun radioState(): String =
        MeshCore.readRadioState(ctx, ctx.filesDir.absolutePath + "/reticulum")

    /** Настройки сети (Reticulum) в JSON. */
    @JavascriptInterface fun netSettings(): String = try { if (MeshCore.initPython(ctx)) py()?.callAttr("сеть_настройки_json", ctx.filesDir.absolutePath + "/reticulum")?.toString() ?: "{}" else "{}" } catch (e: Exception) { "{}" }

    /**
     * Unlike send, this method calls initPython first, so it works before the mesh is started. It
     * uses the same "/reticulum" path under filesDir as netSettings and radioState.
     */
    @JavascriptInterface fun setNetSettings(skipToken: String, json: String): Boolean {
        if (!Propusk.matchesSkipToken(skipToken)) return false
        return try {
            // A failure is logged and reported as false. A failed initPython also gives false.
            if (MeshCore.initPython(ctx)) py()?.callAttr("сеть_настроить", ctx.filesDir.absolutePath + "/reticulum", json)?.toBoolean() == true else false
        } catch (e: Exception) { Log.w("DugaMesh", "настройки сети не записались: $e"); false }
    }

    @JavascriptInterface
    fun openRadio(skipToken: String) {
        if (!Propusk.matchesSkipToken(skipToken)) return
        val intent = Intent(ctx, RacyaActivity::class.java)
        // NEW_TASK is required when ctx is not an Activity, for example an application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(intent)
    }

    @JavascriptInterface
    fun send(skipToken: String, addr: String, body: String): Boolean {
        if (!Propusk.matchesSkipToken(skipToken)) return false
        // addr and body are passed to послать unchanged. Success means Python returned true.
        return try { py()?.callAttr("послать", addr, body)?.toBoolean() == true } catch (e: Exception) { false }
    }

    @JavascriptInterface
    fun sendVoice(skipToken: String, addr: String, audio: String, rate: Int, fmt: Int): Boolean {
        if (!Propusk.matchesSkipToken(skipToken)) return false
        // audio, rate and fmt are forwarded as is, without any checks here.
        return try { py()?.callAttr("послать_голос", addr, audio, rate, fmt)?.toBoolean() == true } catch (e: Exception) { false }
    }

    /** Маяк бедствия: координаты приходят строками, нечитаемые становятся 0. */
    @JavascriptInterface
    fun sos(skipToken: String, on: Boolean, lat: String, lon: String, name: String, metres: Int): Boolean {
        if (!Propusk.matchesSkipToken(skipToken)) return false
        // An unreadable coordinate becomes 0.0. For example, lat "abc" gives latitude 0.0.
        val latitude = lat.toDoubleOrNull() ?: 0.0
        val longitude = lon.toDoubleOrNull() ?: 0.0
        // Any value below 15 is replaced by 60. For example, metres 10 gives radius 60, and metres
        // 15 keeps 15.
        val radius = if (metres >= 15) metres else 60 // меньше 15 — берём 60
        return try {
            // on is passed through, so the same call switches the beacon both on and off.
            py()?.callAttr("маяк_бедствия", on, latitude, longitude, name, radius)?.toBoolean() == true
        } catch (e: Exception) { false }
    }

    /** Экстренное голосовое сообщение. */
    @JavascriptInterface
    fun sosVoice(skipToken: String, audioB64: String, rate: Int, fmt: Int): Int {
        if (!Propusk.matchesSkipToken(skipToken)) return 0
        // Returns Python's integer result. A token mismatch, a missing module, a null result or an
        // exception all give 0.
        return try { py()?.callAttr("экстренный_голос", audioB64, rate, fmt)?.toInt() ?: 0 } catch (e: Exception) { 0 }
    }

    /** Свой Дуга_ID — передаётся движку. */
    @JavascriptInterface
    fun setMyId(skipToken: String, id: String): Boolean {
        if (!Propusk.matchesSkipToken(skipToken)) return false
        // The result comes from MeshCore.setDugaId, which returns true even when the Python module
        // is not loaded yet.
        return MeshCore.setDugaId(id)
    }

    @JavascriptInterface
    fun setAnnounceCert(skipToken: String, doc: String, sig: String): Boolean {
        if (!Propusk.matchesSkipToken(skipToken)) return false
        return try {
            // doc and sig go to установить_объявление unchanged.
            py()?.callAttr("установить_объявление", doc, sig)?.toBoolean() == true
        } catch (e: Exception) { false }
    }

    @JavascriptInterface
    fun announceVerdict(skipToken: String, id: String, sig: String, verdict: Boolean): Boolean {
        if (!Propusk.matchesSkipToken(skipToken)) return false
        return try {
            // Both Python calls run before the results are combined, so вердикт_ожидания runs even
            // when the first call succeeds.
            val announcementOk = py()?.callAttr("вердикт_объявления", id, sig, verdict)
                ?.toBoolean() == true
            val pendingOk = py()?.callAttr("вердикт_ожидания", id, sig, verdict)
                ?.toBoolean() == true
            // Returns true if either the announcement or the pending entry accepted the verdict.
            announcementOk || pendingOk
        } catch (e: Exception) { false }
    }

    /**
     * Returns "[]" when there is no module, no result, or an exception.
     */
    @JavascriptInterface fun log(): String { return try { py()?.callAttr("журнал")?.toString() ?: "[]" } catch (e: Exception) { "[]" } }

}
