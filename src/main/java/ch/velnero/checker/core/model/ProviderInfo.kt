/*
 * Holds a provider's id, name, ASN and brand lists, plus resolver IPs (default empty) and optional
 * notes.
 */
package ch.velnero.checker.core.model

data class ProviderInfo(
    val id: Long,
    val name: String,
    val asns: List<String>,
    val brands: List<String>,
    /** Bekannte Resolver-IPs. */
    val dnsServers: List<String> = emptyList(),
    val notes: String? = null,
)
