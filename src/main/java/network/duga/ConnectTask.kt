/*
 * Applies the radio settings chosen on screen to the board with the given mac. The region, profile
 * and power are read by the activity's selected indices and passed to MeshCore.configureRadio.
 * Mode 0 then offers a restart or starts the mesh, and posts a mode 7 refresh. The other mode
 * first stores the mac, starts BLE and waits for the link. Because it sleeps, it must run off the
 * UI thread.
 */
package network.duga

import android.content.Context

/** применить настройки платы или подключиться к ней по mac */
class ConnectTask(val activity: RacyaActivity, val mac: String, val mode: Int /*0=применить, 1=подключить*/) : Runnable {
    override fun run() = when (mode) {
        0 -> { // сохранить выбор и записать настройки радио
            // regionIndex, modeIndex and powerIndex must be inside their lists, or an
            // IndexOutOfBoundsException is thrown.
            val region = activity.regions[activity.regionIndex].second
            val prof = activity.modes[activity.modeIndex]
            // The profile's second element is taken as sf and the third as bw. configureRadio
            // takes them in the order region, bw, sf, power.
            val sf = prof.second; val bw = prof.third; val power = activity.powers[activity.powerIndex]
            activity.saveSelection()
            MeshCore.configureRadio(activity.applicationContext, activity.reticulumPath(), mac, true, region, bw, sf, power)
            if (MeshCore.running) activity.runOnUiThread(ActivityTask(activity, 4)) else MeshCore.startMesh(activity.applicationContext, null)
            activity.runOnUiThread(ActivityTask(activity, 7))
        }
        else -> { // подключиться к плате по mac
            // Saved before connecting, so MeshWorker mode 0 finds the same "racya_mac" on its next
            // start.
            activity.getSharedPreferences("duga", Context.MODE_PRIVATE).edit().putString("racya_mac", mac).apply()
            val link = RacyaBle.start(activity.applicationContext, mac)
            var waiting = 0
            // Waits only if start returned true, for at most 30 × 500 ms = 15 s. Configuration
            // goes ahead even if the link is still not up.
            while (link && !RacyaBle.podklyuchena() && waiting < 30) { Thread.sleep(500); waiting += 1 }
            val region = activity.regions[activity.regionIndex].second
            val prof = activity.modes[activity.modeIndex]
            val sf = prof.second; val bw = prof.third; val power = activity.powers[activity.powerIndex]
            activity.saveSelection()
            MeshCore.configureRadio(activity.applicationContext, activity.reticulumPath(), mac, true, region, bw, sf, power)
            activity.runOnUiThread(ActivityTask(activity, 8))
        }
    }
}
