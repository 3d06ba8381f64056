package network.duga

// Counters shared between threads.
object Opyt {
    /**
     * Volatile gives visibility only; increments from several threads can still lose updates.
     */
    @JvmField
    @Volatile
    var sampleCount: Int = 0
    @JvmField
    @Volatile
    var sampleLimit: Int = 0
    @JvmField
    @Volatile
    var sampleTotal: Int = 0
}
