/*
 * Bundles one measurement's outcome: per-group results, detected patterns, per-pass query counts,
 * final parallelism, health samples, parallelism changes and sinkhole profile.
 */
package ch.velnero.checker.core.model

data class EngineMeasurementResult(
    val domains: List<EngineDomainResult>,
    val patterns: List<DetectedDnsPattern>,
    /** Anzahl Abfragen pro Pass. */
    val passQueries: List<Int>,
    val finalParallelism: Int,
    val healthSamples: List<DnsHealthSample>,
    val parallelismEvents: List<DnsParallelismEvent>,
    val sinkhole: SinkholeProfile,
)
