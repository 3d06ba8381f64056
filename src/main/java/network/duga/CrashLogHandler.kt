/*
 * Wraps the previous uncaught-exception handler. It overwrites padeniya.txt in filesDir with a
 * timestamp, the thread name and the stack trace, then passes the exception on.
 */
package network.duga

import android.content.Context
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter

/** пишет стек падения в padeniya.txt и передаёт исключение прежнему обработчику */
class CrashLogHandler(val context: Context, val defaultHandler: Thread.UncaughtExceptionHandler?) : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(t: Thread?, e: Throwable?) { // перед падением пишем стек в файл
        try {
            val sw = StringWriter()
            e?.printStackTrace(PrintWriter(sw))
            val stamp = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.getDefault()).format(java.util.Date())
            // Output is capped at 4000 characters, so deep frames are cut. Each crash replaces the
            // previous file.
            File(context.filesDir, "padeniya.txt").writeText((stamp + "  поток " + t?.name + "\n" + sw.toString()).take(4000))
        } catch (ignored: Throwable) {}
        // Called outside the try, so a failed write still reaches the previous handler.
        defaultHandler?.uncaughtException(t, e)
    }
}
