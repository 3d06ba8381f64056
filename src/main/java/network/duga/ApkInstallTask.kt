/*
 * Builds a retry step that calls watchApkDownload again with the attempt count raised by one.
 */
package network.duga

import android.app.DownloadManager
import java.io.File

fun apkInstallTask(activity: MainActivity, downloadManager: DownloadManager, id: Long, file: File, attempt: Int) = object : Runnable {
    override fun run() { activity.watchApkDownload(downloadManager, id, file, attempt + 1) }
  }
