package network.duga

// Refused attempts of the forbidden experiments (LAN send, BLE sweep, Wi-Fi Direct connect), counted
// across threads.
object Opyt {
    /**
     * Volatile gives visibility only; increments from several threads can still lose updates.
     */
    @JvmField
    @Volatile
    var lanSendRefusals: Int = 0
    @JvmField
    @Volatile
    var bleSweepRefusals: Int = 0
    @JvmField
    @Volatile
    var wifiDirectConnectRefusals: Int = 0
}
