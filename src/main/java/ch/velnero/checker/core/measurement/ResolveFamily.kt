package ch.velnero.checker.core.measurement

import ch.velnero.checker.core.model.DnsAnswer
import ch.velnero.checker.core.model.DnsRecordFamily

/**
 * Resolves one [family] for [domain] and returns it paired with the answer.
 */
internal suspend fun CheckEngineV2.resolveFamily(
    family: DnsRecordFamily,
    domain: String,
    timeout: Long,
    selectedResolver: String?,
): Pair<DnsRecordFamily, DnsAnswer> {
    val answer = resolver.resolve(domain, family, timeout, selectedResolver)
    // Returning the family alongside the answer lets concurrent callers attribute each answer
    // regardless of completion order.
    return family to answer
}
