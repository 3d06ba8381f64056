package network.duga

class PeerKeyFilter(private val key: String, private val port: Int) : (LanTransport.Узел) -> Boolean {
    override fun invoke(it: LanTransport.Узел): Boolean {
        val k = key.trim()
        // The key is trimmed, but the address must match exactly. A port of zero or less matches
        // any port.
        return it.address == k && (port <= 0 || it.port == port)
    }
}
