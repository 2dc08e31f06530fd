package ch.velnero.checker.core.network

/** The parts of the active network that must not change during a run; compared with ==. */
data class NetworkSnapshot(
    val networkHandle: Long,
    val transports: Set<Int>,
    val addresses: Set<String>,
    val dnsServers: List<String>,
    val privateDnsActive: Boolean,
    val privateDnsServerName: String?,
)
