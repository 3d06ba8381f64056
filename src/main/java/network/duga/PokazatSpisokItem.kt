package network.duga

import android.view.View

/** Нажатие на найденную плату: показать, какая, и подключиться к ней в фоне. */
class PokazatSpisokItem(val activity: RacyaActivity, val code: String, val role: String) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.podrobno.text = "Подключаюсь к плате $code ${role}…"
        Thread(ConnectTask(activity, code, 1)).start()
    }
}
