/*
 * Pairs one blocklist entry with its DNS attempts and the verdict drawn from them.
 */
package ch.velnero.checker.core.model

data class DomainCheckResult(
    val entry: BlocklistEntry,
    val attempts: List<DnsAttempt>,
    val verdict: CheckVerdict,
)
