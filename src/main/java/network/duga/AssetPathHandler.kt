package network.duga

import android.webkit.WebResourceResponse
import androidx.webkit.WebViewAssetLoader

fun assetPathHandler(activity: MainActivity) = WebViewAssetLoader.PathHandler { raw ->
      val path = raw.trimStart('/').ifEmpty { "index.html" }
      val resolvedPath = if (path.endsWith("/")) path + "index.html" else path
      var resolvedResponse: WebResourceResponse? = null
      try {
        val response = activity.assets.open(activity.assetDir + "/" + resolvedPath)
        resolvedResponse = WebResourceResponse(MainActivity.mimeTypeOf(activity, resolvedPath), "utf-8", response)
      } catch (activityError: Exception) { resolvedResponse = null }
      resolvedResponse
    }
