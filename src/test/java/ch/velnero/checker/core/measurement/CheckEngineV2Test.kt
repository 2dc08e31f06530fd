/*
 * Runs CheckEngineV2 directly against a phone network with one DNS server. One test uses a silent
 * resolver that times out every query; the other uses a network check that turns false mid-run.
 * The measure helper fixes the baseline and families and ignores every callback except the answer
 * callback.
 */
package ch.velnero.checker.core.measurement

import android.net.ConnectivityManager
import ch.velnero.checker.core.model.BlocklistEntry
import ch.velnero.checker.core.model.CheckVerdict
import ch.velnero.checker.core.model.DnsAnswer
import ch.velnero.checker.core.model.DnsHealthBaseline
import ch.velnero.checker.core.model.DnsRecordFamily
import ch.velnero.checker.core.model.DnsResultType.TIMEOUT
import ch.velnero.checker.core.model.DomainGroup
import ch.velnero.checker.stubs.Dnsmasq
import ch.velnero.checker.stubs.PhoneNetwork
import ch.velnero.checker.stubs.StandIns
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CheckEngineV2Test {
    /**
     * Installs the network with the given server first, so the active network handed to the engine
     * uses that server.
     */
    private fun engine(dnsServer: String): CheckEngineV2 {
        val application = RuntimeEnvironment.getApplication()
        PhoneNetwork.install(application, listOf(dnsServer))
        return CheckEngineV2(application.getSystemService(ConnectivityManager::class.java).activeNetwork!!, listOf(dnsServer))
    }

    private fun groups(count: Int) = List(count) {
        // Names run spielbank-000.test, spielbank-001.test and so on, with one ESBK entry each.
        val domain = "spielbank-%03d.test".format(it)
        DomainGroup(domain, listOf(BlocklistEntry(authority = "ESBK", blockedOn = "2026-01-01", domain = domain)))
    }

    private suspend fun CheckEngineV2.measure(groups: List<DomainGroup>, networkUnchanged: () -> Boolean, onAnswer: (DnsAnswer) -> Unit = {}) =
        measure(groups, DnsHealthBaseline(20, 40, 5), EngineV5Config.FAMILIES, networkUnchanged, { _, _, _, _, _ -> }, {}) { _, _, _, answer -> onAnswer(answer) }

    @Test
    fun silentResolverGivesNoBaselineAndIsAskedAgainInEachPass() = runBlocking {
        // Nothing listens there, so every query times out.
        val engine = engine("127.0.0.54")
        // All five probes time out with no latency, so no baseline can be formed.
        val (baseline, probes) = engine.healthBaseline("spielbank-001.test")
        assertNull(baseline)
        assertEquals(List(5) { TIMEOUT to null }, probes.map { it.status to it.latencyMillis })

        val result = engine.measure(groups(1), { true })
        // One domain over three passes, with A and AAAA asked once each: two queries per pass.
        assertEquals(listOf(2, 2, 2), result.passQueries)
        val domain = result.domains.single()
        assertEquals(List(3) { TIMEOUT }, domain.aAttempts.map { it.resultType })
        // Each AAAA attempt lasted exactly its timeout, so the durations follow
        // CheckEngineV2.TIMEOUTS in order.
        assertEquals(CheckEngineV2.TIMEOUTS.map { it.toInt() }, domain.aaaaAttempts.map { it.durationMillis })
        // A domain whose queries only timed out counts as not blocked.
        assertEquals(CheckVerdict.NOT_BLOCKED, domain.verdict)
    }

    @Test
    fun changedNetworkEndsTheRunBeforeTheNextBatch() {
        StandIns.start()
        val engine = engine(Dnsmasq.ADDRESS)
        var checks = 0
        val answers = mutableListOf<DnsAnswer>()
        assertThrows(NetworkChangedException::class.java) {
            // ++checks makes the check true for calls 1 and 2 and false from call 3, so two
            // batches run and the third is refused.
            runBlocking { engine.measure(groups(40), { ++checks <= 2 }) { answers += it } }
        }
        // Two batches of four domains (the forwarder plan's parallelism), each asked for A and AAAA.
        assertEquals(16, answers.size)
        assertEquals(setOf(DnsRecordFamily.A, DnsRecordFamily.AAAA), answers.map { it.recordFamily }.toSet())
    }
}
