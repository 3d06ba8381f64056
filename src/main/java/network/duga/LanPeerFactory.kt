/*
 * Ignores the host and returns a new LanTransport.Счёт built from the stored timestamp.
 */
package network.duga

internal class LanPeerFactory(private val timestamp: Long) : (String) -> LanTransport.Счёт {
    override fun invoke(host: String) = LanTransport.Счёт(timestamp)
}
