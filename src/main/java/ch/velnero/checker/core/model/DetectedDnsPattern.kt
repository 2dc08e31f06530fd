/*
 * Records a DNS pattern's family and kind, the evidence text and how many times it occurred.
 */
package ch.velnero.checker.core.model

import java.time.Instant

data class DetectedDnsPattern(
    val family: DnsRecordFamily,
    val kind: DnsBlockingPatternKind,
    val evidence: String,
    val occurrences: Int,
    val reachedThresholdAt: Instant = Instant.now(),
)
