/*
 * Adapts batch parallelism to the health samples it receives. A degraded sample cuts parallelism
 * by about a quarter and resets the streak of healthy samples. Three healthy samples in a row
 * raise it by 2, up to the ceiling.
 */
package ch.velnero.checker.core.measurement

import ch.velnero.checker.core.model.DnsHealthBaseline
import ch.velnero.checker.core.model.DnsHealthSample
import ch.velnero.checker.core.model.DnsResultType

import kotlin.math.floor
import kotlin.math.max

class DnsHealthController(
    val baseline: DnsHealthBaseline,
    private val ceiling: Int,
    initial: Int = ceiling,
) {
    var currentParallelism: Int = initial.coerceIn(1, ceiling.coerceAtLeast(1))
        private set
    var lastStableParallelism: Int = currentParallelism
        private set
    private var healthyStreak = 0

    fun record(sample: DnsHealthSample): Int {
        // A sample is degraded when it has no latency, a failure status, or a latency above the
        // largest of the three limits; with median 40 and p90 50 the limit is max(100,120,100) =
        // 120 ms.
        val degraded = sample.latencyMillis == null || sample.status in setOf(
            DnsResultType.TIMEOUT, DnsResultType.SERVFAIL, DnsResultType.NETWORK_ERROR,
        ) || sample.latencyMillis > maxOf(
            baseline.p90Millis * 2,
            baseline.medianMillis * 3,
            baseline.p90Millis + 50,
        )
        if (degraded) {
            healthyStreak = 0
            // The cut stops at 4, or at the current value when that is lower: 20 becomes 15, 5
            // becomes 4, and 3 stays 3.
            currentParallelism = max(minOf(4, currentParallelism), floor(currentParallelism * 0.75).toInt())
        } else {
            healthyStreak++
            lastStableParallelism = currentParallelism
            if (healthyStreak >= 3 && currentParallelism < ceiling) {
                currentParallelism = minOf(ceiling, currentParallelism + 2)
                healthyStreak = 0
            }
        }
        return currentParallelism
    }
}
