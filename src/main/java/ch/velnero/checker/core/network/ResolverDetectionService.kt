/*
 * Finds the system's DNS resolver by querying a JSON endpoint several times over HTTPS on the IO
 * dispatcher and counting each resolver address it reports. The counts and one shared session ID
 * are then passed to the app API to identify the resolver. A single failed measurement is skipped,
 * and only a run with no usable result throws.
 */
package ch.velnero.checker.core.network

import ch.velnero.checker.core.model.SystemResolverIdentity
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.UUID
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ResolverDetectionService(internal val api: AppApiClient) {

    @Suppress("BlockingMethodInNonBlockingContext")
    suspend fun detect(measurements: Int = 5): SystemResolverIdentity = withContext(Dispatchers.IO) {

        // Gleiche Session-ID für alle Messungen; jede Messung nutzt
        // zusätzlich einen eigenen Cache-Schlüssel.
        val sessionId = UUID.randomUUID().toString().lowercase(Locale.ROOT)
        val observedResolvers = mutableMapOf<String, Int>()

        // At least one measurement runs, even when measurements is zero or negative.
        repeat(max(1, measurements)) { index ->

            ensureActive()

            // Any exception here, such as a timeout or malformed JSON, is swallowed so the
            // remaining measurements still run.
            runCatching {
                val cacheBuster = "$sessionId-$index-${UUID.randomUUID()}"
                val url = URL("https://edns.upset.dev/?_=$cacheBuster")

                val connection = (url.openConnection() as HttpURLConnection).apply {
                    connectTimeout = 4500
                    readTimeout = 4500
                    setRequestProperty("Accept", "application/json")
                    setRequestProperty("Cache-Control", "no-cache")
                }

                val payload = connection.inputStream.bufferedReader().use { reader ->
                    JSONObject(reader.readText())
                }
                connection.disconnect()

                // The dns field may be a plain string or an object; for an object, the first
                // non-blank value of ip, address or resolver is used.
                val resolver = payload.opt("dns").let { value ->
                    when (value) {
                        is String -> value
                        is JSONObject -> listOf("ip", "address", "resolver")
                            .firstNotNullOfOrNull { key -> value.optString(key).takeIf(String::isNotBlank) }
                        else -> null
                    }
                }

                if (resolver != null) {
                    observedResolvers[resolver] = (observedResolvers[resolver] ?: 0) + 1
                }
            }

            // The delay runs only between measurements: with the default of 5, it follows indices
            // 0 to 3.
            if (index + 1 < measurements) {
                delay(120)
            }
        }

        // Reached when every measurement failed or reported no resolver.
        if (observedResolvers.isEmpty()) {
            throw IllegalArgumentException("Der DNS-Dienst konnte nicht erkannt werden.")
        }

        api.identifyResolver(sessionId, observedResolvers)
    }
}
