/*
 * Handles the device credential read back from the page: it unwraps the JSON string result, saves
 * it, and starts the notify service only when a token is already stored.
 */
package network.duga

import android.content.Context
import android.content.Intent
import android.webkit.ValueCallback
import androidx.core.content.ContextCompat
import org.json.JSONTokener

fun devCredentialCallback(activity: MainActivity) = ValueCallback<String?> { value ->
        // результат evaluateJavascript приходит JSON-строкой
        try {
          // A null or non-string result, such as JSON null, becomes empty and is skipped.
          val raw = JSONTokener(value ?: "").nextValue() as? String ?: ""
          if (raw.isNotEmpty() && Udostoverenie.saveCredential(activity, raw)) {
            val token = activity.getSharedPreferences("duga", Context.MODE_PRIVATE).getString("token", "")
            if (!token.isNullOrEmpty()) ContextCompat.startForegroundService(activity, Intent(activity, NotifyService::class.java).setAction("network.duga.UDOSTOVERENIE"))
          }
        } catch (e: Exception) {}
      }
