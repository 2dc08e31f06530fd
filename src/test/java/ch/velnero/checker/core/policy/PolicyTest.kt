/*
 * Tests the pure policy helpers: when a blocklist entry leaves its grace period, how client
 * addresses are masked to a network prefix, how ASNs are normalised and matched to providers, how
 * a private relay is recognised, and how entries are grouped by domain.
 */
package ch.velnero.checker.core.policy

import ch.velnero.checker.core.model.BlocklistEntry
import ch.velnero.checker.core.model.CheckVerdict
import ch.velnero.checker.core.model.DomainGroup
import ch.velnero.checker.core.model.EngineDomainResult
import ch.velnero.checker.core.model.ProviderInfo
import ch.velnero.checker.core.network.PrivateRelayPolicy
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PolicyTest {
    /**
     * blockedOn is given as an ISO date by default.
     */
    private fun entry(domain: String, blockedOn: String = "2026-12-01") = BlocklistEntry(authority = "ESBK", blockedOn = blockedOn, domain = domain)

    @Test
    fun gracePeriodEndsAtSwissMidnightOfTheSixthDay() {
        val listed = entry("casino.test")
        // 23:00 UTC on 6 December is midnight at the start of 7 December in Swiss winter time
        // (UTC+1), and one second earlier the entry is still in grace.
        assertFalse(GracePeriodPolicy.isStatisticallyEligible(listed, Instant.parse("2026-12-06T22:59:59Z")))
        assertTrue(GracePeriodPolicy.isStatisticallyEligible(listed, Instant.parse("2026-12-06T23:00:00Z")))
        // A date written as dd.MM.yyyy is never eligible, even a month later.
        assertFalse(GracePeriodPolicy.isStatisticallyEligible(entry("casino.test", "01.12.2026"), Instant.parse("2027-01-01T00:00:00Z")))

        val old = entry("casino.test", "2026-11-01")
        val mixed = EngineDomainResult(DomainGroup("casino.test", listOf(listed, old)), emptyList(), emptyList(), CheckVerdict.BLOCKED)
        val recent = EngineDomainResult(DomainGroup("new.test", listOf(entry("new.test", "2026-12-05"))), emptyList(), emptyList(), CheckVerdict.BLOCKED)
        // At noon on 6 December the mixed group keeps only its old entry, while the recent group,
        // which is wholly in grace, is dropped.
        val visible = GracePeriodPolicy.visibleResults(listOf(mixed, recent), Instant.parse("2026-12-06T12:00:00Z"))
        assertEquals(listOf(DomainGroup("casino.test", listOf(old))), visible.map { it.group })
    }

    @Test
    fun maskingKeepsOnlyTheNetworkPart() {
        // IPv4 is cut to /24, and IPv6 to /48 with zero-padded groups.
        assertEquals("203.0.113.0/24", IpAddressMasking.mask("203.0.113.77"))
        assertEquals("2001:0db8:85a3::/48", IpAddressMasking.mask("2001:db8:85a3:7::1"))
        // A string that is not a full address becomes "masked".
        assertEquals("masked", IpAddressMasking.mask("1.2.3"))
    }

    @Test
    fun providerIsMatchedByNormalisedAsn() {
        // Spaces are removed and the prefix is uppercased, while a bare number or "AS" without
        // digits gives null.
        assertEquals("AS13030", ProviderMatcher.normalizeAsn(" as 13 030 "))
        assertNull(ProviderMatcher.normalizeAsn("13030"))
        assertNull(ProviderMatcher.normalizeAsn("AS"))
        val init7 = ProviderInfo(4, "Init7", listOf("AS13030"), listOf("Init7"))
        val swisscom = ProviderInfo(1, "Swisscom", listOf("as3303", "AS 6893"), listOf("Swisscom"))
        // The providers' own ASNs are normalised too, so "AS 6893" matches.
        assertEquals(swisscom, ProviderMatcher.match("AS6893", listOf(init7, swisscom)))
        assertEquals(init7, ProviderMatcher.match("as13030", listOf(init7, swisscom)))
        assertNull(ProviderMatcher.match("AS33030", listOf(init7, swisscom)))
        assertNull(ProviderMatcher.match(null, listOf(init7, swisscom)))
    }

    @Test
    fun privateRelayIsKnownByAsnOrName() {
        // A relay is recognised either by the ASN 13335 or by the relay name, and with all three
        // values null the result is false.
        assertTrue(PrivateRelayPolicy.isLikelyRelay("as 13335", "Cloudflare", null))
        assertTrue(PrivateRelayPolicy.isLikelyRelay("AS3303", null, "iCloud Private Relay"))
        assertFalse(PrivateRelayPolicy.isLikelyRelay("AS3303", "Swisscom (Schweiz) AG", "Swisscom"))
        assertFalse(PrivateRelayPolicy.isLikelyRelay(null, null, null))
    }

    @Test
    fun entriesOfOneDomainFormOneGroup() {
        // Domains are trimmed and lowercased before grouping, so the two casino entries form one
        // group, and the groups come out as b.test, then casino.test.
        val groups = DomainGrouping.group(listOf(entry("b.test"), entry(" Casino.TEST "), entry("casino.test")))
        assertEquals(listOf("b.test", "casino.test"), groups.map { it.id })
        assertEquals(2, groups[1].entries.size)
    }
}
