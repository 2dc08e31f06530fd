/*
 * Holds a latency baseline: median and p90 milliseconds plus the sample count.
 */
package ch.velnero.checker.core.model

data class DnsHealthBaseline(
    val medianMillis: Int,
    val p90Millis: Int,
    val sampleCount: Int
)
