/*
 * Writes a default data folder for the stand-ins (StubBackend, Dnsmasq) at run time: the check
 * data, the resolver's hosts file and the connection's identity. Most domains are blocked (they
 * answer the provider's stop page); every fifteenth is open and answers an address of its own;
 * every fortieth was listed two days ago and so is still in its grace period.
 */
package ch.velnero.checker.stubs

import java.io.File
import java.time.LocalDate
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object StubData {
    const val STOP_PAGE_V4 = "198.51.100.53"
    const val STOP_PAGE_V6 = "2001:db8::53"

    fun generate(folder: File, domains: Int = 600): File {
        folder.deleteRecursively()
        folder.mkdirs()
        val today = LocalDate.now()
        val authorities = listOf("ESBK", "Gespa")
        val entries = JSONArray()
        val hosts = StringBuilder()
        for (index in 0 until domains) {
            val domain = "spielbank-%03d.test".format(index)
            val blockedOn = if (index % 40 == 7) today.minusDays(2) else today.minusDays(30L + index % 300)
            // Every fiftieth domain stands on both lists.
            val listedBy = if (index % 50 == 3) authorities else listOf(authorities[index % 2])
            listedBy.forEach { authority ->
                entries.put(JSONObject()
                    .put("id", UUID.nameUUIDFromBytes("$authority/$domain".toByteArray()).toString())
                    .put("sourceId", index + 1)
                    .put("authority", authority)
                    .put("blockedOn", blockedOn.toString())
                    .put("domain", domain))
            }
            if (index % 15 == 4) {
                hosts.append("203.0.113.${index % 250 + 1} $domain\n")
            } else {
                hosts.append("$STOP_PAGE_V4 $domain\n$STOP_PAGE_V6 $domain\n")
            }
        }
        fun provider(id: Long, name: String, asn: String, brands: List<String>, dns: List<String>) = JSONObject()
            .put("id", id).put("name", name).put("asns", JSONArray(listOf(asn)))
            .put("brands", JSONArray(brands)).put("dnsServers", JSONArray(dns))
        val lists = JSONArray(authorities.map { authority ->
            JSONObject()
                .put("authority", authority)
                .put("version", today.minusDays(1).toString())
                .put("entryCount", (0 until entries.length()).count { entries.getJSONObject(it).getString("authority") == authority })
        })
        val dataset = JSONObject()
            .put("generatedAt", "${today}T06:00:00Z")
            .put("entries", entries)
            .put("providers", JSONArray(listOf(
                provider(1, "Swisscom", "AS3303", listOf("Swisscom", "Wingo"), listOf("192.0.2.11", "192.0.2.12")),
                provider(2, "Sunrise", "AS6730", listOf("Sunrise", "yallo"), listOf("192.0.2.21")),
                provider(3, "Salt", "AS15796", listOf("Salt"), listOf("192.0.2.31")),
                provider(4, "Init7", "AS13030", listOf("Init7"), listOf("192.0.2.41")),
            )))
            .put("lists", lists)
        File(folder, "dataset.json").writeText(dataset.toString(2))
        File(folder, "hosts").writeText(hosts.toString())
        File(folder, "connection.json").writeText(JSONObject()
            .put("ip", "203.0.113.200").put("countryCode", "CH").put("asn", 3303)
            .put("isp", "Swisscom (Schweiz) AG").put("org", "Swisscom").put("type", "isp")
            .put("resolver", "192.0.2.11")
            .toString(2))
        return folder
    }
}
