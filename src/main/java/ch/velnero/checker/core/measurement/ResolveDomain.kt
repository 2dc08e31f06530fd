package ch.velnero.checker.core.measurement

import ch.velnero.checker.core.model.DnsAnswer
import ch.velnero.checker.core.model.DnsRecordFamily

/**
 * Resolves the *pending* families for [domain] concurrently and returns the per-family
 * answer map for the current timeout tier.
 */
internal suspend fun CheckEngineV2.resolveDomain(
    pending: Map<String, Set<DnsRecordFamily>>,
    domain: String,
    resolverByDomain: MutableMap<String, String>,
    timeouts: List<Long>,
    passIndex: Int,
): Pair<String, Map<DnsRecordFamily, DnsAnswer>> {
    // A domain absent from pending yields an empty set, so nothing is resolved and the map comes
    // back empty.
    val requested = pending[domain].orEmpty()
    // Reuse the resolver already chosen for this domain; otherwise take the next one
    // and remember it. Without an available resolver the lookup goes on with none.
    val selectedResolver = resolverByDomain[domain]
        ?: resolver.nextResolver()?.also { resolverByDomain[domain] = it }
    // The domain is paired with its answers so results from several domains can be matched back.
    return domain to resolveRequested(
        requested = requested,
        domain = domain,
        timeouts = timeouts,
        passIndex = passIndex,
        selectedResolver = selectedResolver,
    )
}
