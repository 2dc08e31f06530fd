package ch.velnero.checker.core.measurement

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

/** Throws [kotlinx.coroutines.CancellationException] once the scope is cancelled. */
internal fun CoroutineScope.ensureScopeActive() {
    // Reads the scope's Job; a scope without a Job never throws.
    ensureActive()
}
