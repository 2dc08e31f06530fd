/*
 * Groups blocklist entries by their trimmed, lowercased domain, so "Foo.ch " and "foo.ch" share
 * one group, and returns the groups sorted by id.
 */
package ch.velnero.checker.core.policy

import ch.velnero.checker.core.model.BlocklistEntry
import ch.velnero.checker.core.model.DomainGroup

object DomainGrouping {
    fun normalize(value: String): String = value.trim().lowercase().trimEnd()

    fun group(entries: List<BlocklistEntry>): List<DomainGroup> =
        entries.groupBy { normalize(it.domain) }
            .map { (domain, groupedEntries) -> DomainGroup(domain, groupedEntries) }
            .sortedBy { it.id }
}
