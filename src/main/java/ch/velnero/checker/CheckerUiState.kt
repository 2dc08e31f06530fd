/*
 * Holds one immutable snapshot of the checker screen's state: the sync phase, loaded test data,
 * the provider and resolver check, domain counts, progress, log and result lists, and the upload
 * status. A changed state is made as a new instance, for example with the data class copy method.
 */
package ch.velnero.checker

import ch.velnero.checker.core.model.EngineDomainResult
import ch.velnero.checker.core.model.ProviderInfo
import ch.velnero.checker.core.network.PreflightResult

/**
 * The defaults describe the starting state: phase SYNCING with a German loading label, all counts
 * and progress at zero, and no preflight result, provider, error or run id.
 */
data class CheckerUiState(
    val phase: Phase = Phase.SYNCING,
    val dataLoaded: Boolean = false,
    val payloadLabel: String = "Prüfdaten werden geladen",
    val totalDomains: Int = 0,
    val processed: Int = 0,
    val preflight: PreflightResult? = null,
    val selectedProvider: ProviderInfo? = null,
    val resolverVerified: Boolean = false,
    val patternCount: Int = 0,
    val blockedDomains: Int = 0,
    val notBlockedDomains: Int = 0,
    val currentPass: Int = 0,
    val observedParallelism: Int = 0,
    val completedSuccessfully: Boolean = false,
    val isCalibrating: Boolean = false,
    val errorMessage: String? = null,
    val progressValue: Float = 0f,
    val logLines: List<String> = emptyList(),
    val visibleResults: List<EngineDomainResult> = emptyList(),
    val graceExcludedDomains: Int = 0,
    val pendingUpload: Boolean = false,
    val uploadInProgress: Boolean = false,
    val uploadStatus: String? = null,
    val runId: String? = null,
    val payloadNames: List<String> = emptyList(),
    val forceSlowForwarderMode: Boolean = false
)
