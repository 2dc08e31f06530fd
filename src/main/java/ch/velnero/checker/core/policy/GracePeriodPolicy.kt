/*
 * Hides blocklist entries until six days after their blocked-on date, judged by the calendar date
 * in Zurich, and drops results whose groups lose every entry.
 */
package ch.velnero.checker.core.policy

import ch.velnero.checker.core.model.BlocklistEntry
import ch.velnero.checker.core.model.EngineDomainResult
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

object GracePeriodPolicy {
    private val swissZone: ZoneId = ZoneId.of("Europe/Zurich")

    /**
     * Unparseable dates give null, which makes the entry ineligible; an entry blocked on the 1st
     * becomes eligible on the 7th.
     */
    fun eligibilityDate(blockedOn: String): LocalDate? =
        runCatching { LocalDate.parse(blockedOn).plusDays(6) }.getOrNull()

    fun isStatisticallyEligible(entry: BlocklistEntry, at: Instant = Instant.now()): Boolean {
        val eligibility = eligibilityDate(entry.blockedOn) ?: return false
        // The eligibility day itself counts, starting at local midnight in Zurich.
        return !at.atZone(swissZone).toLocalDate().isBefore(eligibility)
    }

    fun visibleResults(results: List<EngineDomainResult>, at: Instant): List<EngineDomainResult> =
        results.mapNotNull { result ->
            val visibleEntries = result.group.entries.filter { isStatisticallyEligible(it, at) }
            // Returns the result with only its eligible entries, or null when none remain.
            result.copy(group = result.group.copy(entries = visibleEntries)).takeIf {
                visibleEntries.isNotEmpty()
            }
        }
}
