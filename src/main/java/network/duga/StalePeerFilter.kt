package network.duga

// Сосед считается пропавшим, если молчит дольше 22 с.
internal class StalePeerFilter(private val now: Long) : (MutableMap.MutableEntry<String, LanTransport.Сосед>) -> Boolean {
    /**
     * The comparison is strictly greater. With now = 30000 and lastSeen = 8000 the gap is exactly
     * 22000, so that peer is kept.
     */
    override fun invoke(e: MutableMap.MutableEntry<String, LanTransport.Сосед>) = now - e.value.lastSeen > 22000L
}
