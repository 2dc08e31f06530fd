/*
 * Starts every family lookup before awaiting any, so the lookups overlap; if one throws,
 * coroutineScope cancels the others and rethrows.
 */
package ch.velnero.checker.core.measurement

import ch.velnero.checker.core.model.DnsAnswer
import ch.velnero.checker.core.model.DnsRecordFamily
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Resolves the pending families of one domain concurrently and collects the per-family
 * answers.
 */
internal suspend fun CheckEngineV2.resolveRequested(
    requested: Set<DnsRecordFamily>,
    domain: String,
    timeouts: List<Long>,
    passIndex: Int,
    selectedResolver: String?,
): Map<DnsRecordFamily, DnsAnswer> = coroutineScope {
    // Awaiting in launch order makes the entries follow the iteration order of requested.
    val answers = LinkedHashMap<DnsRecordFamily, DnsAnswer>()
    requested
        .map { family ->
            async {
                // passIndex must be a valid index into timeouts; all families share that one
                // timeout and resolver.
                resolveFamily(family, domain, timeouts[passIndex], selectedResolver)
            }
        }
        .forEach { deferred ->
            val (family, answer) = deferred.await()
            answers[family] = answer
        }
    // Empty when requested is empty.
    answers
}
