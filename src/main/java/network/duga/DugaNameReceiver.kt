package network.duga

import android.util.Log
import android.webkit.ValueCallback

/** принимает ответ JS со страницы */
class DugaNameReceiver : ValueCallback<String?> {
    override fun onReceiveValue(raw: String?) { // достаём из ответа JS имя (32 символа), если его ещё нет
        // JavaScript results come back as JSON, so a string arrives wrapped in quotes; they are
        // stripped before checking the length.
        var nm = (raw ?: "").trim().trim('"')
        // Only a 32-character value is accepted, and an id that is already set is never replaced.
        if (nm.length == 32 && MeshCore.dugaId.length == 0) {
            Log.i("DugaMesh", "имя взято со страницы: " + nm)
            MeshCore.setDugaId(nm)
        }
    }
}
