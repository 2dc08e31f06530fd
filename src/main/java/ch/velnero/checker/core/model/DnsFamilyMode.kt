/*
 * Each mode pairs a German display label with the record families it covers; BOTH holds A and
 * AAAA.
 */
package ch.velnero.checker.core.model

enum class DnsFamilyMode(val displayName: String, val families: Set<DnsRecordFamily>) {
    IPV4("Nur IPv4", setOf(DnsRecordFamily.A)),
    IPV6("Nur IPv6", setOf(DnsRecordFamily.AAAA)),
    BOTH("IPv4 und IPv6", setOf(DnsRecordFamily.A, DnsRecordFamily.AAAA))
}
