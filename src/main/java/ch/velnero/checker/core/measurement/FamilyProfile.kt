package ch.velnero.checker.core.measurement

/**
 * Profile of one resolved address: its status, an optional latency and how often it
 * occurred.
 */
data class FamilyProfile(
    val ip: String?,
    val status: String,
    val latency: Int?,
    val occurrences: Int,
)
