package network.duga

import android.content.Context
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.chaquo.python.PyObject
import com.chaquo.python.Python
import org.json.JSONArray
import org.json.JSONObject

// Мост между JS (рация в браузере) и Python-мостом mesh + Raciya.
class RaciyaBridge(private val ctx: Context, private val web: WebView) {
    companion object {
        // Фоновая выборка принятых кадров (поток, запущенный из open).
        @JvmStatic
        fun runWorker(bridge: RaciyaBridge) = bridge.pollLoop()

        // Скрипт на странице; вызывается на потоке WebView.
        @JvmStatic
        fun runScript(bridge: RaciyaBridge, js: String) {
            try { bridge.web.evaluateJavascript(js, null) } catch (_: Exception) {}
        }
    }

    @Volatile private var pollThread: Thread? = null

    /** Есть ли в этом телефоне AMR-кодек и живой mesh (Python) */
    @JavascriptInterface
    fun available(): Boolean {
        return Raciya.supportsAmr() && getPy() != null
    }

    /** Включить рацию; true если mesh жив и рация включена */
    @JavascriptInterface
    fun open(token: String): Boolean {
        // Every call that changes state checks the token first; the read-only calls do not.
        if (!Propusk.matchesSkipToken(token)) return false
        val ok = callPython("рация", true)?.toBoolean() ?: false
        if (!ok) return false
        // Читаем кадры/пакет из состояния mesh
        try {
            // If state cannot be read, the 10-frame default is kept.
            val st = JSONObject(callPython("рация_состояние")?.toString() ?: "{}")
            val fpp = st.optInt("кадров_в_посылке", 10)
            // Values outside 4..40 are ignored, so the packet stays between 80 and 800 ms of
            // voice.
            if (fpp in 4..40) Raciya.framesPerPacket = fpp
        } catch (_: Exception) {}
        // зарегистрировать колбэки отправки
        Raciya.sendCallback = { b64, frames ->
            callPython("рация_послать", b64, frames)?.toBoolean() ?: false
        }
        Raciya.statusCallback = { s -> pushEvent(JSONObject().put("событие", s)) }
        // колбэк нажатия для MainActivity
        setVoiceCallback()
        // запустить фоновую выборку кадров, если ещё не запущена
        if (pollThread == null) {
            val t = Thread(dispatchTask(4, this))
            pollThread = t
            t.start()
        }
        return true
    }

    /** Начать говорить (зажали кнопку); true если микрофон открылся */
    @JavascriptInterface
    fun press(token: String): Boolean {
        if (!Propusk.matchesSkipToken(token)) return false
        callPython("рация_начать")
        return Raciya.start()
    }

    /** Отпустить кнопку = отдал говорить */
    @JavascriptInterface
    fun release(token: String) {
        if (!Propusk.matchesSkipToken(token)) return
        Raciya.stop()
        callPython("рация_кончить")
    }

    /** Закрыть мост: стоп записи, отвязать событие, снять захват с mesh */
    @JavascriptInterface
    fun close(token: String) {
        if (!Propusk.matchesSkipToken(token)) return
        (ctx as? MainActivity)?.pushToTalk = null
        Raciya.stop()
        Raciya.stopPlayback()
        callPython("рация", false)
        val t = pollThread
        // Clearing the field ends pollLoop's while check, and interrupt breaks its sleep.
        pollThread = null
        t?.interrupt()
    }

    /** Собранные квитанции кадров */
    @JavascriptInterface
    fun receipts(): String = callPython("квитанции")?.toString() ?: "[]"

    /** Забыть собранные квитанции */
    @JavascriptInterface
    fun forgetReceipts(token: String): Boolean {
        if (!Propusk.matchesSkipToken(token)) return false
        return callPython("забыть_квитанции")?.toBoolean() ?: false
    }

    /** Сменить группу на лету */
    @JavascriptInterface
    fun group(token: String, name: String): Boolean {
        if (!Propusk.matchesSkipToken(token)) return false
        val ok = callPython("рация_группа", name)?.toBoolean() ?: false
        try {
            val st = JSONObject(callPython("рация_состояние")?.toString() ?: "{}")
            val fpp = st.optInt("кадров_в_посылке", 10)
            if (fpp in 4..40) Raciya.framesPerPacket = fpp
        } catch (_: Exception) {}
        return ok
    }

    /** Состояние рации (мостик + свои счётчики) */
    @JavascriptInterface
    fun state(): String {
        return try {
            val bridgeStatus = JSONObject(callPython("рация_состояние")?.toString() ?: "{}")
            val local = Raciya.getStats()
            // объединяем — мост о кадрах сети, Raciya о локальном аудио
            bridgeStatus.keys().forEach { k -> local.put(k, bridgeStatus.get(k)) }
            local.toString()
        } catch (_: Exception) {
            Raciya.getStats().toString()
        }
    }

    // --- внутреннее ---

    private fun getPy(): PyObject? = try {
        // Returns null until Python has started, so every call becomes null and callers fall back
        // to their defaults.
        if (!Python.isStarted()) null else Python.getInstance().getModule("duga_mesh")
    } catch (_: Exception) { null }

    private fun callPython(fn: String, vararg args: Any?): PyObject? {
        // Python errors are swallowed and show as null.
        return try { getPy()?.callAttr(fn, *args) } catch (_: Exception) { null }
    }

    /** Нажали — начинаем говорить, отпустили — отдаём эфир. */
    private fun setVoiceCallback() {
        (ctx as? MainActivity)?.pushToTalk = { pressed: Boolean ->
            if (pressed) {
                callPython("рация_начать")
                Raciya.start()
            } else {
                Raciya.stop()
                callPython("рация_кончить")
            }
        }
    }

    private fun pushEvent(data: JSONObject) {
        // The payload is passed as a quoted JS string, so the page handler receives JSON text
        // rather than an object.
        val js = "window.__dugaRaciya && window.__dugaRaciya(${JSONObject.quote(data.toString())})"
        web.post(NodeProbeTask(this, 6, js))
    }

    private fun pollLoop() {
        while (pollThread != null) {
            try {
                val frames = callPython("рация_забрать")?.toString() ?: "[]"
                val arr = JSONArray(frames)
                for (i in 0 until arr.length()) {
                    val f = arr.getJSONObject(i)
                    // Frames of an unknown kind are skipped.
                    when (f.optString("вид")) {
                        "голос" -> {
                            val data = f.optString("звук")
                            Raciya.playEncoded(data, f.optInt("кадров"))
                        }
                        "конец" -> {
                            Raciya.stopPlayback()
                            pushEvent(JSONObject().put("конец", f.optInt("кто")))
                        }
                    }
                }
            } catch (_: Exception) {}
            // Polls every 25 ms; an interrupt from close ends the loop at once.
            try { Thread.sleep(25) } catch (_: InterruptedException) { break }
        }
    }
}
