package ch.velnero.checker.core.model

/**
 * What the backend tells of the system resolver that was seen: its status and, when it belongs to
 * a known provider, that provider's ID and ASN.
 */
data class SystemResolverIdentity(
    val status: String,
    val providerId: Long?,
    val asn: String?,
)
