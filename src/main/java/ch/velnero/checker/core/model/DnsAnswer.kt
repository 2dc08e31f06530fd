/*
 * Holds the outcome of one DNS lookup: addresses, CNAME chain, duration, resolver, result type,
 * record family, and optional error text and channel counters.
 */
package ch.velnero.checker.core.model

data class DnsAnswer(
    val addresses: List<String>,
    val cnames: List<String> = emptyList(),
    val durationMillis: Int,
    val resolverAddress: String? = null,
    val resultType: DnsResultType,
    val rcode: Int? = null,
    val recordFamily: DnsRecordFamily,
    val errorDescription: String? = null,
    val channelId: String? = null,
    val channelGeneration: Int? = null,
    val channelQueryNumber: Int? = null
) {
    /**
     * Derived on each read from resultType only; IP and NOERROR_EMPTY both report NOERROR, and
     * NETWORK_ERROR and OTHER_RCODE report UNKNOWN, so rcode never affects this text.
     */
    val protocolStatus: String
        get() = when (resultType) {
            DnsResultType.IP,
            DnsResultType.NOERROR_EMPTY -> "NOERROR"

            DnsResultType.NXDOMAIN -> "NXDOMAIN"
            DnsResultType.SERVFAIL -> "SERVFAIL"
            DnsResultType.REFUSED -> "REFUSED"
            DnsResultType.TIMEOUT -> "TIMEOUT"
            DnsResultType.UNSUPPORTED -> "UNSUPPORTED"
            DnsResultType.NETWORK_ERROR,
            DnsResultType.OTHER_RCODE -> "UNKNOWN"
        }
}
