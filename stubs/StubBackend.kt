/*
 * Stand-in for the project's backend, which is not in this repository, and for the public look-ups
 * that the app calls (ipwho.is, Cloudflare's trace, edns.upset.dev): a plain HTTP server on this
 * machine's loopback that answers from its data folder and stores what it is sent there.
 *   dataset.json     the check data, in the JSON that AppApiClient.fetchData reads
 *   connection.json  the connection as the public look-ups see it (ip, countryCode, asn, isp, org,
 *                    type) and the resolver address that reaches the name servers (resolver)
 *   runs/, diagnostics/  each submitted run and diagnostic record, as <runId>.json
 * The files are read at each request, so a changed file changes the next answer. The app's https
 * calls reach it as http://127.0.0.1:PORT/HOST/PATH through a URL handler that the host installs.
 */
package ch.velnero.checker.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONException
import org.json.JSONObject

class StubBackend private constructor(private val data: File) {
    private class Reply(val status: Int, val body: String, val type: String = "application/json")

    private fun handle(exchange: HttpExchange) {
        val (host, path) = exchange.requestURI.path.trimStart('/').split('/', limit = 2).let { it[0] to "/" + it.getOrElse(1) { "" } }
        val reply = try {
            when (host) {
                "ipwho.is" -> ipWhoIs()
                "www.cloudflare.com" -> connection().let {
                    Reply(200, "fl=1\nip=${it.getString("ip")}\nloc=${it.getString("countryCode")}\n", "text/plain")
                }
                "edns.upset.dev" -> Reply(200, JSONObject().put("dns", JSONObject().put("ip", connection().getString("resolver"))).toString())
                else -> backend(exchange.requestMethod, path, exchange.requestBody.readBytes().toString(Charsets.UTF_8))
            }
        } catch (error: Exception) {
            // A body that is no JSON, or whose run ID is no UUID, can't be read.
            if (error is JSONException || error is IllegalArgumentException) {
                error(400, "Anfrage nicht lesbar: ${error.message}")
            } else {
                error(500, error.message ?: error.javaClass.simpleName)
            }
        }
        val bytes = reply.body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "${reply.type}; charset=utf-8")
        exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun backend(method: String, path: String, body: String): Reply = when ("$method $path") {
        "GET /api/data" -> File(data, "dataset.json").takeIf { it.isFile }?.let { Reply(200, it.readText()) }
            ?: error(503, "Prüfdaten sind nicht verfügbar")
        "POST /api/resolver" -> identify(JSONObject(body).getJSONObject("observedResolvers"))
        "POST /api/runs" -> store("runs", JSONObject(body))
        "POST /api/diagnostics" -> store("diagnostics", JSONObject(body))
        else -> error(404, "Unbekannter Endpunkt $method $path")
    }

    /** The provider whose dnsServers hold the observed resolvers; none or several: not identified. */
    private fun identify(observed: JSONObject): Reply {
        val providers = JSONObject(File(data, "dataset.json").readText()).getJSONArray("providers")
        val matched = observed.keys().asSequence().flatMap { address ->
            (0 until providers.length()).map(providers::getJSONObject).filter { provider ->
                val servers = provider.getJSONArray("dnsServers")
                (0 until servers.length()).any { servers.getString(it) == address }
            }
        }.distinctBy { it.getLong("id") }.toList()
        val provider = matched.singleOrNull()
        return Reply(200, JSONObject()
            .put("status", if (provider != null) "identified" else if (matched.isEmpty()) "unknown" else "ambiguous")
            .put("providerId", provider?.getLong("id") ?: JSONObject.NULL)
            .put("asn", provider?.getJSONArray("asns")?.getString(0) ?: JSONObject.NULL)
            .toString())
    }

    private fun store(folder: String, record: JSONObject): Reply {
        val runId = UUID.fromString(record.getString("runId")).toString()
        val target = File(File(data, folder).apply { mkdirs() }, "$runId.json")
        target.writeText(record.toString())
        return Reply(201, JSONObject().put("runId", runId).toString())
    }

    private fun ipWhoIs(): Reply {
        val identity = connection()
        return Reply(200, JSONObject()
            .put("success", true)
            .put("ip", identity.getString("ip"))
            .put("country_code", identity.getString("countryCode"))
            .put("connection", JSONObject()
                .put("asn", identity.getLong("asn"))
                .put("isp", identity.getString("isp"))
                .put("org", identity.getString("org"))
                .put("type", identity.getString("type")))
            .toString())
    }

    private fun connection() = JSONObject(File(data, "connection.json").readText())

    private fun error(status: Int, message: String) = Reply(status, JSONObject().put("error", message).toString())

    /** Sends each https://HOST/PATH to this server as /HOST/PATH. */
    private class LoopbackHandler(private val port: Int) : URLStreamHandler() {
        override fun openConnection(url: URL): URLConnection =
            URL("http", InetAddress.getLoopbackAddress().hostAddress, port, "/${url.host}${url.file}").openConnection()
    }

    companion object {
        private const val PORT = "checker.stubs.port"

        /**
         * Starts the server and routes https to it, once per JVM: Robolectric loads this class
         * again in each sandbox, so the port is kept in a system property.
         */
        fun start(data: File): Int {
            System.getProperty(PORT)?.let { return it.toInt() }
            val backend = StubBackend(data)
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            server.createContext("/") { backend.handle(it) }
            server.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
            server.start()
            val port = server.address.port
            URL.setURLStreamHandlerFactory { protocol -> if (protocol == "https") LoopbackHandler(port) else null }
            System.setProperty(PORT, port.toString())
            return port
        }
    }
}
