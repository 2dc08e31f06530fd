/*
 * Builds one scrolling column of views in code, wires its buttons and switch to MainViewModel, and
 * redraws every view from each CheckerUiState the view model emits. The view model comes from a
 * ViewModelStore the activity holds itself, so it lives exactly as long as this activity instance.
 * onCreate builds all views before the collector starts, because render writes to every lateinit
 * view. onDestroy stops collection before it clears the store.
 */
package ch.velnero.checker

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import ch.velnero.checker.core.model.CheckVerdict
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** The app's one screen: shows the state of [MainViewModel] and hands the controls to it. */
class MainActivity : Activity() {
    /**
     * Cleared in onDestroy, which clears the view model held in it.
     */
    private val viewModelStore = ViewModelStore()
    private val scope = MainScope()
    /**
     * Internal with a private setter, so tests (AppScreen.state) can read the view model's state
     * but not replace the view model.
     */
    internal lateinit var viewModel: MainViewModel
        private set
    private lateinit var status: TextView
    private lateinit var progress: ProgressBar
    private lateinit var message: TextView
    private lateinit var reload: Button
    private lateinit var slowForwarder: Switch
    private lateinit var details: TextView
    private lateinit var payloads: TextView
    private lateinit var results: TextView
    private lateinit var log: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(
            viewModelStore,
            ViewModelProvider.AndroidViewModelFactory(application)
        )[MainViewModel::class.java]

        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 32, 32, 32)
        }
        // Each helper adds its view to the column as it creates it, so screen order follows call
        // order. The tests read the text in that order, for example the title line directly
        // followed by the status line.
        fun text(size: Float = 14f) = TextView(this).apply { textSize = size }.also(column::addView)
        fun button(label: String, action: () -> Unit) =
            Button(this).apply { text = label; setOnClickListener { action() } }.also(column::addView)

        text(22f).text = "DNS-Sperrprüfung"
        status = text(16f)
        progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal)
            .apply { max = 1000 }.also(column::addView)
        message = text(16f)
        button("Test starten") { viewModel.startFullTest() }
        button("Stoppen") { viewModel.stop() }
        reload = button("Daten neu laden") { viewModel.loadRemoteData() }
        slowForwarder = Switch(this).apply {
            text = "Langsamen Forwarder-Modus erzwingen"
            setOnCheckedChangeListener { view, checked ->
                viewModel.setForceSlowForwarderMode(checked)
                // During a run the view model keeps its value; the switch shows that value again.
                view.isChecked = viewModel.state.value.forceSlowForwarderMode
            }
        }.also(column::addView)
        details = text()
        payloads = text()
        results = text()
        button("Log leeren") { viewModel.clearLog() }
        log = text(12f)
        setContentView(ScrollView(this).apply { addView(column) })

        // MainScope runs collection on the main thread, so render may touch views; the job ends
        // with scope.cancel in onDestroy.
        scope.launch { viewModel.state.collect(::render) }
    }

    override fun onDestroy() {
        // Stopping collection before clearing the store means no render runs once the view model
        // is cleared.
        scope.cancel()
        viewModelStore.clear()
        super.onDestroy()
    }

    private fun render(state: CheckerUiState) {
        status.text = "${phaseLabel(state.phase)} · ${state.payloadLabel} · ${state.totalDomains} Domains"
        // Scales progressValue to the bar's 0..1000 range; toInt truncates, so 0.4237 gives 423.
        progress.progress = (state.progressValue * 1000).toInt()
        message.text = state.errorMessage.orEmpty()
        message.visibility = if (state.errorMessage == null) View.GONE else View.VISIBLE
        // Reload shows only when the data failed to load and the phase is READY, so it stays
        // hidden during syncing and runs.
        reload.visibility = if (!state.dataLoaded && state.phase == Phase.READY) View.VISIBLE else View.GONE
        if (slowForwarder.isChecked != state.forceSlowForwarderMode) slowForwarder.isChecked = state.forceSlowForwarderMode

        val preflight = state.preflight
        // listOfNotNull drops the network, provider, upload and run-ID lines while those values
        // are null; the pass line and the count line always show.
        details.text = listOfNotNull(
            preflight?.let {
                "Verbindung: ${it.connectionType ?: "unbekannt"} · Land ${it.countryCode} · ASN ${it.asn ?: "unbekannt"}\n" +
                    "System-DNS: ${it.dnsServers.joinToString()}"
            },
            state.selectedProvider?.let { "Internetanbieter: ${it.name}" },
            "Durchgang ${state.currentPass} · Parallelität ${state.observedParallelism} · Sperrmuster ${state.patternCount}",
            "Geprüft ${state.processed} von ${state.totalDomains} · gesperrt ${state.blockedDomains} · " +
                "nicht gesperrt ${state.notBlockedDomains} · in Karenz ${state.graceExcludedDomains}",
            state.uploadStatus?.let { "Übertragung: $it" },
            state.runId?.let { "Run-ID: $it" },
        ).joinToString("\n")
        // Empty when nothing was sent; otherwise a header, then one payload name per line, as
        // FullRunTest expects.
        payloads.text = if (state.payloadNames.isEmpty()) "" else
            "Gesendete Payloads:\n" + state.payloadNames.joinToString("\n")
        // Only BLOCKED reads as gesperrt; every other verdict shows as nicht gesperrt, e.g.
        // spielbank-004.test: nicht gesperrt.
        results.text = state.visibleResults.joinToString("\n") {
            "${it.group.id}: ${if (it.verdict == CheckVerdict.BLOCKED) "gesperrt" else "nicht gesperrt"}"
        }
        log.text = state.logLines.joinToString("\n")
    }

    /**
     * An exhaustive when over Phase: a new Phase constant fails to compile until it gets a label
     * here.
     */
    private fun phaseLabel(phase: Phase): String = when (phase) {
        Phase.SYNCING -> "Prüfdaten werden geladen"
        Phase.READY -> "Bereit"
        Phase.PREFLIGHT -> "Vorprüfung"
        Phase.CALIBRATING -> "Kalibrierung"
        Phase.CHECKING -> "Messung"
        Phase.RETRYING -> "Wiederholung"
        Phase.UPLOADING -> "Übertragung"
        Phase.FINISHED -> "Abgeschlossen"
    }
}
