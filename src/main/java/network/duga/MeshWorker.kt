/*
 * Runs two background jobs. Mode 0 raises the mesh: if a board mac is saved, it starts BLE and
 * waits up to 40 s. It then starts Chaquopy Python, stores the duga_mesh module in MeshCore and
 * calls "старт" on the filesDir/reticulum path. On success it reports through statusListener and
 * starts WorkerTask(5). The other mode is a main-thread watchdog that loops while
 * Storozh.watchdogActive. Both sleep in loops, so each needs its own thread.
 */
package network.duga

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.chaquo.python.Python
import com.chaquo.python.android.AndroidPlatform
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/** фоновые задачи: подъём дальней сети и сторож главного потока */
class MeshWorker(val context: Context, val mode: Int /*0=старт,1=сторож*/) : Runnable {
    override fun run() {
        when (mode) {
        0 -> { // подключить прослойку и поднять сеть
            try {
                val mac = context.getSharedPreferences("duga", Context.MODE_PRIVATE).getString("racya_mac", "") ?: ""
                                // если радио уже выбрано — подключаемся и ждём связи до 40 с
                if (mac.length > 0) {
                    RacyaBle.start(context.applicationContext, mac)
                    var z = 0
                    // Polls once per second, up to 40 times. z is the number of seconds waited and
                    // goes into the log.
                    while (!RacyaBle.podklyuchena() && z < 40) { Thread.sleep(1000); z += 1 }
                    Log.i("DugaMesh", if (RacyaBle.podklyuchena()) "прослойка готова за $z с, поднимаю ядро"
                                                      else "прослойка не встала за $z с — ядро поднимаю всё равно, Reticulum будет повторять попытки сам")
                }
                // The guard keeps Python from being started twice when mode 0 runs again in the
                // same process.
                if (!Python.isStarted()) Python.start(AndroidPlatform(context))
                val mod = Python.getInstance().getModule("duga_mesh")
                MeshCore.pythonModule = mod
                val path = context.filesDir.absolutePath + "/reticulum"
                                // The id is passed only if it is already known. Any exception here
                                // is ignored so that startup continues.
                                if (MeshCore.dugaId.length > 0) { try { mod.callAttr("установить_duga_id", MeshCore.dugaId) } catch (se: Exception) {} }
                MeshCore.running = mod.callAttr("старт", path).toBoolean()
                Log.i("DugaMesh", if (MeshCore.running) "дальняя сеть поднята" else "не поднялась")
                val st = if (MeshCore.running) "дальняя сеть поднята" else "не удалось поднять"
                MeshCore.statusListener?.invoke(st)
                // WorkerTask(5) is started only when "старт" returned true.
                if (MeshCore.running) Thread(WorkerTask(5)).start()
            } catch (e: Exception) {
                Log.w("DugaMesh", "старт не удался: " + e)
                val m = e.message ?: "ошибка"
                MeshCore.statusListener?.invoke("не удалось запустить: " + m)
            }
        }
        else -> { // сторож: постит в главный поток пустую задачу и ждёт 4 с; нет ответа — стек главного потока в файл zavisaniya.txt
            val mh = Handler(Looper.getMainLooper())
            val main = Looper.getMainLooper().thread
            while (Storozh.watchdogActive) {
                // A fresh flag each round keeps a late reply from an earlier round from counting.
                // The check assumes the posted task sets it to true.
                val otvet = AtomicBoolean(false)
                mh.post(dispatchTask(5, otvet))
                try { Thread.sleep(4000) } catch (ie: InterruptedException) { break }
                if (!otvet.get()) { // главный не ответил — пишем стек в файл
                    try {
                        val sb = StringBuilder()
                        // The 4 here only labels the message. It must be kept in step with the
                        // 4000 ms sleep above.
                        sb.append(SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())).append("  главный поток не отвечает больше ").append(4L).append(" с\n")
                        var found = 0
                        // stackTrace is read twice, and the main thread keeps running between
                        // reads, so the filtered list and the full stack can differ.
                        for (frame in main.stackTrace) {
                            val s = frame.toString()
                            // Frames from this package or from chaquo are marked with ">>" and
                            // counted.
                            if (s.contains("network.duga") || s.contains("chaquo")) { sb.append("  >> ").append(s).append("\n"); found++ }
                        }
                        if (found == 0) sb.append("  (в стеке нет нашего кода — ждёт систему)\n")
                        sb.append("--- полный стек ---\n")
                        for (frame in main.stackTrace) sb.append("  ").append(frame).append("\n")
                        // Overwrites the previous dump, capped at 4000 characters.
                        File(context.filesDir, "zavisaniya.txt").writeText(sb.toString().take(4000))
                    } catch (e3: Throwable) { }
                    // After a dump the watchdog pauses 15 s, so a long hang is not rewritten every
                    // round.
                    try { Thread.sleep(15000) } catch (ie: InterruptedException) { break } // не спамим
                }
                // A 1 s gap between rounds means a healthy cycle takes about 5 s.
                try { Thread.sleep(1000) } catch (ie: InterruptedException) { break }
            }
        }
        }
    }
}
