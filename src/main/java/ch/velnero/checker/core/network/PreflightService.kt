/*
 * Checks the active network before a test and builds a PreflightResult. run reads the active
 * network from ConnectivityManager and throws if there is none or it is not validated. It then
 * queries ipwho.is and the Cloudflare trace endpoint at the same time on IO threads, preferring
 * ipwho.is data and falling back to trace values. It adds local proxy or VPN detection, a
 * transport label and a NetworkSnapshot. Both lookups swallow their own failures, so only a
 * missing or unvalidated network aborts run.
 */
package ch.velnero.checker.core.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.json.JSONObject

class PreflightService(private val context: Context) {
    suspend fun run(): PreflightResult = coroutineScope {
        val manager = context.getSystemService(ConnectivityManager::class.java)
        // error throws IllegalStateException with the German message, while the require below
        // throws IllegalArgumentException; callers see different exception types for these cases.
        val network = manager.activeNetwork ?: error("Keine aktive Internetverbindung.")
        val capabilities = manager.getNetworkCapabilities(network)
            ?: error("Netzwerkstatus nicht verfügbar.")
        val links = manager.getLinkProperties(network)
            ?: error("Netzwerkdetails nicht verfügbar.")
        require(capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
            "Die Internetverbindung ist nicht bestätigt."
        }

        // Both lookups start before either is awaited, so they overlap and the total wait is about
        // that of the slower one.
        val ipWhoIs = async { fetchIpIntelligence() }
        val trace = async { fetchCloudflareTrace() }
        val ipIntelligence = ipWhoIs.await()
        val cloudflareTrace = trace.await()
        // If ipwho.is failed or reported no success, the country comes from the trace "loc" value,
        // or "?" when the trace failed too.
        val country = ipIntelligence?.countryCode ?: cloudflareTrace.first
        val publicIp = ipIntelligence?.ip ?: cloudflareTrace.second

        // Relay detection and the asn, isp and organization fields rely only on ipwho.is, so they
        // get null inputs when that lookup returns null.
        val proxyOrVpn = proxyOrVpnEnabled(manager, network, capabilities, links)
        val relay = PrivateRelayPolicy.isLikelyRelay(
            ipIntelligence?.asn,
            ipIntelligence?.isp,
            ipIntelligence?.organization,
        )
        PreflightResult(
            countryCode = country,
            publicIp = publicIp,
            proxyEnabled = proxyOrVpn,
            privateRelayDetected = relay,
            asn = ipIntelligence?.asn,
            isp = ipIntelligence?.isp,
            organization = ipIntelligence?.organization,
            connectionType = connectionType(capabilities, ipIntelligence?.connectionType),
            network = network,
            snapshot = snapshot(network, capabilities, links),
            dnsServers = links.dnsServers.mapNotNull { it.hostAddress?.substringBefore('%') },
            ipv4Supported = links.linkAddresses.any { it.address is Inet4Address },
            ipv6Supported = links.linkAddresses.any { it.address is Inet6Address },
        )
    }

    /**
     * Unlike run, this returns null instead of throwing, skips the validation check and makes no
     * network requests.
     */
    fun currentSnapshot(): NetworkSnapshot? {
        val manager = context.getSystemService(ConnectivityManager::class.java)
        val network = manager.activeNetwork ?: return null
        val capabilities = manager.getNetworkCapabilities(network) ?: return null
        val links = manager.getLinkProperties(network) ?: return null
        return snapshot(network, capabilities, links)
    }

    @Suppress("TooGenericExceptionCaught")
    private suspend fun fetchIpIntelligence(): IpIntelligence? = withContext(Dispatchers.IO) {
        runCatching {
            val response = getJson("https://ipwho.is/")
            // A response with success false yields null, so run falls back to the trace values.
            if (!response.optBoolean("success")) {
                return@runCatching null
            }
            val connection = response.getJSONObject("connection")
            IpIntelligence(
                ip = response.getString("ip"),
                countryCode = response.getString("country_code"),
                asn = "AS${connection.getLong("asn")}",
                isp = connection.optString("isp"),
                organization = connection.optString("org"),
                connectionType = connection.optString("type"),
            )
        }.getOrNull()
    }

    @Suppress("TooGenericExceptionCaught")
    private suspend fun fetchCloudflareTrace(): Pair<String, String> = withContext(Dispatchers.IO) {
        // Any failure here yields the placeholder pair "?" and "–", which run uses as country and
        // IP.
        runCatching {
            val connection = URL("https://www.cloudflare.com/cdn-cgi/trace").openConnection() as HttpURLConnection
            connection.connectTimeout = 5_000
            connection.readTimeout = 5_000
            // The trace body consists of "key=value" lines.
            val values = connection.inputStream.bufferedReader().use { reader ->
                reader.lineSequence().mapNotNull { line ->
                    val parts = line.split('=', limit = 2)
                    // limit = 2 keeps any further '=' inside the value, and lines without '=' are
                    // dropped.
                    if (parts.size == 2) parts[0] to parts[1] else null
                }.toMap()
            }
            connection.disconnect()
            (values["loc"] ?: "?") to (values["ip"] ?: "–")
        }.getOrDefault("?" to "–")
    }

    private fun proxyOrVpnEnabled(
        manager: ConnectivityManager,
        network: Network,
        capabilities: NetworkCapabilities,
        links: LinkProperties,
    ): Boolean {
        // A network also counts as VPN when it lacks NOT_VPN, even if no VPN transport is
        // reported.
        val vpn = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ||
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).not()
        // Blank JVM proxy properties count as unset.
        val clientProxy = listOf(
            System.getProperty("http.proxyHost"),
            System.getProperty("https.proxyHost"),
            System.getProperty("socksProxyHost"),
        ).any { !it.isNullOrBlank() }
        val networkProxy = manager.defaultProxy != null || links.httpProxy != null
        return vpn || clientProxy || networkProxy
    }

    /**
     * The first matching transport wins, so a network with both Wi-Fi and cellular is labelled
     * "WLAN". Otherwise the ipwho.is connection type is used, then "Netzwerk".
     */
    private fun connectionType(capabilities: NetworkCapabilities, fallback: String?): String = when {
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WLAN"
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "Mobilfunk"
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "Ethernet"
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_SATELLITE) -> "Satellit"
        else -> fallback ?: "Netzwerk"
    }

    /**
     * The transport set comes from testing every integer from TRANSPORT_CELLULAR to
     * TRANSPORT_SATELLITE against the capabilities.
     */
    private fun snapshot(
        network: Network,
        capabilities: NetworkCapabilities,
        links: LinkProperties,
    ): NetworkSnapshot = NetworkSnapshot(
        networkHandle = network.networkHandle,
        transports = (NetworkCapabilities.TRANSPORT_CELLULAR..NetworkCapabilities.TRANSPORT_SATELLITE)
            .filterTo(mutableSetOf()) { capabilities.hasTransport(it) },
        addresses = links.linkAddresses
            .mapNotNullTo(mutableSetOf()) { it.address.hostAddress?.substringBefore('%') },
        dnsServers = links.dnsServers.mapNotNull { it.hostAddress?.substringBefore('%') },
        privateDnsActive = links.isPrivateDnsActive,
        privateDnsServerName = links.privateDnsServerName,
    )

    /**
     * Reads the whole body as text with 5-second connect and read timeouts. Non-JSON text or an
     * HTTP error throws, and fetchIpIntelligence catches that.
     */
    private fun getJson(value: String): JSONObject {
        val connection = URL(value).openConnection() as HttpURLConnection
        connection.connectTimeout = 5_000
        connection.readTimeout = 5_000
        val text = connection.inputStream.bufferedReader().use { it.readText() }
        connection.disconnect()
        return JSONObject(text)
    }
}
