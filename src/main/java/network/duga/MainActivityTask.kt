/*
 * Runs an activity step by mode: 1 reads the stored credential from the page, 0 warns if bridges
 * never started, 2 installs a pending APK that still exists, 3 starts bridges with backoff, and
 * any other mode loads the start URL.
 */
package network.duga

import android.util.Log
import android.widget.Toast
import org.json.JSONObject

fun mainActivityTask(activity: MainActivity, mode: Int) = object : Runnable {
  override fun run() {
    when (mode) {
      1 -> {
        // читает сохранённое страницей удостоверение устройства
        try {
          // JSONObject.quote makes the key a valid JS string literal; storage errors return an
          // empty string.
          activity.webView?.evaluateJavascript("(function(){try{return localStorage.getItem(" + JSONObject.quote("duga.devcred") + ")||''}catch(e){return ''}})()", devCredentialCallback(activity))
        } catch (e: Exception) {}
      }
      0 -> {
        if (!activity.bridgesStarted) {
          Log.w("Duga", "обёртка пропуска не отчиталась — мосты закрыты")
          Toast.makeText(activity, "Мосты приложения не подключились. Локальная сеть, рация и обновление сейчас недоступны — перезапустите приложение.", Toast.LENGTH_LONG).show()
        }
      }
      2 -> {
        val apk = activity.pendingApk
        if (apk != null && apk.exists()) activity.installApk(apk)
      }
      3 -> {
        activity.startBridgesWithBackoff(1000, 5000, 20000)
      }
      else -> {
        MainActivity.navigateTo(activity, activity.startUrl)
      }
    }
  }
}
