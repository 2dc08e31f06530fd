/*
 * Holds the result of a network preflight check: public IP and its country, provider details,
 * proxy and relay flags, DNS servers and IP-version support.
 */
package ch.velnero.checker.core.network

import android.net.Network

data class PreflightResult(
    val countryCode: String,
    val publicIp: String,
    val proxyEnabled: Boolean,
    val privateRelayDetected: Boolean,
    val asn: String?,
    val isp: String?,
    val organization: String?,
    val connectionType: String?,
    val network: Network,
    val snapshot: NetworkSnapshot,
    val dnsServers: List<String>,
    val ipv4Supported: Boolean,
    val ipv6Supported: Boolean
) {
    /**
     * Case-insensitive, so "ch" also counts as Swiss.
     */
    val isSwiss: Boolean get() = countryCode.equals("CH", ignoreCase = true)
}
