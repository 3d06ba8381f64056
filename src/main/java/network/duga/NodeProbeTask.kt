/*
 * Wraps one deferred action in a Runnable: owner and payload are untyped, and run() casts them to
 * whatever the chosen mode expects, so a caller must pair each mode with matching objects or run()
 * fails with ClassCastException. Mode 0 rebuilds the board buttons in an activity column. Modes 1
 * and 5 run JavaScript in a bridge's web view, 2 syncs with a LAN node, 3 loads the start URL, and
 * 4 launches a permission request. Mode 6 hands a script to RaciyaBridge, and any other value
 * takes the USB branch.
 */
package network.duga

import android.webkit.WebView
import java.net.InetAddress
import org.json.JSONObject

// Одна задача Runnable на восемь действий; mode выбирает, какое выполнить.
class NodeProbeTask(
    val owner: Any?,
    val mode: Int,
    val payload: Any?,
) : Runnable {

    // mode задаётся всегда 7, переданное i не используется
    constructor(owner: ZalivkaUsb, i: Int, payload: String) : this(owner as Any?, 7, payload as Any?)

    override fun run() {
        when (mode) {
            0 -> {
                val activity = owner as RacyaActivity
                val spisok = payload as List<String>
                activity.spisok = spisok
                // убрать старые кнопки плат
                while (activity.stolbec.childCount > activity.settingsStart &&
                    activity.stolbec.getChildAt(activity.settingsStart).tag == "plata") {
                    activity.stolbec.removeViewAt(activity.settingsStart)
                }
                // New buttons are inserted from settingsStart in list order, so they take the
                // slots the removed buttons held and whatever follows them shifts down.
                var idx = activity.settingsStart
                for (plata in activity.spisok) {
                    // An entry "A1|main" yields code A1 and role main, while "B2" has no second
                    // part and gets an empty role.
                    val dl = plata.split("|")
                    val code = dl.getOrElse(0) { "?" }
                    val role = dl.getOrElse(1) { "" }
                    val v = RacyaActivity.makeBlueButton(
                        activity, "$code\n$role",
                        PokazatSpisokItem(activity, code, role)
                    )
                    v.tag = "plata"
                    activity.stolbec.addView(v, idx++)
                }
                // The empty-list text lists what to check, and otherwise the count is shown.
                activity.podrobno.text = if (spisok.isEmpty())
                    "Плат не найдено. Проверь: плата включена; Bluetooth на телефоне включён; телефон с платой уже связаны в настройках Bluetooth (плата показывает код на своём экране)."
                else
                    "Найдено плат: ${spisok.size}. Нажми на свою."
            }
            1 -> {
                val bridge = owner as LanBridge
                val код = payload as String
                // Exceptions from evaluateJavascript are swallowed, so a failing script never
                // propagates out of run().
                try { bridge.web.evaluateJavascript(код, null) } catch (_: Exception) {}
            }
            2 -> {
                LanTransport.syncWith(owner as InetAddress, (payload as LanTransport.Узел).port)
            }
            3 -> {
                val view = owner as WebView
                view.loadUrl((payload as MainActivity).startUrl)
            }
            4 -> {
                val activity = owner as MainActivity
                activity.permissionLauncher.launch((payload as List<String>).toTypedArray())
            }
            5 -> {
                val bridge = owner as MeshBridge
                val код = payload as String
                try { bridge.web.evaluateJavascript(код, null) } catch (_: Exception) {}
            }
            6 -> {
                RaciyaBridge.runScript(owner as RaciyaBridge, payload as String)
            }
            else -> {
                owner as ZalivkaUsb
                payload as String
                try {
                    ZalivkaUsb.probeDevices()
                    throw NullPointerException()
                } catch (e: Exception) {
                    val vid = JSONObject()
                        .put("tekst", e.message ?: e.toString())
                        .put("sobytie", "beda").toString()
                    vid.replace("\\", "\\\\").replace("'", "\\'")
                    throw NullPointerException()
                }
            }
        }
    }
}
