/*
 * Bundles blocklist entries, providers, list versions and an optional generation time into one
 * immutable value.
 */
package ch.velnero.checker.core.model

import java.time.Instant

data class AppDataset(
    val entries: List<BlocklistEntry>,
    val providers: List<ProviderInfo>,
    val lists: List<BlocklistVersion>,
    val generatedAt: Instant?,
)
