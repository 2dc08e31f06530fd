/*
 * Learns DNS answer patterns that many distinct domains share within one record family, and uses
 * them to judge whether a domain looks blocked. observe splits each answer into (kind, evidence)
 * candidates and counts distinct normalized domains per family|kind|evidence key. A key becomes a
 * detected pattern once its count reaches the threshold. The companion functions test answers
 * against detected patterns and combine per-family results into a verdict.
 */
package ch.velnero.checker.core.measurement

import ch.velnero.checker.core.model.CheckVerdict
import ch.velnero.checker.core.model.DetectedDnsPattern
import ch.velnero.checker.core.model.DnsAnswer
import ch.velnero.checker.core.model.DnsBlockingPatternKind
import ch.velnero.checker.core.model.DnsRecordFamily
import ch.velnero.checker.core.model.DnsResultType
import ch.velnero.checker.core.policy.DomainGrouping
import java.time.Instant

/**
 * threshold is the number of distinct domains a key needs before it counts as detected.
 */
class DnsPatternDetector(private val threshold: Int = 250) {
    /**
     * Sets of normalized domains per key, so repeat observations of the same domain do not raise
     * the count.
     */
    private val domainsByKey = linkedMapOf<String, LinkedHashSet<String>>()
    /**
     * Once a key is detected it stays detected; later observations only update its occurrence
     * count.
     */
    private val detectedByKey = linkedMapOf<String, DetectedDnsPattern>()

    /**
     * Returns only the patterns that crossed the threshold during this call; growth of already
     * detected patterns is applied silently.
     */
    fun observe(domain: String, family: DnsRecordFamily, answer: DnsAnswer, at: Instant = Instant.now()): List<DetectedDnsPattern> {
        val candidates = buildList {
            when (answer.resultType) {
                DnsResultType.IP -> answer.addresses.forEach { add(DnsBlockingPatternKind.IP to it) }
                DnsResultType.NXDOMAIN -> add(DnsBlockingPatternKind.NXDOMAIN to "NXDOMAIN")
                // An empty NOERROR answer that still carries a CNAME chain is not treated as
                // NODATA; its CNAMEs become evidence below instead.
                DnsResultType.NOERROR_EMPTY -> if (answer.cnames.isEmpty()) add(DnsBlockingPatternKind.NODATA to "NODATA")
                DnsResultType.REFUSED -> add(DnsBlockingPatternKind.REFUSED to "REFUSED")
                else -> Unit
            }
            // CNAME candidates are added for every result type, lowercased.
            answer.cnames.forEach { add(DnsBlockingPatternKind.CNAME to it.lowercase()) }
        }

        val newlyDetected = mutableListOf<DetectedDnsPattern>()
        candidates.forEach { (kind, evidence) ->
            val key = key(family, kind, evidence)
            val domains = domainsByKey.getOrPut(key) { linkedSetOf() }
            domains.add(DomainGrouping.normalize(domain))
            val occurrences = domains.size
            val current = detectedByKey[key]
            when {
                // With threshold 250, the 250th distinct domain creates the pattern with
                // occurrences 250 and the given timestamp.
                current == null && occurrences >= threshold -> {
                    val pattern = DetectedDnsPattern(family, kind, evidence, occurrences, at)
                    detectedByKey[key] = pattern
                    newlyDetected += pattern
                }
                current != null && current.occurrences != occurrences -> detectedByKey[key] = current.copy(occurrences = occurrences)
            }
        }
        return newlyDetected
    }

    /**
     * Ordered by family enum order, then by most occurrences, then by evidence alphabetically.
     */
    fun getDetectedPatterns(): List<DetectedDnsPattern> = detectedByKey.values
        .sortedWith(compareBy<DetectedDnsPattern> { it.family.ordinal }.thenByDescending { it.occurrences }.thenBy { it.evidence })

    /**
     * Evidence is lowercased so that case variants share one key.
     */
    private fun key(family: DnsRecordFamily, kind: DnsBlockingPatternKind, evidence: String): String =
        "${family.name}|${kind.name}|${evidence.lowercase()}"

    companion object {
        fun matches(
            answer: DnsAnswer,
            family: DnsRecordFamily,
            patterns: List<DetectedDnsPattern>,
        ): Boolean = patterns.any { pattern ->
            pattern.family == family && when (pattern.kind) {
                // IP evidence must equal an address string exactly.
                DnsBlockingPatternKind.IP -> pattern.evidence in answer.addresses
                DnsBlockingPatternKind.CNAME -> answer.cnames.any { it.equals(pattern.evidence, ignoreCase = true) }
                DnsBlockingPatternKind.NXDOMAIN -> answer.resultType == DnsResultType.NXDOMAIN
                DnsBlockingPatternKind.NODATA -> answer.resultType == DnsResultType.NOERROR_EMPTY && answer.cnames.isEmpty()
                DnsBlockingPatternKind.REFUSED -> answer.resultType == DnsResultType.REFUSED
            }
        }

        fun verdict(a: DnsAnswer, aaaa: DnsAnswer, patterns: List<DetectedDnsPattern>): CheckVerdict {
            val aBlocked = matches(a, DnsRecordFamily.A, patterns)
            // An AAAA timeout counts as blocked for the AAAA side.
            val aaaaBlocked = matches(aaaa, DnsRecordFamily.AAAA, patterns) || aaaa.resultType == DnsResultType.TIMEOUT
            return if (aBlocked && aaaaBlocked) CheckVerdict.BLOCKED else CheckVerdict.NOT_BLOCKED
        }

        fun verdict(
            answers: Map<DnsRecordFamily, DnsAnswer>,
            families: Set<DnsRecordFamily>,
            patterns: List<DetectedDnsPattern>,
        ): CheckVerdict {
            // If A matches and AAAA timed out, BLOCKED is returned regardless of any other
            // requested families.
            val aaaaTimeoutSuppressed = DnsRecordFamily.A in families &&
                DnsRecordFamily.AAAA in families &&
                answers[DnsRecordFamily.A]?.let { matches(it, DnsRecordFamily.A, patterns) } == true &&
                answers[DnsRecordFamily.AAAA]?.resultType == DnsResultType.TIMEOUT
            if (aaaaTimeoutSuppressed) return CheckVerdict.BLOCKED
            // Guards the empty set, since all() on an empty set would yield BLOCKED.
            if (families.isEmpty()) return CheckVerdict.NOT_BLOCKED
            // A family with no answer counts as not blocked.
            val allBlocked = families.all { family ->
                answers[family]?.let { matches(it, family, patterns) } == true
            }
            return if (allBlocked) CheckVerdict.BLOCKED else CheckVerdict.NOT_BLOCKED
        }

    }
}
