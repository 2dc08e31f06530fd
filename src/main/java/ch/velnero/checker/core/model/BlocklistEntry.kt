/*
 * Holds one domain with its authority and blocked-on text, plus an optional source id.
 */
package ch.velnero.checker.core.model

import java.util.UUID

data class BlocklistEntry(
    val id: UUID = UUID.randomUUID(),
    val sourceId: Long? = null,
    val authority: String,
    val blockedOn: String,
    val domain: String,
)
