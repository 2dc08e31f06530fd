package ch.velnero.checker

import ch.velnero.checker.core.model.EngineDomainResult
import ch.velnero.checker.core.model.ProviderInfo
import ch.velnero.checker.core.network.PreflightResult

/**
 * Default values give the state before any data has loaded: phase SYNCING, remote data not ready,
 * all counters and progress at zero, and no preflight, provider, message or results yet.
 */
data class CheckerUiState(
    val phase: Phase = Phase.SYNCING,
    val remoteDataReady: Boolean = false,
    val dataStatus: String = "Prüfdaten werden geladen",
    val totalDomains: Int = 0,
    val processed: Int = 0,
    val preflight: PreflightResult? = null,
    val selectedProvider: ProviderInfo? = null,
    val resolverVerified: Boolean = false,
    val detectedPatterns: Int = 0,
    val blockedDomains: Int = 0,
    val notBlockedDomains: Int = 0,
    val pass: Int = 0,
    val parallelism: Int = 0,
    val completedSuccessfully: Boolean = false,
    val message: String? = null,
    val overallProgress: Float = 0f,
    val logLines: List<String> = emptyList(),
    val results: List<EngineDomainResult> = emptyList(),
    val graceExcludedDomains: Int = 0,
    val uploadPending: Boolean = false,
    val uploadStatus: String? = null,
    val uploadedRunId: String? = null,
    val sentPayloads: List<String> = emptyList(),
    val forceSlowForwarderMode: Boolean = false
)
