package ch.velnero.checker.core.model

import java.time.Instant

/** Ein Moment, in dem die Parallelität angepasst wurde, samt Begründung. */
data class DnsParallelismEvent(
    val measuredAt: Instant = Instant.now(),
    val run: Int,
    val parallelism: Int,
    val reason: String,
)
