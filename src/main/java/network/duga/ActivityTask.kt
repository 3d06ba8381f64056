/*
 * Runs the board screen's work, picked by mode, with modes handing off to each other. Mode 0 polls
 * radio and BLE state every 3 s while activity.running is true. Modes 2, 7 and the else branch
 * start a thread for mode 3, which reads the state once and posts a StatusUpdateTask to the UI
 * thread. Mode 6 forgets the board and then posts mode 2. Modes 1, 4 and else touch views, so they
 * need the UI thread.
 */
package network.duga

import android.content.Context

/** задачи экрана платы, выбираемые по mode */
class ActivityTask(val activity: RacyaActivity, val mode: Int) : Runnable {
    override fun run() {
        when (mode) {
        0 -> while (activity.running) {
            // Fallback text shown when readRadioState throws, so the screen still gets an update.
            var state = "vybrana=0;v_rabote=0"
            try { state = MeshCore.readRadioState(activity.applicationContext, activity.reticulumPath()) } catch (t: Throwable) {}
            val link = RacyaBle.podklyuchena()
            val st = RacyaBle.status()
            // The last argument 1 marks this update as coming from the poll loop, unlike mode 3,
            // which passes 0.
            activity.runOnUiThread(StatusUpdateTask(activity, state, link, st, 1))
            // An interrupt ends the loop at once, without waiting for activity.running to turn
            // false.
            try { Thread.sleep(3000) } catch (ie: InterruptedException) { break }
        }
        1 -> activity.addRestartButton()
        2 -> Thread(ActivityTask(activity, 3)).start() // обновить состояние в фоне
        3 -> { // прочитать состояние радио и связи и показать
            var state = "vybrana=0;v_rabote=0"
            try { state = MeshCore.readRadioState(activity.applicationContext, activity.reticulumPath()) } catch (t: Throwable) {}
            val link = RacyaBle.podklyuchena()
            val st = RacyaBle.status()
            activity.runOnUiThread(StatusUpdateTask(activity, state, link, st, 0))
        }
        4 -> activity.addRestartButton()
        5 -> { // поиск плат
            val found = RacyaBle.poisk(activity.applicationContext, 8)
            activity.runOnUiThread(NodeProbeTask(activity, 0, found))
        }
        6 -> { // забыть плату: остановить BLE, стереть mac и настройки радио
            RacyaBle.stop()
            activity.getSharedPreferences("duga", Context.MODE_PRIVATE).edit().remove("racya_mac").apply()
            MeshCore.configureRadio(activity.applicationContext, activity.reticulumPath(), "", false, 0, 0, 0, 0)
            // If the mesh is already up, only a restart button is offered; otherwise the mesh is
            // started with a null second argument.
            if (MeshCore.running) activity.runOnUiThread(ActivityTask(activity, 1)) else MeshCore.startMesh(activity.applicationContext, null)
            activity.runOnUiThread(ActivityTask(activity, 2))
        }
        7 -> Thread(ActivityTask(activity, 3)).start()
        else -> { // плата выбрана: обновить состояние и подсказать
            Thread(ActivityTask(activity, 3)).start()
            // ConnectTask posts mode 8 to the UI thread, which lands here, so setting the text
            // directly is allowed.
            activity.podrobno.text = "Плата запомнена. Теперь нажми «Применить» — это поднимет радио с выбранными настройками."
        }
        }
    }
}
