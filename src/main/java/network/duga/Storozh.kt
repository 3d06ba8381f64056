package network.duga

/** Сторож главного потока (MeshWorker, режим 1) работает, пока живёт главный экран. */
object Storozh {
    @JvmField
    @Volatile
    var watchdogActive: Boolean = false
}
