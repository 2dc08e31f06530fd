/*
 * Robolectric tests that drive the whole app through AppScreen. They cover loading data with
 * retries and a manual reload, refusing unsuitable networks and data, stopping a run, a network
 * change mid-run, keeping the slow-forwarder switch, and sending a diagnostic left on disk. Each
 * test changes the backend's files or the installed phone network, and undoes file changes through
 * use or finally so later tests see the default data.
 */
package ch.velnero.checker

import android.os.SystemClock
import ch.velnero.checker.AppScreen.Companion.blockFolder
import ch.velnero.checker.AppScreen.Companion.dataFile
import ch.velnero.checker.AppScreen.Companion.editData
import ch.velnero.checker.AppScreen.Companion.stored
import ch.velnero.checker.stubs.PhoneNetwork
import ch.velnero.checker.stubs.StandIns
import java.io.File
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CheckerAppTest {
    private val application get() = RuntimeEnvironment.getApplication()

    private fun AppScreen.startMeasuring() {
        awaitData()
        press("Test starten")
        // Waits until processed is at least 1: the regex needs a non-zero first digit, so Geprüft
        // 12 matches and Geprüft 0 does not.
        await { Regex("Geprüft [1-9]") in it }
    }

    @Test
    fun dataLoadsAndReloadIsOfferedAfterFourFailedTries() {
        AppScreen().use { screen ->
            screen.await { "Bereit · Netlify Blobs · 612 Listeneinträge · 600 eindeutige URLs · 600 Domains" in it }
        }
        val dataset = dataFile("dataset.json")
        val hidden = File(dataset.path + ".hidden")
        // Without dataset.json the backend answers 503, so every load try fails.
        dataset.renameTo(hidden)
        try {
            AppScreen().use { screen ->
                val started = SystemClock.uptimeMillis()
                // Four failed tries with waits of 1.5, 3 and 6 s between them take at least 10,500
                // ms of uptime before this text appears.
                screen.await { "Nicht verfügbar" in it }
                // Waits of 1.5 s, 3 s and 6 s lie between the four tries.
                assertTrue(SystemClock.uptimeMillis() - started >= 10_500)
                // The message is AppApiClient's IOException text with the backend's error field
                // appended.
                assertTrue(screen.text, "Prüfdaten konnten nicht geladen werden: Server antwortete mit HTTP 503: Prüfdaten sind nicht verfügbar" in screen.text)
                hidden.renameTo(dataset)
                // Reload shows only while data is missing in phase READY, so pressing it also
                // checks that state.
                screen.press("Daten neu laden")
                screen.await { "600 eindeutige URLs" in it }
            }
        } finally {
            // Puts the dataset back if the test failed before its own rename.
            if (hidden.exists()) hidden.renameTo(dataset)
        }
    }

    @Test
    fun unsuitableNetworksAndDataAreRefused() {
        AppScreen().use { screen ->
            screen.awaitData()
            // Presses Start and waits for the refusal text; each editData block restores
            // connection.json before the next case.
            fun refused(message: String) {
                screen.press("Test starten")
                screen.await { message in it }
            }
            editData("connection.json") { put("countryCode", "DE") }.use { refused("nur über einen Internetanschluss in der Schweiz") }
            editData("connection.json") { put("asn", 64496) }.use { refused("Internetanbieter konnte nicht eindeutig erkannt werden") }
            editData("connection.json") { put("resolver", "192.0.2.99") }.use { refused("DNS-Dienst gehört nicht zum erkannten Internetanbieter") }
            // Each install replaces the phone network the app sees for the presses that follow.
            PhoneNetwork.install(application, vpn = true)
            refused("Es wurde ein Proxy, VPN oder Private Relay erkannt")
            PhoneNetwork.install(application, dnsServers = emptyList())
            refused("Es wurden keine System-DNS-Server gefunden.")

            // Log lines survive the refusals until Log leeren clears them.
            assertTrue("Engine v5 gestartet" in screen.text)
            screen.press("Log leeren")
            screen.await { "Engine v5 gestartet" !in it }
        }
        editData("dataset.json") {
            val entries = getJSONArray("entries")
            // Keeps entries whose domain sorts before spielbank-499 as a string.
            // spielbank-498.test stays and spielbank-499.test goes, because a shorter prefix sorts
            // first, which leaves too few unique domains.
            put("entries", JSONArray((0 until entries.length()).map(entries::getJSONObject).filter { it.getString("domain") < "spielbank-499" }))
        }.use {
            AppScreen().use { screen ->
                screen.awaitData()
                screen.press("Test starten")
                screen.await { "benötigt mindestens 500 eindeutige Domains" in it }
            }
        }
    }

    @Test
    fun stopEndsTheMeasurementWithoutResult() {
        AppScreen().use { screen ->
            screen.startMeasuring()
            screen.press("Stoppen")
            screen.await { "Messung gestoppt. Es wurde kein Resultat gespeichert." in it }
            // Records the count when stopped. After a further second of idling the count must be
            // unchanged, so no result arrived after Stoppen.
            val checked = Regex("Geprüft \\d+").find(screen.text)!!.value
            StandIns.idleUntil(1_000) { false }
            assertTrue(screen.text, checked in screen.text && "Messung abgebrochen" in screen.text)
            screen.await { stored("diagnostics").any { it.getString("status") == "user_stopped" } }
        }
    }

    @Test
    fun networkChangeDuringTheMeasurementEndsTheRun() {
        AppScreen().use { screen ->
            screen.startMeasuring()
            // A new link address changes the network's addresses, which the run treats as a
            // different network.
            PhoneNetwork.install(application, linkAddress = "192.168.1.24")
            screen.await { "Die Netzwerkverbindung hat sich während der Messung geändert." in it }
        }
    }

    @Test
    fun slowForwarderSwitchIsKeptAndIgnoredDuringARun() {
        AppScreen().use { screen ->
            screen.awaitData()
            screen.press("Langsamen Forwarder-Modus erzwingen")
            assertTrue(screen.slowForwarder)
        }
        // A new activity, and so a new view model, still shows the switch on, so the value
        // outlives the activity.
        AppScreen().use { screen ->
            assertTrue(screen.slowForwarder)
            screen.awaitData()
            screen.press("Test starten")
            // A press during the run is undone by the switch's listener, since the view model
            // keeps its value while running.
            screen.press("Langsamen Forwarder-Modus erzwingen")
            assertTrue(screen.slowForwarder)
            screen.press("Stoppen")
        }
        AppScreen().use { screen -> assertTrue(screen.slowForwarder) }
    }

    @Test
    fun diagnosticLeftOnDiskIsSentAtTheNextStart() {
        val pending = File(application.filesDir, "pending-diagnostics")
        // With diagnostics unstorable, the refusal's diagnostic can't be delivered and is kept as
        // one file in pending-diagnostics.
        blockFolder("diagnostics").use {
            AppScreen().use { screen ->
                screen.awaitData()
                editData("connection.json") { put("countryCode", "DE") }.use {
                    screen.press("Test starten")
                    screen.await { "nur über einen Internetanschluss in der Schweiz" in it }
                }
                screen.await { pending.listFiles().orEmpty().size == 1 }
            }
        }
        // The pending file is named after the run ID, which finds the record once it is sent.
        val runId = pending.listFiles()!!.single().nameWithoutExtension
        AppScreen().use { screen ->
            screen.await { pending.listFiles().orEmpty().isEmpty() }
        }
        val record = stored("diagnostics").single { it.getString("runId") == runId }
        assertEquals("technical_error", record.getString("status"))
    }
}
