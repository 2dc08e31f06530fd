/*
 * Stand-in for the phone's network: Robolectric's shadow ConnectivityManager holds one validated
 * Wi-Fi network that is not a VPN, with a link address and the Dnsmasq stand-in as its DNS server.
 */
package ch.velnero.checker.stubs

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import java.net.InetAddress
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

object PhoneNetwork {
    fun install(
        context: Context,
        dnsServers: List<String> = listOf(Dnsmasq.ADDRESS),
        linkAddress: String = "192.168.1.23",
        vpn: Boolean = false,
    ) {
        val manager = shadowOf(context.getSystemService(ConnectivityManager::class.java))
        // The network's id must equal the NetworkInfo's type for activeNetwork to find it.
        val network = ShadowNetwork.newInstance(ConnectivityManager.TYPE_WIFI)
        val info = ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED
        )
        manager.addNetwork(network, info)
        manager.setActiveNetworkInfo(info)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        if (vpn) {
            shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
            shadowOf(capabilities).removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        } else {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        }
        manager.setNetworkCapabilities(network, capabilities)
        manager.setLinkProperties(network, LinkProperties().apply {
            dnsServers.forEach { addDnsServer(InetAddress.getByName(it)) }
            addLinkAddress(LinkAddress(InetAddress.getByName(linkAddress), 24))
        })
    }
}
