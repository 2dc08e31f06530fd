/*
 * Flags a connection as a likely private relay by its provider name or by a fixed ASN list.
 */
package ch.velnero.checker.core.network

internal object PrivateRelayPolicy {

    private val relayAsns = setOf(
        "AS714",
        "AS6185",
        "AS13335",
        "AS20940",
        "AS54113"
    )

    fun isLikelyRelay(asn: String?, isp: String?, organization: String?): Boolean {

        val identity = listOfNotNull(isp, organization)
            .joinToString(" ")
            .lowercase()

        // The ASN is uppercased and stripped of spaces, so "as 13335" matches; a null ASN never
        // matches.
        return identity.contains("private relay") || relayAsns.contains(asn?.uppercase()?.replace(" ", ""))
    }
}
