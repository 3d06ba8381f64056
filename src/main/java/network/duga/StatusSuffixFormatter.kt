/*
 * Labels a peer with the first six characters of its peerId plus a tag chosen by state (-1, 1 or
 * any other value).
 */
package network.duga

internal object StatusSuffixFormatter : (LanTransport.Сосед) -> String {
    override fun invoke(it: LanTransport.Сосед): String {
        val tag = when (it.state) {
            -1 -> "+подделка"
            1 -> "+подтверждён"
            else -> "+непроверен"
        }
        return it.peerId.take(6) + tag
    }
}
