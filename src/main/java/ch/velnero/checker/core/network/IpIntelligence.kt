package ch.velnero.checker.core.network

/** The public view of the connection, as ipwho.is reports it. */
data class IpIntelligence(
    val ip: String,
    val countryCode: String,
    val asn: String,
    val isp: String,
    val organization: String,
    val connectionType: String,
)
