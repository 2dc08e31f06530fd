/*
 * Adapts the triples to Kotlin's lazy Grouping keyed by each answer's result type, so operations
 * such as eachCount can tally them per type.
 */
package ch.velnero.checker.core.measurement

import ch.velnero.checker.core.model.DnsAnswer
import ch.velnero.checker.core.model.DnsRecordFamily
import ch.velnero.checker.core.model.DnsResultType

/** Groups resolution triples by the result type of their answer. */
internal class ResultTypeGrouping(
    private val source: Iterable<Triple<String, DnsRecordFamily, DnsAnswer>>,
) : Grouping<Triple<String, DnsRecordFamily, DnsAnswer>, DnsResultType> {
    /**
     * Asks source for a new iterator on each call, so the grouping can be run again if source can
     * be iterated again.
     */
    override fun sourceIterator(): Iterator<Triple<String, DnsRecordFamily, DnsAnswer>> = source.iterator()

    override fun keyOf(element: Triple<String, DnsRecordFamily, DnsAnswer>): DnsResultType = element.third.resultType
}
