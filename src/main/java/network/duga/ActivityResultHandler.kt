/*
 * Turns activity results into answers for the WebView: kind 1 grants or denies the pending
 * permission request from a permission map, and any other kind hands picked file URIs to the
 * pending chooser callback. Both branches clear their pending field, so each request is answered
 * once.
 */
package network.duga

import android.app.Activity
import android.net.Uri
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback

fun activityResultHandler(activity: MainActivity, kind: Int) = ActivityResultCallback<Any?> { value ->
      when (kind) {
        1 -> {
          @Suppress("UNCHECKED_CAST") val result = value as Map<String, Boolean>
          val request = activity.pendingPermission
          if (request != null) {
            // запрос WebView разрешается, только если выданы все разрешения
            if (result.values.all { it }) request.grant(request.resources) else request.deny()
            activity.pendingPermission = null
          }
        }
        else -> {
          val result = value as ActivityResult
          // ответ выбора файлов: отмена или пустой выбор передаются как null
          val callback = activity.filePathCallback ?: return@ActivityResultCallback
          activity.filePathCallback = null
          // clipData is checked first, so picking three files yields three URIs. An OK result with
          // neither clipData nor data gives an empty array, which is sent as null.
          val uris = if (result.resultCode == Activity.RESULT_OK) result.data?.let { data ->
            data.clipData?.let { clip -> Array(clip.itemCount) { clip.getItemAt(it).uri } }
              ?: data.data?.let { arrayOf(it) } ?: emptyArray<Uri>()
          } else null
          callback.onReceiveValue(uris?.takeIf { it.isNotEmpty() })
        }
      }
    }
