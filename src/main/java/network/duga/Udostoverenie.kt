package network.duga

import android.content.Context
import java.io.File

/** Удостоверение устройства, выданное страницей; лежит в личной памяти приложения. */
object Udostoverenie {
    private const val FILE = "udostoverenie"

    /** true, если записано новое значение. */
    @JvmStatic
    fun saveCredential(ctx: Context, raw: String): Boolean {
        if (raw == loadCredential(ctx)) return false
        File(ctx.filesDir, FILE).writeText(raw)
        return true
    }

    @JvmStatic
    fun loadCredential(ctx: Context): String = try { File(ctx.filesDir, FILE).readText() } catch (e: Exception) { "" }
}
