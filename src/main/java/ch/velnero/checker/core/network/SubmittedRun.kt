package ch.velnero.checker.core.network

import java.util.UUID

/**
 * A run as it left the device, together with the payload that was sent for it.
 */
data class SubmittedRun(
    val runId: UUID,
    val payload: String,
)
