package network.duga

import android.webkit.WebView

/**
 * Runs a script on the WebView; modes 0 and 1 discard the result, any other mode hands it to
 * DugaNameReceiver. Must run on the WebView's thread, so callers post it.
 */
class WebViewScriptTask(val webView: WebView, val script: String, val mode: Int) : Runnable {
  // спрашивает у страницы duga_id вошедшего пользователя
  constructor(webView: WebView) : this(webView, "(function(){try{if(typeof S!=='undefined'&&S&&S.me&&S.me.duga_id)return S.me.duga_id;}catch(e){}" +
    "try{var a=JSON.parse(localStorage.getItem('duga.accounts')||'[]');if(a&&a.length&&a[0]&&a[0].duga_id)return a[0].duga_id;}catch(e){}" +
    "return '';})()", 2)

  override fun run() {
    when (mode) {
      // Exceptions from evaluateJavascript are swallowed so a failing script never kills the
      // posting thread.
      0 -> try { webView.evaluateJavascript(script, null) } catch (e: Exception) {}
      1 -> try { webView.evaluateJavascript(script, null) } catch (e: Exception) {}
      else -> try { webView.evaluateJavascript(script, DugaNameReceiver()) } catch (e: Exception) {}
    }
  }
}
