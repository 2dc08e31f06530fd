/*
 * Describes one authority's list version and entry count; the source URL and publish time may be
 * null.
 */
package ch.velnero.checker.core.model

import java.time.Instant

data class BlocklistVersion(
    val authority: String,
    val version: String,
    val entryCount: Int,
    val sourceUrl: String? = null,
    val publishedAt: Instant? = null,
)
