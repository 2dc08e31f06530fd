/*
 * Runs one DNS blocking check from start to finish and publishes everything the screen shows
 * through one state flow. On creation it fetches the check dataset with retries and resends
 * diagnostic records left on disk. startFullTest then runs the preflight gates, provider and
 * resolver matching, a health baseline, the engine measurement and a final resolver check, and
 * passes the result to uploadRun. Every state change copies the current CheckerUiState, so only
 * the fields named in that copy change. A diagnostic run is open from the start of a measurement
 * until finishDiagnostic, which buffers events, writes them to a file and deletes the file only
 * after the server accepted it.
 */
package ch.velnero.checker

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import ch.velnero.checker.core.measurement.CheckEngineV2
import ch.velnero.checker.core.measurement.EngineV5Config
import ch.velnero.checker.core.measurement.NetworkChangedException
import ch.velnero.checker.core.model.AppDataset
import ch.velnero.checker.core.model.CheckVerdict
import ch.velnero.checker.core.model.DnsFamilyMode
import ch.velnero.checker.core.model.ProviderInfo
import ch.velnero.checker.core.network.AppApiClient
import ch.velnero.checker.core.network.PreflightService
import ch.velnero.checker.core.network.ResolverDetectionService
import ch.velnero.checker.core.network.ResultUpload
import ch.velnero.checker.core.policy.DomainGrouping
import ch.velnero.checker.core.policy.GracePeriodPolicy
import ch.velnero.checker.core.policy.IpAddressMasking
import ch.velnero.checker.core.policy.ProviderMatcher
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.time.Instant
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.UUID

/**
 * Keeps its state across configuration changes. Every coroutine runs in viewModelScope, so it is
 * cancelled when the model is cleared.
 */
class MainViewModel(
    application: Application
) : AndroidViewModel(application) {
    /**
     * One client serves the dataset, result and diagnostic requests, and resolver detection shares
     * it.
     */
    private val api = AppApiClient(BuildConfig.API_BASE_URL)
    private val preflightService = PreflightService(application)
    private val resolverDetection = ResolverDetectionService(api)
    /**
     * Private preferences hold the slow-forwarder flag and the persistent client id, so both
     * survive app restarts.
     */
    private val preferences = application.getSharedPreferences("checker-settings", Context.MODE_PRIVATE)
    /**
     * The initial state already lists archived payload files and the stored slow-forwarder flag,
     * so the screen shows them before any network call finishes.
     */
    private val mutableState = MutableStateFlow(
        CheckerUiState(
            payloadNames = archivedPayloadNames(),
            forceSlowForwarderMode = preferences.getBoolean("force-slow-forwarder", false)
        )
    )

    val state: StateFlow<CheckerUiState> = mutableState.asStateFlow()

    /**
     * The one running measurement or upload job. startFullTest cancels it before launching a new
     * one, and retryUpload refuses to start while it is active.
     */
    private var measurement: Job? = null
    /**
     * Last dataset fetched successfully; while it is null, startFullTest returns without doing
     * anything.
     */
    private var dataset: AppDataset? = null
    /**
     * A result that was built but not yet accepted by the server. While it is set, startFullTest
     * only resends it instead of measuring again.
     */
    private var pendingUpload: ResultUpload? = null
    /**
     * Non-null only while a diagnostic run is open. recordDiagnostic ignores events otherwise, and
     * finishDiagnostic sets it back to null.
     */
    private var diagnosticRunId: UUID? = null
    private var diagnosticStartedAt: Instant? = null
    /**
     * Events buffered for the open diagnostic run; finishDiagnostic copies the list and then
     * clears it.
     */
    private val diagnosticEvents = mutableListOf<AppApiClient.DiagnosticEvent>()

    /**
     * The dataset fetch and the resend of diagnostic files saved by earlier sessions start at once
     * as independent coroutines.
     */
    init {
        loadRemoteData()
        viewModelScope.launch { flushPendingDiagnostics() }
    }

    /**
     * Tries the fetch up to four times. After failed attempts 0, 1 and 2 it waits 1500, 3000 and
     * 6000 ms (1_500 shifted left by the attempt), and no wait follows the fourth failure. A
     * complete failure therefore takes about 10.5 s plus request time.
     */
    fun loadRemoteData() {
        viewModelScope.launch {
            // Resetting dataLoaded and the error first lets the screen show a fresh sync, also
            // when this is a reload after an earlier failure.
            mutableState.value = mutableState.value.copy(
                phase = Phase.SYNCING,
                dataLoaded = false,
                errorMessage = null
            )

            var lastError: Throwable? = null
            repeat(4) { attempt ->
                try {
                    val loaded = api.fetchData()
                    dataset = loaded
                    // Counts unique domains after grouping, which can be fewer than the raw entry
                    // count shown in the label.
                    val domainCount = DomainGrouping.group(loaded.entries).size
                    mutableState.value = mutableState.value.copy(
                        phase = Phase.READY,
                        dataLoaded = true,
                        payloadLabel = "Netlify Blobs · ${loaded.entries.size} Listeneinträge · ${domainCount} eindeutige URLs",
                        totalDomains = domainCount
                    )
                    // Returning from launch leaves the retry loop and skips the failure state
                    // below.
                    return@launch
                } catch (error: Throwable) {
                    lastError = error
                    // Wartezeit verdoppelt sich mit jedem weiteren Versuch.
                    if (attempt < 3) delay(1_500L shl attempt)
                }
            }

            // Reached only after all four attempts failed. dataLoaded stays false, while the
            // dataset field keeps whatever an earlier successful load stored.
            mutableState.value = mutableState.value.copy(
                phase = Phase.READY,
                errorMessage = "Prüfdaten konnten nicht geladen werden: ${lastError?.message}",
                payloadLabel = "Nicht verfügbar"
            )
        }
    }

    /**
     * Runs a full check in a new job. Any gate that fails calls fail and returns, so nothing is
     * uploaded. The gates come in this order: Swiss connection, no proxy or relay, at least one IP
     * family, at least one system DNS server, a matched provider, a resolver of that provider,
     * enough domain groups, and a stable baseline.
     */
    fun startFullTest() {
        // A finished but unsent result takes priority, so pressing start again only resends it.
        if (pendingUpload != null) {
            retryUpload()
            return
        }

        val loaded = dataset ?: return
        // Cancels any previous job so that only one measurement writes to the state at a time.
        measurement?.cancel()
        measurement = viewModelScope.launch {
            try {
                clearLog()
                // Opening a new diagnostic run here means that every log call from now on is also
                // recorded as a diagnostic event.
                diagnosticRunId = UUID.randomUUID()
                diagnosticStartedAt = Instant.now()
                diagnosticEvents.clear()
                log("Engine v5 gestartet · A zuerst · Direct-/Forwarder-Kanalprofil")
                // Resets every per-run field so that no value from the previous run stays visible
                // during preflight.
                mutableState.value = mutableState.value.copy(
                    phase = Phase.PREFLIGHT,
                    progressValue = 0.02f,
                    visibleResults = emptyList(),
                    errorMessage = null,
                    preflight = null,
                    selectedProvider = null,
                    isCalibrating = false,
                    runId = null,
                    processed = 0,
                    blockedDomains = 0,
                    notBlockedDomains = 0,
                    patternCount = 0,
                    currentPass = 0,
                    graceExcludedDomains = 0,
                    pendingUpload = false,
                    uploadStatus = null,
                    uploadInProgress = false
                )

                val preflight = preflightService.run()
                log("Netzwerk: ${preflight.connectionType ?: "unbekannt"}, Land ${preflight.countryCode}, ASN ${preflight.asn ?: "unbekannt"}")
                log("System-DNS: ${preflight.dnsServers.joinToString()} · IPv4=${preflight.ipv4Supported} · IPv6=${preflight.ipv6Supported}")
                mutableState.value = mutableState.value.copy(
                    preflight = preflight,
                    progressValue = 0.05f
                )

                if (!preflight.isSwiss) {
                    fail("Der Test kann nur über einen Internetanschluss in der Schweiz durchgeführt werden.")
                    return@launch
                }
                if (preflight.proxyEnabled || preflight.privateRelayDetected) {
                    fail("Es wurde ein Proxy, VPN oder Private Relay erkannt. Bitte deaktivieren Sie den Dienst und starten Sie den Test erneut.")
                    return@launch
                }
                if (!preflight.ipv4Supported && !preflight.ipv6Supported) {
                    fail("Dieses Netzwerk unterstützt keine verwendbare IP-Adressfamilie.")
                    return@launch
                }
                if (preflight.dnsServers.isEmpty()) {
                    fail("Es wurden keine System-DNS-Server gefunden.")
                    return@launch
                }

                // Picks the provider by matching the network's ASN against the dataset's
                // providers; null means no unambiguous match.
                val provider = ProviderMatcher.match(preflight.asn, loaded.providers)
                if (provider == null) {
                    fail("Der verwendete Internetanbieter konnte nicht eindeutig erkannt werden.")
                    return@launch
                }
                mutableState.value = mutableState.value.copy(
                    selectedProvider = provider,
                    progressValue = 0.08f
                )
                log("Provider erkannt: ${provider.name}")

                val detection = resolverDetection.detect()
                log("DNS-Dienst erkannt: Status ${detection.status}, Provider-ID ${detection.providerId ?: "–"}, ASN ${detection.asn ?: "–"}")
                // The resolver that actually answers DNS must belong to the same provider, either
                // by provider id or by one of the provider's ASNs.
                val providerMatchesRelay = resolverMatches(detection.providerId, detection.asn, provider)
                if (!providerMatchesRelay) {
                    fail("Der verwendete DNS-Dienst gehört nicht zum erkannten Internetanbieter. Die Messung wurde nicht gestartet.")
                    return@launch
                }

                mutableState.value = mutableState.value.copy(
                    phase = Phase.CALIBRATING,
                    isCalibrating = true,
                    progressValue = 0.10f
                )

                // Shuffled, so each run measures the domain groups in a different order.
                val domainGroups = DomainGrouping.group(loaded.entries).shuffled()

                if (domainGroups.size < EngineV5Config.CALIBRATION_DOMAINS) {
                    fail("Engine v5 benötigt mindestens 500 eindeutige Domains für die A-Kalibrierung.")
                    return@launch
                }

                // The slow-forwarder flag is read once here. setForceSlowForwarderMode refuses
                // changes outside READY and FINISHED, so the flag cannot change under a running
                // engine.
                val engine = CheckEngineV2(
                    preflight.network,
                    preflight.dnsServers,
                    mutableState.value.forceSlowForwarderMode
                )

                val calibrationTarget =
                    domainGroups.firstOrNull()?.id ?: "probe-target.example"
                // A null baseline means the DNS connection failed the health probes. The probe
                // list is logged before that check, so it appears in either case.
                val (healthBaseline, healthProbes) = engine.healthBaseline(calibrationTarget)
                log("DNS-Baseline: ${healthProbes.joinToString { "${it.status.name}/${it.latencyMillis?.let { ms -> "$ms ms" } ?: "–"}" }}")
                if (healthBaseline == null) {
                    fail("Die DNS-Verbindung war für eine zuverlässige Messung nicht stabil genug.")
                    return@launch
                }
                log("Baseline bestätigt: Median ${healthBaseline.medianMillis} ms, p90 ${healthBaseline.p90Millis} ms")

                // The network snapshot taken during preflight must still hold before measuring. A
                // change throws NetworkChangedException, which the catch below turns into a
                // failure.
                if (preflightService.currentSnapshot() != preflight.snapshot) {
                    throw NetworkChangedException()
                }

                val observedParallelism = engine.resolverPlan.maximumParallelism
                log("DNS-Profil ${engine.resolverPlan.profile.kind} · verwendet ${engine.resolverPlan.selected.joinToString()} · Kapazität $observedParallelism")
                mutableState.value = mutableState.value.copy(
                    phase = Phase.CHECKING,
                    progressValue = 0.30f,
                    observedParallelism = observedParallelism
                )

                val checkStarted = Instant.now()
                // The first lambda lets the engine check during the measurement that the network
                // is unchanged. Progress maps the engine's fraction into the range 0.30 to 0.95;
                // for example, fraction 0.5 gives 0.30 + 0.325 = 0.625. Pass 1 shows CHECKING and
                // later passes show RETRYING.
                val measured = engine.measure(
                    domainGroups,
                    healthBaseline,
                    EngineV5Config.FAMILIES,
                    {
                        // Compared on every call, so a network switch in the middle of the
                        // measurement is seen the next time the engine asks.
                        preflightService.currentSnapshot() == preflight.snapshot
                    },
                    { processed, pass, parallelism, patterns, fraction ->
                        mutableState.value = mutableState.value.copy(
                            phase = if (pass == 1) Phase.CHECKING else Phase.RETRYING,
                            processed = processed,
                            currentPass = pass,
                            observedParallelism = parallelism,
                            patternCount = patterns,
                            progressValue = 0.30f + fraction * 0.65f
                        )
                    },
                    ::log,
                    { domain, ipFamily, pass, answer ->
                        recordDiagnostic(
                            category = "dns-query",
                            message = "DNS-Antwort abgeschlossen",
                            data = mapOf(
                                "domain" to domain,
                                "family" to ipFamily.name,
                                "pass" to pass.toString(),
                                "status" to answer.resultType.name,
                                "addresses" to answer.addresses.joinToString(","),
                                "cnames" to answer.cnames.joinToString(","),
                                "latencyMs" to answer.durationMillis.toString(),
                                "resolver" to (answer.resolverAddress ?: ""),
                                "channel" to (answer.channelId ?: ""),
                                "channelGeneration" to (answer.channelGeneration?.toString() ?: ""),
                                "channelQueryNumber" to (answer.channelQueryNumber?.toString() ?: "")
                            )
                        )
                    }
                )

                // A run with no detected block pattern is dropped before any upload.
                if (measured.patterns.isEmpty()) {
                    fail("Es wurde kein einheitliches DNS-Sperrmuster auf mindestens 500 Domains erkannt. Der Lauf wurde nicht gespeichert.")
                    return@launch
                }
                // Repeats the snapshot check after the measurement, since the network may have
                // changed after the engine's last check.
                if (preflightService.currentSnapshot() != preflight.snapshot) {
                    throw NetworkChangedException()
                }

                mutableState.value = mutableState.value.copy(
                    phase = Phase.PREFLIGHT,
                    progressValue = 0.96f
                )
                // A second resolver detection must still match the provider and report the same
                // provider id as the first one. Otherwise the run is treated as a network change.
                val finalDetection = resolverDetection.detect()
                log("DNS-Abschlussprüfung: Status ${finalDetection.status}, Provider-ID ${finalDetection.providerId ?: "–"}, ASN ${finalDetection.asn ?: "–"}")
                val finalProviderMatches = resolverMatches(finalDetection.providerId, finalDetection.asn, provider)
                if (!finalProviderMatches || finalDetection.providerId != detection.providerId) {
                    throw NetworkChangedException()
                }
                val checkFinished = Instant.now()
                val validatedDomains = measured.domains
                // Domains still in their grace period at checkFinished are hidden. For example,
                // with 600 validated and 580 visible, of which 200 are blocked, the counts are 200
                // blocked, 380 not blocked and 20 in grace.
                val visibleResults = GracePeriodPolicy.visibleResults(validatedDomains, checkFinished)
                val blockedCount = visibleResults.count { it.verdict == CheckVerdict.BLOCKED }
                val notBlockedCount = visibleResults.size - blockedCount
                val graceCount = validatedDomains.size - visibleResults.size

                // Uses the open diagnostic run id when present, so the result and its diagnostic
                // record share one id. The public IP is masked before it is placed in the upload.
                val upload = ResultUpload(
                    diagnosticRunId ?: UUID.randomUUID(),
                    persistentClientId(),
                    BuildConfig.VERSION_NAME,
                    IpAddressMasking.mask(preflight.publicIp),
                    preflight.asn.orEmpty(),
                    provider.name,
                    detection,
                    finalDetection,
                    checkStarted,
                    checkFinished,
                    loaded.lists,
                    measured,
                    DnsFamilyMode.BOTH,
                    healthBaseline,
                    healthProbes,
                    preflight.dnsServers
                )

                // Stored before the request, so a failed or interrupted upload can be resent by
                // retryUpload without measuring again.
                pendingUpload = upload
                mutableState.value = mutableState.value.copy(
                    phase = Phase.UPLOADING,
                    processed = domainGroups.size,
                    patternCount = measured.patterns.size,
                    blockedDomains = blockedCount,
                    notBlockedDomains = notBlockedCount,
                    currentPass = 3,
                    uploadInProgress = true,
                    observedParallelism = measured.finalParallelism,
                    errorMessage = null,
                    progressValue = 0.96f,
                    visibleResults = visibleResults,
                    graceExcludedDomains = graceCount,
                    pendingUpload = true,
                    uploadStatus = "Vollständiger Engine-v5-Run wird übertragen"
                )
                uploadRun(upload, blockedCount, notBlockedCount, graceCount)
            } catch (cancelled: CancellationException) {
                log("Messung abgebrochen")
                throw cancelled
            } catch (error: Throwable) {
                log("FEHLER: ${error.message ?: error.javaClass.simpleName}")
                fail(error.message ?: "Die Messung konnte nicht abgeschlossen werden.")
            }
        }
    }

    /**
     * Cancels the job and sets the stopped state at once. pendingUpload is left as it is, so a
     * result stopped during upload can still be resent.
     */
    fun stop() {
        log("Abbruch durch Benutzer")
        measurement?.cancel()
        mutableState.value = mutableState.value.copy(
            phase = Phase.READY,
            uploadInProgress = false,
            errorMessage = "Messung gestoppt. Es wurde kein Resultat gespeichert.",
            progressValue = 0f
        )
        // Closes the diagnostic run with a stop status; if no run is open, finishDiagnostic
        // returns at its first check.
        finishDiagnostic("user_stopped", "Messung durch Benutzer gestoppt")
    }

    fun setForceSlowForwarderMode(enabled: Boolean) {
        // Der Modus wird zwischen Messungen gewählt, nicht mitten im Run umgeschaltet.
        if (mutableState.value.phase !in setOf(Phase.READY, Phase.FINISHED)) return
        // Stored in preferences so the choice still applies after a restart; the engine reads it
        // when the next run starts.
        preferences.edit().putBoolean("force-slow-forwarder", enabled).apply()
        mutableState.value = mutableState.value.copy(forceSlowForwarderMode = enabled)
    }

    /**
     * Resends the kept result in a new job, reusing the counts still in the state from the
     * finished measurement. Since the earlier finishDiagnostic already closed the run, a retry
     * creates no new diagnostic record.
     */
    fun retryUpload() {
        val upload = pendingUpload ?: return
        if (measurement?.isActive == true) return
        measurement = viewModelScope.launch {
            mutableState.value = mutableState.value.copy(
                phase = Phase.UPLOADING,
                errorMessage = null,
                uploadStatus = "Übertragung wird erneut versucht"
            )
            uploadRun(
                upload,
                mutableState.value.blockedDomains,
                mutableState.value.notBlockedDomains,
                mutableState.value.graceExcludedDomains
            )
        }
    }

    /**
     * Only empties the on-screen lines; events already buffered for diagnostics stay.
     */
    fun clearLog() {
        mutableState.value = mutableState.value.copy(logLines = emptyList())
    }

    /**
     * Returns to READY with the message and closes the open diagnostic run as a technical error;
     * pendingUpload is not touched.
     */
    private fun fail(message: String) {
        mutableState.value = mutableState.value.copy(
            phase = Phase.READY,
            uploadInProgress = false,
            errorMessage = message
        )
        finishDiagnostic("technical_error", message)
    }

    /**
     * True when the detected provider id equals the provider's id, or when any of the provider's
     * ASNs equals the detected ASN after both are normalized the same way.
     */
    private fun resolverMatches(providerId: Long?, asn: String?, provider: ProviderInfo): Boolean =
        providerId == provider.id ||
            provider.asns.any {
                ProviderMatcher.normalizeAsn(it) == ProviderMatcher.normalizeAsn(asn)
            }

    /**
     * Adds a timestamped line and keeps only the newest 500, so the 501st line drops the oldest.
     * It also records the message as a diagnostic event and writes it to logcat.
     */
    private fun log(message: String) {
        val timestamp = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss.SSS"))
        val updated = (mutableState.value.logLines + "$timestamp  $message").takeLast(500)
        mutableState.value = mutableState.value.copy(logLines = updated)
        recordDiagnostic("engine", message)
        Log.d("VelneroEngine", message)
    }

    /**
     * Appends an event only while a diagnostic run is open; level defaults to info and data to an
     * empty map.
     */
    private fun recordDiagnostic(
        category: String,
        message: String,
        data: Map<String, String> = emptyMap(),
        level: String = "info"
    ) {
        if (diagnosticRunId == null) return
        diagnosticEvents += AppApiClient.DiagnosticEvent(
            at = Instant.now(),
            level = level,
            category = category,
            message = message,
            data = data
        )
    }

    /**
     * Copies the open run into a PendingDiagnostic and clears the run fields before submitting, so
     * a second call for the same run returns at the first check. The provider falls back from the
     * argument to the selected provider, then the preflight ISP, then a fixed placeholder. The
     * summary carries the processed and total domain counts.
     */
    private fun finishDiagnostic(
        status: String,
        reason: String?,
        provider: String? = null,
        asn: String? = null
    ) {
        val runId = diagnosticRunId ?: return
        val startedAt = diagnosticStartedAt ?: return
        val events = diagnosticEvents.toList()
        val pending = PendingDiagnostic(
            runId = runId,
            appVersion = BuildConfig.VERSION_NAME,
            buildVersion = BuildConfig.VERSION_CODE.toString(),
            provider = provider ?: mutableState.value.selectedProvider?.name ?: mutableState.value.preflight?.isp ?: "Unbekannt",
            asn = asn ?: mutableState.value.preflight?.asn.orEmpty(),
            startedAt = startedAt,
            finishedAt = Instant.now(),
            status = status,
            reason = reason,
            events = events,
            summary = mapOf(
                "processed" to mutableState.value.processed.toString(),
                "total" to mutableState.value.totalDomains.toString()
            )
        )
        diagnosticRunId = null
        diagnosticStartedAt = null
        diagnosticEvents.clear()
        // Submitted in its own coroutine so that callers return at once.
        viewModelScope.launch { submitDiagnosticRecord(pending) }
    }

    /**
     * Writes the file before sending. A failed request, or a process that dies during it, leaves
     * the record for flushPendingDiagnostics at the next start.
     */
    private suspend fun submitDiagnosticRecord(record: PendingDiagnostic) {
        val file = savePendingDiagnostic(record)
        try {
            api.submitDiagnostic(
                runId = record.runId,
                appVersion = record.appVersion,
                buildVersion = record.buildVersion,
                provider = record.provider,
                asn = record.asn,
                startedAt = record.startedAt,
                finishedAt = record.finishedAt,
                status = record.status,
                reason = record.reason,
                events = record.events,
                summary = record.summary
            )
            file.delete()
        } catch (_: Throwable) {
            // Die Datei bleibt für einen späteren Versuch liegen.
        }
    }

    /**
     * Creates the directory on each call if it is missing, so callers can write or list without
     * checking.
     */
    private fun diagnosticDirectory(): File =
        File(getApplication<Application>().filesDir, "pending-diagnostics").also { it.mkdirs() }

    private fun savePendingDiagnostic(record: PendingDiagnostic): File {
        val json = JSONObject()
            .put("runId", record.runId.toString())
            .put("appVersion", record.appVersion)
            .put("buildVersion", record.buildVersion)
            .put("provider", record.provider)
            .put("asn", record.asn)
            .put("startedAt", record.startedAt.toString())
            .put("finishedAt", record.finishedAt.toString())
            .put("status", record.status)
            .put("reason", record.reason ?: JSONObject.NULL)
            .put("events", JSONArray(record.events.map { it.toJson() }))
            .put("summary", JSONObject(record.summary))
        // The file is named by run id, so saving the same run again overwrites its file.
        return File(diagnosticDirectory(), "${record.runId}.json").also { it.writeText(json.toString()) }
    }

    /**
     * Files that fail to parse become null and are skipped, but they stay on disk. Parsed files
     * are deleted only after the server accepted them.
     */
    private suspend fun flushPendingDiagnostics() {
        val files = diagnosticDirectory().listFiles().orEmpty()
            .filter { it.extension == "json" }
        for (file in files) {
            val record = try {
                val json = JSONObject(file.readText())
                val eventsJson = json.getJSONArray("events")
                val events = (0 until eventsJson.length()).map { index ->
                    val event = eventsJson.getJSONObject(index)
                    val dataJson = event.getJSONObject("data")
                    AppApiClient.DiagnosticEvent(
                        at = Instant.parse(event.getString("at")),
                        level = event.getString("level"),
                        category = event.getString("category"),
                        message = event.getString("message"),
                        data = dataJson.keys().asSequence().associateWith { dataJson.getString(it) }
                    )
                }
                val summaryJson = json.getJSONObject("summary")
                // optString gives text for a missing or JSON-null reason. Blank text and the text
                // null are turned back into a null reason, matching how savePendingDiagnostic
                // stores it.
                PendingDiagnostic(
                    runId = UUID.fromString(json.getString("runId")),
                    appVersion = json.getString("appVersion"),
                    buildVersion = json.getString("buildVersion"),
                    provider = json.getString("provider"),
                    asn = json.getString("asn"),
                    startedAt = Instant.parse(json.getString("startedAt")),
                    finishedAt = Instant.parse(json.getString("finishedAt")),
                    status = json.getString("status"),
                    reason = json.optString("reason").takeIf { it.isNotBlank() && it != "null" },
                    events = events,
                    summary = summaryJson.keys().asSequence().associateWith { summaryJson.getString(it) }
                )
            } catch (_: Throwable) {
                null
            } ?: continue
            try {
                api.submitDiagnostic(
                    runId = record.runId,
                    appVersion = record.appVersion,
                    buildVersion = record.buildVersion,
                    provider = record.provider,
                    asn = record.asn,
                    startedAt = record.startedAt,
                    finishedAt = record.finishedAt,
                    status = record.status,
                    reason = record.reason,
                    events = record.events,
                    summary = record.summary
                )
                file.delete()
            } catch (_: Throwable) {
                // Ein erfolgreicher Upload später reicht aus, danach wird die lokale Datei entfernt.
            }
        }
    }

    /**
     * Everything one diagnostic submission needs, in the same shape whether built in memory or
     * read back from a file.
     */
    private data class PendingDiagnostic(
        val runId: UUID,
        val appVersion: String,
        val buildVersion: String,
        val provider: String,
        val asn: String,
        val startedAt: Instant,
        val finishedAt: Instant,
        val status: String,
        val reason: String?,
        val events: List<AppApiClient.DiagnosticEvent>,
        val summary: Map<String, String>
    )

    /**
     * On success it archives the server's payload, clears pendingUpload and closes the diagnostic
     * run as completed. On failure it keeps pendingUpload, so startFullTest or retryUpload can
     * resend it.
     */
    private suspend fun uploadRun(
        upload: ResultUpload,
        blocked: Int,
        allowed: Int,
        graceExcluded: Int
    ) {
        try {
            val response = api.submitResult(upload)
            archivePayload(response.runId, response.payload)
            // Cleared only after archiving succeeded. An exception from archivePayload lands in
            // the failure branch and keeps the result pending.
            pendingUpload = null
            mutableState.value = mutableState.value.copy(
                phase = Phase.FINISHED,
                pendingUpload = false,
                uploadInProgress = false,
                uploadStatus = "Run vollständig und gültig gespeichert",
                runId = response.runId.toString().lowercase(),
                payloadNames = archivedPayloadNames(),
                progressValue = 1f,
                errorMessage = "Messung abgeschlossen: $blocked gesperrt, $allowed nicht gesperrt. $graceExcluded Domains in Karenz werden in Statistik und Bericht nicht berücksichtigt."
            )
            log("Run ${response.runId.toString().lowercase()} erfolgreich übertragen")
            finishDiagnostic("completed", null, upload.connectionProvider, upload.connectionAsn)
        } catch (error: Throwable) {
            // A stop during the upload is no upload failure, even when the request failed meanwhile.
            currentCoroutineContext().ensureActive()
            // The phase is FINISHED with the measurement complete, although the upload is still
            // pending.
            mutableState.value = mutableState.value.copy(
                phase = Phase.FINISHED,
                pendingUpload = true,
                uploadInProgress = false,
                uploadStatus = "Übertragung ausstehend: ${error.message}",
                errorMessage = "Messung vollständig, Übertragung noch ausstehend: ${error.message}",
                progressValue = 1f
            )
            log("Upload fehlgeschlagen: ${error.message}")
            finishDiagnostic("upload_failed", error.message, upload.connectionProvider, upload.connectionAsn)
        }
    }

    /**
     * Reuses the stored id. A missing or unparsable value is replaced by a new random id, which is
     * saved for later runs.
     */
    private fun persistentClientId(): UUID {
        val existing = preferences.getString("client-id", null)
            ?.let { raw -> runCatching { UUID.fromString(raw) }.getOrNull() }
        if (existing != null) return existing
        return UUID.randomUUID().also {
            preferences.edit().putString("client-id", it.toString()).apply()
        }
    }

    /**
     * The millisecond prefix keeps names unique per run. Afterwards all JSON files are sorted
     * newest first by modification time, and all but ten are deleted, so an eleventh upload
     * removes the oldest file.
     */
    private fun archivePayload(runId: UUID, payload: String) {
        val directory = File(getApplication<Application>().filesDir, "sent-payloads")
        directory.mkdirs()
        val file = File(
            directory,
            "${System.currentTimeMillis()}-${runId.toString().lowercase()}.json"
        )
        file.writeText(payload)
        directory.listFiles()
            ?.filter { it.extension == "json" }
            ?.sortedByDescending { it.lastModified() }
            ?.drop(10)
            ?.forEach { it.delete() }
    }

    /**
     * Uses the same directory and order as archivePayload. A missing directory makes listFiles
     * return null, which gives an empty list.
     */
    private fun archivedPayloadNames(): List<String> {
        val directory = File(getApplication<Application>().filesDir, "sent-payloads")
        return directory.listFiles()
            ?.filter { it.extension == "json" }
            ?.sortedByDescending { it.lastModified() }
            ?.take(10)
            ?.map { it.name }
            .orEmpty()
    }
}
