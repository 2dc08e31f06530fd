/*
 * Turns the backend's JSON into the app's model types, and the app's run and diagnostic records
 * into JSON, over four endpoints: GET /api/data, POST /api/resolver, POST /api/runs and POST
 * /api/diagnostics. Each public call builds its body and hands it to the private request, which
 * opens one HttpURLConnection, writes the body, checks the status and returns the response text;
 * the public call then parses that text. The private toJson extensions serialise the nested values
 * of a ResultUpload, writing nullable fields as JSON null so that each key stays present. A
 * missing key or malformed value in a response raises JSONException or a parse exception rather
 * than IOException.
 */
package ch.velnero.checker.core.network

import ch.velnero.checker.core.model.AppDataset
import ch.velnero.checker.core.model.BlocklistEntry
import ch.velnero.checker.core.model.BlocklistVersion
import ch.velnero.checker.core.model.DnsAnswer
import ch.velnero.checker.core.model.DnsHealthSample
import ch.velnero.checker.core.model.ProviderInfo
import ch.velnero.checker.core.model.SystemResolverIdentity
import ch.velnero.checker.core.measurement.FamilyProfile
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client of the project's backend. Every call runs on the IO dispatcher; a refused or failed call
 * throws an [IOException] whose message the screen can show.
 */
class AppApiClient(private val baseUrl: String) {
    /**
     * One log event of a run; data is optional and is serialised as a flat JSON object of string
     * values.
     */
    data class DiagnosticEvent(
        val at: Instant,
        val level: String,
        val category: String,
        val message: String,
        val data: Map<String, String> = emptyMap(),
    ) {
        /** The event as the backend takes it and as a pending diagnostic file keeps it. */
        fun toJson(): JSONObject = JSONObject()
            .put("at", at.toString())
            .put("level", level)
            .put("category", category)
            .put("message", message)
            .put("data", JSONObject(data))
    }

    suspend fun fetchData(): AppDataset {
        // The entries, providers and lists arrays are required: getJSONArray throws JSONException
        // when one is missing, so a partial dataset never yields an AppDataset.
        val json = JSONObject(request("GET", "/api/data", null))
        return AppDataset(
            entries = json.getJSONArray("entries").objects().map {
                BlocklistEntry(
                    id = UUID.fromString(it.getString("id")),
                    sourceId = if (it.isNull("sourceId")) null else it.getLong("sourceId"),
                    authority = it.getString("authority"),
                    blockedOn = it.getString("blockedOn"),
                    domain = it.getString("domain"),
                )
            },
            providers = json.getJSONArray("providers").objects().map {
                ProviderInfo(
                    id = it.getLong("id"),
                    name = it.getString("name"),
                    asns = it.getJSONArray("asns").strings(),
                    brands = it.getJSONArray("brands").strings(),
                    dnsServers = it.optJSONArray("dnsServers")?.strings().orEmpty(),
                    notes = it.optNullableString("notes"),
                )
            },
            lists = json.getJSONArray("lists").objects().map {
                BlocklistVersion(
                    authority = it.getString("authority"),
                    version = it.getString("version"),
                    entryCount = it.getInt("entryCount"),
                    sourceUrl = it.optNullableString("sourceUrl"),
                    publishedAt = it.optNullableString("publishedAt")?.let(Instant::parse),
                )
            },
            generatedAt = json.optNullableString("generatedAt")?.let(Instant::parse),
        )
    }

    suspend fun identifyResolver(sessionId: String, observedResolvers: Map<String, Int>): SystemResolverIdentity {
        // The map becomes a JSON object whose keys are the map's keys and whose values are its Int
        // values as numbers.
        val body = JSONObject()
            .put("sessionId", sessionId)
            .put("observedResolvers", JSONObject(observedResolvers))
        val json = JSONObject(request("POST", "/api/resolver", body.toString()))
        return SystemResolverIdentity(
            status = json.getString("status"),
            providerId = if (json.isNull("providerId")) null else json.getLong("providerId"),
            asn = json.optNullableString("asn"),
        )
    }

    /** Sends the whole run; the returned payload is the exact text that was sent. */
    suspend fun submitResult(upload: ResultUpload): SubmittedRun {
        val payload = upload.toJson().toString()
        val json = JSONObject(request("POST", "/api/runs", payload))
        // The reply must carry runId as a UUID string; otherwise UUID.fromString throws
        // IllegalArgumentException.
        return SubmittedRun(UUID.fromString(json.getString("runId")), payload)
    }

    suspend fun submitDiagnostic(
        runId: UUID,
        appVersion: String,
        buildVersion: String,
        provider: String,
        asn: String,
        startedAt: Instant,
        finishedAt: Instant,
        status: String,
        reason: String?,
        events: List<DiagnosticEvent>,
        summary: Map<String, String>,
    ) {
        // reason uses JSONObject.NULL because putting a Kotlin null would remove the key instead
        // of sending it as null.
        val body = JSONObject()
            .put("runId", runId.toString())
            .put("appVersion", appVersion)
            .put("buildVersion", buildVersion)
            .put("provider", provider)
            .put("asn", asn)
            .put("startedAt", startedAt.toString())
            .put("finishedAt", finishedAt.toString())
            .put("status", status)
            .put("reason", reason ?: JSONObject.NULL)
            .put("events", JSONArray(events.map { it.toJson() }))
            .put("summary", JSONObject(summary))
        // Only the status code counts here; the response text is read and then dropped.
        request("POST", "/api/diagnostics", body.toString())
    }

    /**
     * Runs the blocking HttpURLConnection work on Dispatchers.IO and disconnects in finally,
     * whether the call returns or throws.
     */
    private suspend fun request(method: String, path: String, body: String?): String = withContext(Dispatchers.IO) {
        // trimEnd keeps a single slash at the join: a base ending in / and the path /api/data
        // never produce //.
        val connection = URL(baseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            // Connecting may take up to 10 s and each read up to 30 s; a timeout surfaces as
            // SocketTimeoutException, which is an IOException.
            connection.connectTimeout = 10_000
            connection.readTimeout = 30_000
            connection.setRequestProperty("Accept", "application/json")
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // The stream is closed by use before the status is read.
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            // Reading responseCode does not throw for an error status, so the range check below
            // handles 4xx and 5xx.
            val code = connection.responseCode
            if (code !in 200..299) {
                // Reads the error body, if any, and takes its error field. A non-JSON body, a
                // missing field (optString gives an empty string) or a blank field leaves no
                // detail. Example: 503 with error Prüfdaten sind nicht verfügbar throws Server
                // antwortete mit HTTP 503: Prüfdaten sind nicht verfügbar.
                val detail = connection.errorStream?.bufferedReader()?.use { it.readText() }
                    ?.let { runCatching { JSONObject(it).optString("error") }.getOrNull() }
                    ?.takeIf { it.isNotBlank() }
                throw IOException("Server antwortete mit HTTP $code" + (detail?.let { ": $it" } ?: ""))
            }
            // A successful body is decoded as UTF-8 whatever charset the response declares.
            connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Serialises a whole run: IDs and instants as strings (Instant.toString gives ISO-8601), enums
     * by name, and nested values through the extensions below.
     */
    private fun ResultUpload.toJson(): JSONObject = JSONObject()
        .put("runId", runId.toString())
        .put("clientId", clientId.toString())
        .put("appVersion", appVersion)
        .put("publicIpMasked", publicIpMasked)
        .put("connectionAsn", connectionAsn)
        .put("connectionProvider", connectionProvider)
        .put("relayStart", relayStart.toJson())
        .put("relayEnd", relayEnd.toJson())
        .put("startedAt", startedAt.toString())
        .put("finishedAt", finishedAt.toString())
        .put("lists", JSONArray(lists.map {
            // Uses the same fields that fetchData reads for a BlocklistVersion, so a list version
            // goes back in the shape it came in.
            JSONObject()
                .put("authority", it.authority)
                .put("version", it.version)
                .put("entryCount", it.entryCount)
                .put("sourceUrl", it.sourceUrl ?: JSONObject.NULL)
                .put("publishedAt", it.publishedAt?.toString() ?: JSONObject.NULL)
        }))
        .put("familyMode", familyMode.name)
        .put("healthBaseline", JSONObject()
            .put("medianMillis", healthBaseline.medianMillis)
            .put("p90Millis", healthBaseline.p90Millis)
            .put("sampleCount", healthBaseline.sampleCount))
        .put("initialHealthSamples", JSONArray(initialHealthSamples.map { it.toJson() }))
        .put("systemDnsServers", JSONArray(systemDnsServers))
        .put("measurement", JSONObject()
            .put("domains", JSONArray(measurement.domains.map { result ->
                JSONObject()
                    .put("domain", result.group.id)
                    .put("entryIds", JSONArray(result.group.entries.map { it.id.toString() }))
                    .put("verdict", result.verdict.name)
                    .put("a", JSONArray(result.aAttempts.map { it.toJson() }))
                    .put("aaaa", JSONArray(result.aaaaAttempts.map { it.toJson() }))
            }))
            .put("patterns", JSONArray(measurement.patterns.map {
                JSONObject()
                    .put("family", it.family.name)
                    .put("kind", it.kind.name)
                    .put("evidence", it.evidence)
                    .put("occurrences", it.occurrences)
                    .put("reachedThresholdAt", it.reachedThresholdAt.toString())
            }))
            .put("passQueries", JSONArray(measurement.passQueries))
            .put("finalParallelism", measurement.finalParallelism)
            .put("healthSamples", JSONArray(measurement.healthSamples.map { it.toJson() }))
            .put("parallelismEvents", JSONArray(measurement.parallelismEvents.map {
                JSONObject()
                    .put("measuredAt", it.measuredAt.toString())
                    .put("run", it.run)
                    .put("parallelism", it.parallelism)
                    .put("reason", it.reason)
            }))
            .put("sinkhole", JSONObject()
                .put("a", measurement.sinkhole.a?.toJson() ?: JSONObject.NULL)
                .put("aaaa", measurement.sinkhole.aaaa?.toJson() ?: JSONObject.NULL)))

    /**
     * Mirrors the three fields identifyResolver reads; used for relayStart and relayEnd.
     */
    private fun SystemResolverIdentity.toJson(): JSONObject = JSONObject()
        .put("status", status)
        .put("providerId", providerId ?: JSONObject.NULL)
        .put("asn", asn ?: JSONObject.NULL)

    /**
     * A probe without latency, such as a timed-out one, is sent with latencyMillis null.
     */
    private fun DnsHealthSample.toJson(): JSONObject = JSONObject()
        .put("latencyMillis", latencyMillis ?: JSONObject.NULL)
        .put("status", status.name)
        .put("resolverAddress", resolverAddress ?: JSONObject.NULL)
        .put("parallelism", parallelism)
        .put("measuredAt", measuredAt.toString())

    private fun FamilyProfile.toJson(): JSONObject = JSONObject()
        .put("ip", ip ?: JSONObject.NULL)
        .put("status", status)
        .put("latency", latency ?: JSONObject.NULL)
        .put("occurrences", occurrences)

    /**
     * protocolStatus goes out under the key status; the channel fields are null for an answer that
     * carries none.
     */
    private fun DnsAnswer.toJson(): JSONObject = JSONObject()
        .put("addresses", JSONArray(addresses))
        .put("cnames", JSONArray(cnames))
        .put("durationMillis", durationMillis)
        .put("resolverAddress", resolverAddress ?: JSONObject.NULL)
        .put("resultType", resultType.name)
        .put("status", protocolStatus)
        .put("rcode", rcode ?: JSONObject.NULL)
        .put("recordFamily", recordFamily.name)
        .put("errorDescription", errorDescription ?: JSONObject.NULL)
        .put("channelId", channelId ?: JSONObject.NULL)
        .put("channelGeneration", channelGeneration ?: JSONObject.NULL)
        .put("channelQueryNumber", channelQueryNumber ?: JSONObject.NULL)

    /**
     * Index-based because JSONArray is not a typed Iterable; getJSONObject throws JSONException
     * when an element is not an object.
     */
    private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

    private fun JSONArray.strings(): List<String> = (0 until length()).map { getString(it) }

    /**
     * Like the sourceId check: an absent key or JSON null gives null, and any other value goes
     * through getString.
     */
    private fun JSONObject.optNullableString(key: String): String? = if (isNull(key)) null else getString(key)
}
