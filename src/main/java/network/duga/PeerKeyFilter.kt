package network.duga

class PeerKeyFilter(private val key: String, private val kind: Int) : (LanTransport.Узел) -> Boolean {
    override fun invoke(it: LanTransport.Узел): Boolean {
        val k = key.trim()
        // The key is trimmed, but the address must match exactly. A kind of zero or less matches
        // any port.
        return it.address == k && (kind <= 0 || it.port == kind)
    }
}
