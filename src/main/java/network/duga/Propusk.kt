package network.duga

import android.util.Log

// Bridge calls are accepted only when they present the issued pass.
object Propusk {
    @JvmField
    @Volatile
    var skipToken: String = ""

    @JvmStatic
    fun matchesSkipToken(token: String?): Boolean {
        // Until a pass is issued, every call is refused, including one presenting an empty token.
        if (skipToken.isEmpty()) {
            Log.w("Duga", "мост: вызов до выдачи пропуска отклонён")
            return false
        }
        // Also rejects a null token.
        val ok = token != null && token == skipToken
        if (!ok) Log.w("Duga", "мост: вызов без пропуска отклонён")
        return ok
    }
}
