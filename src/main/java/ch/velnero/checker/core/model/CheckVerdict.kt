/*
 * Two-valued check result with no third or unknown state.
 */
package ch.velnero.checker.core.model

enum class CheckVerdict {
    BLOCKED,
    NOT_BLOCKED,
}
