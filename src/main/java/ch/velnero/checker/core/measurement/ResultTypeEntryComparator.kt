/*
 * Orders result-type entries alphabetically by the enum constant's name, ignoring the counts.
 */
package ch.velnero.checker.core.measurement

import ch.velnero.checker.core.model.DnsResultType

internal class ResultTypeEntryComparator : Comparator<Map.Entry<DnsResultType, Int>> {
    /**
     * Counts never break ties; only identical keys compare as 0.
     */
    override fun compare(
        a: Map.Entry<DnsResultType, Int>,
        b: Map.Entry<DnsResultType, Int>,
    ): Int = compareValues(a.key.name, b.key.name)
}
