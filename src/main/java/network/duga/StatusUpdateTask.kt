package network.duga

/** показывает состояние на экране */
class StatusUpdateTask(val activity: RacyaActivity, val text: String, val connected: Boolean, val status: String, val mode: Int /*0=разовое обновление, 1=из цикла опроса*/) : Runnable {
    override fun run() = when (mode) {
        // Both modes show the state the same way; mode only records where the update came from.
        0 -> activity.showState(text, status, connected)
        else -> activity.showState(text, status, connected)
    }
}
