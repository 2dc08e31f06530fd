/*
 * Tests how DnsHealthController lowers and raises its parallelism from latency and status samples.
 * Also tests how AndroidSystemDnsResolver sorts resolver addresses into forwarders and direct
 * resolvers, and plans which ones to use.
 */
package ch.velnero.checker.core.measurement

import ch.velnero.checker.core.model.DnsHealthBaseline
import ch.velnero.checker.core.model.DnsHealthSample
import ch.velnero.checker.core.model.DnsResultType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ResolverRulesTest {
    // Degraded above max(2 × p90, 3 × median, p90 + 50) = 90 ms.
    private fun controller(ceiling: Int, initial: Int = ceiling) = DnsHealthController(DnsHealthBaseline(20, 40, 5), ceiling, initial)
    private fun sample(latency: Int?, status: DnsResultType = DnsResultType.IP) = DnsHealthSample(latency, status, "192.0.2.11", 1)

    @Test
    fun healthControllerBacksOffAndRecoversWithinItsCeiling() {
        val health = controller(20)
        // A latency of exactly 90 ms is not above the limit, so the parallelism stays at 20.
        assertEquals(20, health.record(sample(90)))
        // Each faulty sample cuts the parallelism to three quarters, rounded down: 20→15→11→8→6→4,
        // then it holds at 4. A missing latency and SERVFAIL both count as faults.
        assertEquals(15, health.record(sample(91)))
        assertEquals(11, health.record(sample(5, DnsResultType.SERVFAIL)))
        assertEquals(8, health.record(sample(null)))
        assertEquals(6, health.record(sample(null)))
        assertEquals(4, health.record(sample(null)))
        assertEquals(4, health.record(sample(null, DnsResultType.TIMEOUT)))
        // NXDOMAIN is an answer, not a fault: three healthy samples raise by two.
        assertEquals(4, health.record(sample(10, DnsResultType.NXDOMAIN)))
        assertEquals(4, health.record(sample(10)))
        // The third healthy sample in a row (NXDOMAIN, then two IP answers) raises the parallelism
        // from 4 to 6.
        assertEquals(6, health.record(sample(10)))

        // An initial value above the ceiling is clamped to 3, and the value never rises past the
        // ceiling.
        val small = controller(ceiling = 3, initial = 9)
        assertEquals(3, small.currentParallelism)
        assertEquals(3, small.record(sample(500)))
        repeat(3) { small.record(sample(10)) }
        assertEquals(3, small.currentParallelism)
    }

    @Test
    fun forwarderRangesAreRecognised() {
        // These are the private, loopback, link-local and 100.64/10 ranges, the unspecified
        // address, fd00 and zoned fe80 addresses, and unparsable input, all treated as forwarders.
        listOf("10.1.2.3", "127.0.0.53", "169.254.1.1", "172.16.0.1", "172.31.255.1", "192.168.1.1", "100.64.0.1",
            "100.127.0.1", "::", "::1", "fd00::53", "fe80::1%wlan0", "[not-an-address").forEach {
            assertTrue(it, AndroidSystemDnsResolver.isForwarder(it))
        }
        // These sit just outside the ranges, such as 172.32 past 172.16/12 and 100.128 past
        // 100.64/10, or are public documentation addresses and fec0.
        listOf("172.32.0.1", "100.128.0.1", "192.0.2.11", "2001:db8::53", "fec0::1").forEach {
            assertFalse(it, AndroidSystemDnsResolver.isForwarder(it))
        }
    }

    @Test
    fun planPrefersDirectResolversUnlessSlowModeIsForced() {
        val mixed = listOf("192.168.1.1", "192.0.2.11", "192.0.2.12", "192.0.2.11")
        val direct = AndroidSystemDnsResolver.plan(mixed)
        assertEquals(listOf("192.0.2.11", "192.0.2.12"), direct.selected)
        assertEquals(listOf("192.168.1.1"), direct.ignoredForwarders)
        assertEquals(AndroidSystemDnsResolver.DIRECT, direct.profile)
        assertEquals(50, direct.maximumParallelism)

        // Forcing slow mode keeps the same selection but switches to the FORWARDER profile, which
        // caps parallelism at 8.
        val forced = AndroidSystemDnsResolver.plan(mixed, forceSlowForwarder = true)
        assertEquals(direct.selected, forced.selected)
        assertEquals(AndroidSystemDnsResolver.FORWARDER, forced.profile)
        assertEquals(8, forced.maximumParallelism)

        // When only forwarders are present, all of them are used and none are listed as ignored.
        val forwarders = AndroidSystemDnsResolver.plan(listOf("192.168.1.1", "fd00::53"))
        assertEquals(listOf("192.168.1.1", "fd00::53"), forwarders.selected)
        assertEquals(emptyList<String>(), forwarders.ignoredForwarders)
        assertEquals(AndroidSystemDnsResolver.FORWARDER, forwarders.profile)
    }
}
