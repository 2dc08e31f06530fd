package ch.velnero.checker.core.model

/**
 * Gruppierter Prüfeintrag: eine ID mit den zugehörigen Blocklisteneinträgen.
 */
data class DomainGroup(
    val id: String,
    val entries: List<BlocklistEntry>,
)
