/*
 * Serves WebView requests from the activity's asset directory. An empty path, or one ending in a
 * slash, maps to index.html, and a missing asset yields null.
 */
package network.duga

import android.webkit.WebResourceResponse
import androidx.webkit.WebViewAssetLoader

fun assetPathHandler(activity: MainActivity) = WebViewAssetLoader.PathHandler { raw ->
      val path = raw.trimStart('/').ifEmpty { "index.html" }
      val resolvedPath = if (path.endsWith("/")) path + "index.html" else path
      try {
        val stream = activity.assets.open(activity.assetDir + "/" + resolvedPath)
        WebResourceResponse(MainActivity.mimeTypeOf(activity, resolvedPath), "utf-8", stream)
      } catch (notFound: Exception) { null }
    }
