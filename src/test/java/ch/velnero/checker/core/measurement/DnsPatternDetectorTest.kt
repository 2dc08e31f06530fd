/*
 * Tests DnsPatternDetector, which counts how many distinct domains share the same answer in one
 * record family. Once the threshold is reached it reports a blocking pattern whose kind is IP,
 * CNAME or an empty answer. The static matches and verdict functions then decide from the detected
 * patterns whether a domain's answers count as blocked.
 */
package ch.velnero.checker.core.measurement

import ch.velnero.checker.core.model.CheckVerdict.BLOCKED
import ch.velnero.checker.core.model.CheckVerdict.NOT_BLOCKED
import ch.velnero.checker.core.model.DnsAnswer
import ch.velnero.checker.core.model.DnsBlockingPatternKind
import ch.velnero.checker.core.model.DnsRecordFamily
import ch.velnero.checker.core.model.DnsRecordFamily.A
import ch.velnero.checker.core.model.DnsRecordFamily.AAAA
import ch.velnero.checker.core.model.DnsResultType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DnsPatternDetectorTest {
    /**
     * The number 10 is passed through unchanged to every answer.
     */
    private fun answer(family: DnsRecordFamily, type: DnsResultType, vararg addresses: String, cnames: List<String> = emptyList()) =
        DnsAnswer(addresses.toList(), cnames, 10, resultType = type, recordFamily = family)

    private val stopA = answer(A, DnsResultType.IP, "198.51.100.53")
    private val stopAaaa = answer(AAAA, DnsResultType.IP, "2001:db8::53")
    private val timeout = answer(AAAA, DnsResultType.TIMEOUT)

    @Test
    fun patternStandsOnceThresholdDistinctDomainsShowIt() {
        val detector = DnsPatternDetector(threshold = 3)
        // Repeating the same domain counts it only once.
        repeat(3) { assertTrue(detector.observe("one.test", A, stopA).isEmpty()) }
        // The name is trimmed and lowercased, so " ONE.test" is still one.test.
        assertTrue(detector.observe(" ONE.test", A, stopA).isEmpty())
        assertTrue(detector.observe("two.test", A, stopA).isEmpty())
        // The third distinct domain reaches threshold 3, and only this call returns the new
        // pattern.
        val detected = detector.observe("three.test", A, stopA).single()
        assertEquals(DnsBlockingPatternKind.IP to "198.51.100.53", detected.kind to detected.evidence)
        // A pattern that already stands is not reported again, but its count keeps rising.
        assertTrue(detector.observe("four.test", A, stopA).isEmpty())
        // The same address under AAAA is another pattern, still below the threshold.
        assertTrue(detector.observe("five.test", AAAA, answer(AAAA, DnsResultType.IP, "198.51.100.53")).isEmpty())
        // Four A domains (one, two, three and four) give 4 occurrences, and five.test under AAAA
        // adds nothing to them.
        assertEquals(A to 4, detector.getDetectedPatterns().single().let { it.family to it.occurrences })
    }

    @Test
    fun emptyAnswerWithCnamesCountsAsCnameNotNodata() {
        val detector = DnsPatternDetector(threshold = 1)
        val viaCname = answer(AAAA, DnsResultType.NOERROR_EMPTY, cnames = listOf("Stop.Provider.test"))
        // An empty answer with a CNAME yields a CNAME pattern whose evidence is lowercased.
        val detected = detector.observe("one.test", AAAA, viaCname).single()
        assertEquals(DnsBlockingPatternKind.CNAME to "stop.provider.test", detected.kind to detected.evidence)
        // An empty answer without CNAMEs forms a pattern of its own kind.
        val nodata = detector.observe("two.test", AAAA, answer(AAAA, DnsResultType.NOERROR_EMPTY)).single()
        // Matching needs the same kind, so the CNAME answer does not match the no-data pattern.
        assertFalse(DnsPatternDetector.matches(viaCname, AAAA, listOf(nodata)))
        assertTrue(DnsPatternDetector.matches(viaCname, AAAA, listOf(detected)))
    }

    @Test
    fun verdictsNeedEveryRequestedFamilyBlockedButForgiveAnAaaaTimeout() {
        val detector = DnsPatternDetector(threshold = 1)
        detector.observe("one.test", A, stopA)
        detector.observe("one.test", AAAA, stopAaaa)
        val patterns = detector.getDetectedPatterns()
        val open = answer(A, DnsResultType.IP, "203.0.113.9")

        // The pair form needs both A and AAAA to match a pattern, except that an AAAA timeout is
        // forgiven.
        assertEquals(BLOCKED, DnsPatternDetector.verdict(stopA, stopAaaa, patterns))
        assertEquals(BLOCKED, DnsPatternDetector.verdict(stopA, timeout, patterns))
        assertEquals(NOT_BLOCKED, DnsPatternDetector.verdict(open, stopAaaa, patterns))
        // An empty AAAA answer is not forgiven the way a timeout is.
        assertEquals(NOT_BLOCKED, DnsPatternDetector.verdict(stopA, answer(AAAA, DnsResultType.NOERROR_EMPTY), patterns))

        val both = setOf(A, AAAA)
        assertEquals(BLOCKED, DnsPatternDetector.verdict(mapOf(A to stopA, AAAA to timeout), both, patterns))
        // A requested family that is missing from the map makes the verdict NOT_BLOCKED.
        assertEquals(NOT_BLOCKED, DnsPatternDetector.verdict(mapOf(A to stopA), both, patterns))
        assertEquals(BLOCKED, DnsPatternDetector.verdict(mapOf(A to stopA), setOf(A), patterns))
        // A timeout alone blocks nothing, and an empty request set is never blocked.
        assertEquals(NOT_BLOCKED, DnsPatternDetector.verdict(mapOf(AAAA to timeout), setOf(AAAA), patterns))
        assertEquals(NOT_BLOCKED, DnsPatternDetector.verdict(mapOf(A to stopA), emptySet(), patterns))
    }
}
