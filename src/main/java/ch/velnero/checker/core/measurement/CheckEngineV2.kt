/*
 * Measures DNS answers for a list of domains through the system resolver and gives each domain a
 * blocking verdict. A short series of A probes yields a latency baseline. `measure` needs a
 * non-null baseline, such as the one `healthBaseline` returns, and passes it to a health
 * controller that sets how many domains go into each batch. `measure` then works through up to
 * three passes with growing timeouts. Each answer is stored, fed to the pattern detector and the
 * health controller, and reported through the callbacks. Verdicts and per-family sinkhole profiles
 * are built only after the last pass, from the latest answer of each family and the detected
 * patterns.
 */
package ch.velnero.checker.core.measurement

import android.net.Network
import ch.velnero.checker.core.model.CheckVerdict
import ch.velnero.checker.core.model.DetectedDnsPattern
import ch.velnero.checker.core.model.DnsAnswer
import ch.velnero.checker.core.model.DnsBlockingPatternKind
import ch.velnero.checker.core.model.DnsHealthBaseline
import ch.velnero.checker.core.model.DnsHealthSample
import ch.velnero.checker.core.model.DnsParallelismEvent
import ch.velnero.checker.core.model.DnsRecordFamily
import ch.velnero.checker.core.model.DnsResultType
import ch.velnero.checker.core.model.DomainGroup
import ch.velnero.checker.core.model.EngineDomainResult
import ch.velnero.checker.core.model.EngineMeasurementResult
import ch.velnero.checker.core.model.SinkholeProfile
import kotlinx.coroutines.coroutineScope

/**
 * Only these four result types are asked again in a later pass; any other result is final after
 * the pass that produced it.
 */
fun DnsResultType.retriesInEngineV2(): Boolean =
    this in setOf(DnsResultType.TIMEOUT, DnsResultType.SERVFAIL, DnsResultType.NETWORK_ERROR, DnsResultType.OTHER_RCODE)

/**
 * Measures every domain for the requested families through the system resolvers, in up to three
 * passes with growing timeouts: a later pass asks again only the answers that [retriesInEngineV2].
 * Runs in the caller's coroutine context, so the callbacks come on the caller's thread.
 */
class CheckEngineV2(
    network: Network,
    dnsServers: List<String>,
    forceSlowForwarderMode: Boolean = false,
) {
    internal val resolver = AndroidSystemDnsResolver(network, dnsServers, forceSlowForwarderMode)
    // Its maximumParallelism becomes the parallelism ceiling of the health controller in
    // `measure`.
    val resolverPlan: AndroidSystemDnsResolver.Plan = resolver.plan

    /**
     * Asks [target] for A [HEALTH_PROBES] times in a row. The baseline is null when fewer than
     * [HEALTHY_PROBES_REQUIRED] probes got a usable answer.
     */
    suspend fun healthBaseline(target: String): Pair<DnsHealthBaseline?, List<DnsHealthSample>> {
        // Probes run one after another with the first-pass timeout, and each sample records
        // parallelism 1.
        val samples = List(HEALTH_PROBES) { sample(resolver.resolve(target, DnsRecordFamily.A, TIMEOUTS[0]), 1) }
        // Degraded probes are dropped, and so are samples without latency, which `sample` produces
        // for TIMEOUT and NETWORK_ERROR.
        val latencies = samples.filterNot { it.status in DEGRADED }.mapNotNull { it.latencyMillis }.sorted()
        if (latencies.size < HEALTHY_PROBES_REQUIRED) return null to samples
        // Median is index size/2 and p90 is index ((size-1)*9)/10; for [20,30,40,50,90] that gives
        // median 40 (index 2) and p90 50 (index 3).
        return DnsHealthBaseline(latencies[latencies.size / 2], latencies[((latencies.size - 1) * 9) / 10], latencies.size) to samples
    }

    // Throws NetworkChangedException when `networkUnchanged` reports false before any batch, and
    // also stops if the scope is no longer active.
    suspend fun measure(
        groups: List<DomainGroup>,
        baseline: DnsHealthBaseline,
        families: Set<DnsRecordFamily>,
        networkUnchanged: () -> Boolean,
        progress: (processed: Int, pass: Int, parallelism: Int, patterns: Int, fraction: Float) -> Unit,
        log: (String) -> Unit,
        onAnswer: (domain: String, family: DnsRecordFamily, pass: Int, answer: DnsAnswer) -> Unit,
    ): EngineMeasurementResult = coroutineScope {
        val detector = DnsPatternDetector(EngineV5Config.CALIBRATION_DOMAINS)
        val health = DnsHealthController(baseline, resolverPlan.maximumParallelism)
        val domains = groups.map { it.id }
        // Holds the families each domain still needs asked; it starts with every requested family
        // and shrinks as answers come in.
        var pending: Map<String, Set<DnsRecordFamily>> = domains.associateWith { families }
        val resolverByDomain = mutableMapOf<String, String>()
        // Keeps every answer of every pass in arrival order, so the last element of a list is the
        // latest answer for that family.
        val attempts = domains.associateWith { mutableMapOf<DnsRecordFamily, MutableList<DnsAnswer>>() }
        val passQueries = mutableListOf<Int>()
        val healthSamples = mutableListOf<DnsHealthSample>()
        val parallelismEvents = mutableListOf<DnsParallelismEvent>()

        for (passIndex in TIMEOUTS.indices) {
            val pass = passIndex + 1
            val todo = domains.filter { pending[it].orEmpty().isNotEmpty() }
            // The query count of a pass is fixed before the pass starts, as the sum of the pending
            // family counts.
            passQueries += todo.sumOf { pending.getValue(it).size }
            val passAnswers = mutableListOf<Triple<String, DnsRecordFamily, DnsAnswer>>()
            var done = 0
            while (done < todo.size) {
                ensureScopeActive()
                if (!networkUnchanged()) throw NetworkChangedException()
                // Parallelism is read again for every batch, so a change made by `health.record`
                // takes effect from the next batch; with 10 domains and parallelism 4 the first
                // batch is domains 0 to 3.
                val batch = todo.subList(done, minOf(todo.size, done + health.currentParallelism))
                for ((domain, answers) in measureAnswers(batch, pending, resolverByDomain, this@CheckEngineV2, TIMEOUTS, passIndex)) {
                    answers.forEach { (family, answer) ->
                        attempts.getValue(domain).getOrPut(family) { mutableListOf() } += answer
                        passAnswers += Triple(domain, family, answer)
                        onAnswer(domain, family, pass, answer)
                        detector.observe(domain, family, answer).forEach {
                            log("Sperrmuster erkannt: ${it.family} ${it.kind} ${it.evidence} auf ${it.occurrences} Domains")
                        }
                        val before = health.currentParallelism
                        // The sample carries the parallelism that was in effect before this answer
                        // was recorded.
                        val sample = sample(answer, before).also { healthSamples += it }
                        val after = health.record(sample)
                        if (after != before) {
                            val reason = if (after < before) "DNS-Antworten verschlechtert" else "DNS-Antworten stabil"
                            parallelismEvents += DnsParallelismEvent(run = pass, parallelism = after, reason = reason)
                            log("Parallelität $before → $after: $reason")
                        }
                    }
                    // This replaces the domain's whole pending set, so only the families returned
                    // here with a retriable result are asked in the next pass.
                    pending += domain to answers.filterValues { it.resultType.retriesInEngineV2() }.keys
                }
                done += batch.size
                // Pass 1 reports how many domains are done and the fraction done. Later passes
                // always report all domains and a fraction of 1.
                progress(
                    if (pass == 1) done else domains.size,
                    pass,
                    health.currentParallelism,
                    detector.getDetectedPatterns().size,
                    if (pass == 1) done.toFloat() / todo.size else 1f,
                )
            }
            // Counts this pass's answers per result type, in the order set by the comparator.
            val counts = ResultTypeGrouping(passAnswers).eachCount().entries
                .sortedWith(ResultTypeEntryComparator())
                .joinToString { "${it.key.name} ${it.value}" }
            // The last entry of passQueries is the count of the pass that just finished.
            log("Pass $pass: ${passQueries.last()} Abfragen${if (counts.isEmpty()) "" else " · $counts"}")
        }

        val patterns = detector.getDetectedPatterns()
        val results = groups.map { group ->
            val familyAttempts = attempts.getValue(group.id)
            // Only families that received at least one answer have a list here, so last() never
            // runs on an empty list.
            val latest = familyAttempts.mapValues { it.value.last() }
            EngineDomainResult(
                group,
                familyAttempts[DnsRecordFamily.A].orEmpty(),
                familyAttempts[DnsRecordFamily.AAAA].orEmpty(),
                DnsPatternDetector.verdict(latest, families, patterns),
            )
        }
        EngineMeasurementResult(
            domains = results,
            patterns = patterns,
            passQueries = passQueries,
            finalParallelism = health.currentParallelism,
            healthSamples = healthSamples,
            parallelismEvents = parallelismEvents,
            sinkhole = SinkholeProfile(
                familyProfile(DnsRecordFamily.A, results, patterns),
                familyProfile(DnsRecordFamily.AAAA, results, patterns),
            ),
        )
    }

    /** The strongest pattern of [family], with the median latency of the blocked answers it matched. */
    private fun familyProfile(
        family: DnsRecordFamily,
        results: List<EngineDomainResult>,
        patterns: List<DetectedDnsPattern>,
    ): FamilyProfile? {
        // The first pattern of the family in the detector's list is used; with none, the family
        // has no profile.
        val pattern = patterns.firstOrNull { it.family == family } ?: return null
        // Takes the latest answer of this family from BLOCKED domains, keeps only answers that
        // match the pattern, and takes their sorted durations; the median index is size/2, so
        // [10,20,30,40] gives 30, and an empty list gives null.
        val latencies = results.filter { it.verdict == CheckVerdict.BLOCKED }
            .mapNotNull { (if (family == DnsRecordFamily.A) it.aAttempts else it.aaaaAttempts).lastOrNull() }
            .filter { DnsPatternDetector.matches(it, family, listOf(pattern)) }
            .map { it.durationMillis }
            .sorted()
        return FamilyProfile(
            ip = pattern.evidence.takeIf { pattern.kind == DnsBlockingPatternKind.IP },
            status = pattern.kind.name,
            latency = latencies.getOrNull(latencies.size / 2),
            occurrences = pattern.occurrences,
        )
    }

    private fun sample(answer: DnsAnswer, parallelism: Int) = DnsHealthSample(
        latencyMillis = answer.durationMillis.takeUnless { answer.resultType in NO_ANSWER },
        status = answer.resultType,
        resolverAddress = answer.resolverAddress,
        parallelism = parallelism,
    )

    companion object {
        /** Timeout of each pass, indexed by pass. */
        val TIMEOUTS = listOf(1_500L, 3_000L, 5_000L)
        private const val HEALTH_PROBES = 5
        // At least 4 of the 5 probes must be usable before a baseline is returned.
        private const val HEALTHY_PROBES_REQUIRED = 4
        private val NO_ANSWER = setOf(DnsResultType.TIMEOUT, DnsResultType.NETWORK_ERROR)
        private val DEGRADED = setOf(DnsResultType.TIMEOUT, DnsResultType.SERVFAIL, DnsResultType.NETWORK_ERROR)
    }
}
