/*
 * Checks the end of one full measurement over the default 600 domains. It covers counts and
 * verdicts on screen, a refused upload sent again by Start, the archived payload matched against
 * what the backend stored, and the diagnostics record with its per-query channel data. The
 * companion makes the run once, and every test reads it through the Ended snapshot of screen
 * texts, upload flags, archived files and run ID.
 */
package ch.velnero.checker

import ch.velnero.checker.AppScreen.Companion.blockFolder
import ch.velnero.checker.AppScreen.Companion.stored
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** One full run on the default data serves every test that reads its end. */
@RunWith(RobolectricTestRunner::class)
class FullRunTest {
    private class Ended(
        val pending: String,
        val uploading: List<Boolean>,
        val finished: String,
        val archived: Map<String, String>,
        val runId: String,
    )

    companion object {
        // The first upload is refused (the backend can't store runs); Start then sends it again.
        private val run: Ended by lazy {
            AppScreen().use { screen ->
                screen.awaitData()
                val uploading = mutableListOf<Boolean>()
                // Storing runs is blocked only inside this use, so the first upload fails with
                // HTTP 500 and the pending text is captured before the folder is freed.
                val pending = blockFolder("runs").use {
                    screen.press("Test starten")
                    // A full run over 600 domains gets up to five minutes.
                    screen.await(300_000) { "Übertragung noch ausstehend" in it }
                    uploading += screen.state.uploadInProgress
                    screen.text
                }
                screen.press("Test starten")
                screen.await { "Messung abgeschlossen" in it }
                uploading += screen.state.uploadInProgress
                // The run ID is taken from the Run-ID: line of the details text.
                val runId = Regex("Run-ID: (\\S+)").find(screen.text)!!.groupValues[1]
                // The record of the failed upload is still on its way.
                screen.await { stored("diagnostics").any { it.getString("runId") == runId } }
                // Every file in sent-payloads is read into a map of file name to text.
                val archived = File(RuntimeEnvironment.getApplication().filesDir, "sent-payloads").listFiles()!!
                    .associate { it.name to it.readText() }
                Ended(pending, uploading, screen.text, archived, runId)
            }
        }
    }

    @Test
    fun runEndsWithCountsAndVerdictsThatFollowFromTheData() {
        // 600 domains: every fifteenth open, every fortieth still in its grace period.
        assertTrue(run.finished, "Messung abgeschlossen: 545 gesperrt, 40 nicht gesperrt. 15 Domains in Karenz" in run.finished)
        assertTrue("spielbank-005.test: gesperrt" in run.finished)
        assertTrue("spielbank-004.test: nicht gesperrt" in run.finished)
        // Domains in grace get no result line at all.
        assertFalse("spielbank-007.test:" in run.finished)
    }

    @Test
    fun failedUploadIsKeptAndSentByStart() {
        assertTrue(run.pending, "Messung vollständig, Übertragung noch ausstehend: Server antwortete mit HTTP 500" in run.pending)
        assertTrue("Übertragung: Run vollständig und gültig gespeichert" in run.finished)
        // uploadInProgress is false both at the pending point and at the end.
        assertEquals(listOf(false, false), run.uploading)
    }

    @Test
    fun acceptedPayloadIsArchivedListedAndCarriesThePattern() {
        // Only one payload is archived; the refused first upload leaves no file there.
        val (name, text) = run.archived.entries.single()
        assertTrue(name.endsWith("-${run.runId}.json"))
        assertTrue("Gesendete Payloads:\n$name" in run.finished)
        val payload = JSONObject(text)
        // Both sides are parsed and printed again with toString, so the archived text and the
        // stored run must hold the same JSON.
        assertEquals(payload.toString(), stored("runs").single { it.getString("runId") == run.runId }.toString())
        assertEquals("203.0.113.0/24", payload.getString("publicIpMasked"))
        val measurement = payload.getJSONObject("measurement")
        assertEquals(600, measurement.getJSONArray("domains").length())
        assertEquals("198.51.100.53", measurement.getJSONObject("sinkhole").getJSONObject("a").getString("ip"))
        val patterns = measurement.getJSONArray("patterns")
        // Patterns appear in order A then AAAA, each of kind IP.
        assertEquals(listOf("A IP", "AAAA IP"), (0 until patterns.length()).map {
            patterns.getJSONObject(it).let { pattern -> "${pattern.getString("family")} ${pattern.getString("kind")}" }
        })
    }

    @Test
    fun diagnosticsOfTheRunReachTheBackend() {
        val runId = run.runId
        val record = stored("diagnostics").single { it.getString("runId") == runId }
        // The run's diagnostic says upload_failed even though the resend was stored.
        assertEquals("upload_failed", record.getString("status"))
        val events = record.getJSONArray("events")
        val queries = (0 until events.length()).map { events.getJSONObject(it) }
            .filter { it.getString("category") == "dns-query" }
            .map { it.getJSONObject("data").let { data -> listOf("channel", "channelGeneration", "channelQueryNumber").map(data::getString) } }
        // 1200 queries: two per domain for 600 domains.
        assertEquals(1200, queries.size)
        // A channel rotates after its 100th query; no query of that generation comes after it.
        assertTrue(queries.any { it[1] == "3" })
        // Within each channel and generation, dropWhile skips up to query 100; a 1 after that
        // point would mean the generation started its numbering again.
        queries.groupBy { it.take(2) }.forEach { (channel, numbers) ->
            assertFalse("$channel", "1" in numbers.map { it[2] }.dropWhile { it != "100" })
        }
    }
}
