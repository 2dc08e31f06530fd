/*
 * Cuts an IP address down to its network prefix: IPv6 keeps the first 48 bits, IPv4 the first
 * three octets as a /24, and anything that fails becomes "masked".
 */
package ch.velnero.checker.core.policy

import java.net.Inet6Address
import java.net.InetAddress

object IpAddressMasking {
    fun mask(address: String): String = runCatching {
        // A hostname triggers a DNS lookup, and a failed lookup falls through to "masked".
        val parsed = InetAddress.getByName(address)
        if (parsed is Inet6Address) {
            // Bytes are signed, so each is masked with 0xff before hex formatting.
            val bytes = parsed.address
            "%02x%02x:%02x%02x:%02x%02x::/48".format(
                bytes[0].toInt() and 0xff,
                bytes[1].toInt() and 0xff,
                bytes[2].toInt() and 0xff,
                bytes[3].toInt() and 0xff,
                bytes[4].toInt() and 0xff,
                bytes[5].toInt() and 0xff,
            )
        } else {
            // Splits the input text rather than the parsed bytes, so "a.b.c.d" becomes
            // "a.b.c.0/24".
            val ipv4Parts = address.split('.')
            if (ipv4Parts.size == 4) {
                "${ipv4Parts[0]}.${ipv4Parts[1]}.${ipv4Parts[2]}.0/24"
            } else {
                "masked"
            }
        }
    }.getOrElse { "masked" }
}
