/*
 * Fans a batch of domain lookups out to the engine as child coroutines of the calling scope, then
 * joins them back into one result list.
 */
package ch.velnero.checker.core.measurement

import ch.velnero.checker.core.model.DnsAnswer
import ch.velnero.checker.core.model.DnsRecordFamily
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

// Starts one measurement per domain concurrently and collects the answers in batch order.
internal suspend fun CoroutineScope.measureAnswers(batch: List<String>, pending: Map<String, Set<DnsRecordFamily>>, resolverByDomain: MutableMap<String, String>, engine: CheckEngineV2, timeouts: List<Long>, passIndex: Int): List<Pair<String, Map<DnsRecordFamily, DnsAnswer>>> {
    // Every lookup gets the same pending map, resolverByDomain map, timeouts and passIndex.
    val deferredAnswers = batch.map { domain ->
        async { engine.resolveDomain(pending, domain, resolverByDomain, timeouts, passIndex) }
    }
    // An empty batch yields an empty list.
    return deferredAnswers.map { it.await() }
}
