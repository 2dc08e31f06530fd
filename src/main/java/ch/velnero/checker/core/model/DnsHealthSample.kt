/*
 * Records one health sample with nullable latency, status, resolver and parallelism; measuredAt
 * defaults to construction time.
 */
package ch.velnero.checker.core.model

import java.time.Instant

data class DnsHealthSample(
    val latencyMillis: Int?,
    val status: DnsResultType,
    val resolverAddress: String?,
    val parallelism: Int,
    val measuredAt: Instant = Instant.now()
)
