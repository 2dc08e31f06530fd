package ch.velnero.checker.core.model

/**
 * Group-level counterpart: one verdict covers every entry of the group.
 */
data class EngineDomainResult(
    val group: DomainGroup,
    /** A und AAAA getrennt erfasst. */
    val aAttempts: List<DnsAnswer>,
    val aaaaAttempts: List<DnsAnswer>,
    val verdict: CheckVerdict,
)
