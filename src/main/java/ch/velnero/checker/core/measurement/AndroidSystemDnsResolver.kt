/*
 * Sends DNS queries for one Android Network to the system resolver addresses over UDP, falling
 * back to TCP when the UDP answer is truncated, and maps the reply to a DnsAnswer. The companion's
 * plan splits addresses into public servers and local or private forwarders and picks a load
 * profile. Each selected resolver gets a fixed set of DnsChannel objects, and resolve spreads
 * queries over them round-robin. Each channel limits parallelism with a semaphore, spaces query
 * starts by pacingMillis and keeps its own pool of reusable UDP sockets. After maxQueries queries
 * the channel discards that pool, which renewConnections also does for all channels at once.
 */
package ch.velnero.checker.core.measurement

import android.net.Network
import ch.velnero.checker.core.model.DnsAnswer
import ch.velnero.checker.core.model.DnsRecordFamily
import ch.velnero.checker.core.model.DnsResultType
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class AndroidSystemDnsResolver(
    private val network: Network,
    resolverAddresses: List<String>,
    forceSlowForwarder: Boolean = false,
) {
    /**
     * Load settings per resolver: channels, concurrent queries per channel, queries before a
     * channel rotates, and the minimum gap between query starts in one channel.
     */
    data class Profile(
        val kind: String,
        val channels: Int,
        val parallelPerChannel: Int,
        val maxQueries: Int,
        val pacingMillis: Long,
    )

    /**
     * Result of planning: every distinct address, the ones actually queried, the forwarders set
     * aside, and the profile applied to each selected resolver.
     */
    data class Plan(
        val discovered: List<String>,
        val selected: List<String>,
        val ignoredForwarders: List<String>,
        val profile: Profile,
    ) {
        /**
         * Upper bound on concurrent queries, for example 2 direct resolvers × 5 channels × 5 per
         * channel = 50, or one forwarder × 2 × 2 = 4.
         */
        val maximumParallelism: Int
            get() = selected.size * profile.channels * profile.parallelPerChannel
    }

    /**
     * The channel fields stay null from rawQuery and are filled by DnsChannel.query so answers can
     * be traced to a channel, its generation and its query count.
     */
    private data class RawResponse(
        val bytes: ByteArray,
        val rcode: Int,
        val transactionId: Int,
        val channelId: String? = null,
        val channelGeneration: Int? = null,
        val channelQueryNumber: Int? = null,
    )

    val plan: Plan = Companion.plan(resolverAddresses, forceSlowForwarder)
    private val resolverAddresses = plan.selected
    private val resolverIndex = AtomicInteger(0)
    /**
     * Transaction IDs start from the low 16 bits of nanoTime and are masked to 16 bits on use, so
     * they wrap after 65535.
     */
    private val transaction = AtomicInteger((System.nanoTime() and 0xffff).toInt())
    /**
     * Built once from the plan, so only selected resolvers have channels, and the channel count
     * never changes afterwards.
     */
    private val channels = plan.selected.associateWith { resolver -> List(plan.profile.channels) { DnsChannel(resolver, it, plan.profile) } }
    /**
     * One round-robin counter per resolver, created lazily on first use.
     */
    private val channelIndexes = ConcurrentHashMap<String, AtomicInteger>()

    fun nextResolver(): String? {
        if (resolverAddresses.isEmpty()) return null
        // floorMod keeps the index valid after the counter overflows to negative values.
        return resolverAddresses[Math.floorMod(resolverIndex.getAndIncrement(), resolverAddresses.size)]
    }

    /**
     * Only sockets waiting in the pools are closed; a socket lent to a running query goes back
     * into its pool when that query finishes.
     */
    fun renewConnections() {
        channels.values.flatten().forEach { it.close() }
        resolverIndex.set(0)
    }

    private inner class DnsChannel(private val resolverAddress: String, private val index: Int, private val profile: Profile) {
        /**
         * Held for the whole query, including pacing waits and rotation polling, so at most
         * parallelPerChannel callers are inside one channel at a time.
         */
        private val permits = Semaphore(profile.parallelPerChannel)
        private val state = Mutex()
        private val sockets = ConcurrentLinkedQueue<DatagramSocket>()
        /**
         * The earliest time the next query may start; advanced by pacingMillis for each admitted
         * query.
         */
        private var nextStartAt = 0L
        private var active = 0
        private var queryCount = 0
        private var generation = 1
        private var rotating = false

        suspend fun query(domain: String, family: DnsRecordFamily, timeoutMillis: Int): RawResponse {
            permits.acquire()
            try {
                while (true) {
                    var wait = 0L
                    var busy = false
                    var rotate = false
                    var queryGeneration = 0
                    var number = 0
                    state.withLock {
                        // After maxQueries queries, the channel rotates only once nothing is in
                        // flight. It waits 1.5 s, drops its pooled sockets so later queries open
                        // fresh ones, and bumps generation. Until it is done, queries poll every 3 ms.
                        if (queryCount >= profile.maxQueries && active == 0 && !rotating) {
                            rotate = true
                            rotating = true
                        } else if (queryCount >= profile.maxQueries) {
                            busy = true
                            wait = 3
                        } else {
                            // With pacingMillis 20, a query at 1000 ms with nextStartAt 0 starts
                            // at once and sets nextStartAt to 1020, and a query at 1005 then waits
                            // 15 ms and sets it to 1040.
                            val now = System.currentTimeMillis()
                            wait = (nextStartAt - now).coerceAtLeast(0)
                            nextStartAt = maxOf(now, nextStartAt) + profile.pacingMillis
                            queryCount++
                            active++
                            queryGeneration = generation
                            number = queryCount
                        }
                    }
                    if (rotate) {
                        try {
                            delay(1_500L)
                        } finally {
                            closeIdle()
                            // Runs in the finally block under NonCancellable, so the counters are
                            // reset and rotating is cleared even if the delay was cancelled;
                            // otherwise the channel would stay blocked.
                            withContext(NonCancellable) { state.withLock { generation++; queryCount = 0; rotating = false } }
                        }
                        continue
                    }
                    if (wait > 0) delay(wait)
                    if (busy) continue
                    try {
                        val response = rawQuery(domain, family, resolverAddress, timeoutMillis, sockets)
                        return response.copy(channelId = "$resolverAddress#${index + 1}", channelGeneration = queryGeneration, channelQueryNumber = number)
                    } finally {
                        // Runs even when rawQuery throws or the query is cancelled, so a failed
                        // query still lets rotation proceed.
                        withContext(NonCancellable) { state.withLock { active = (active - 1).coerceAtLeast(0) } }
                    }
                }
            } finally {
                permits.release()
            }
        }

        private fun closeIdle() { while (true) sockets.poll()?.close() ?: break }

        fun close() { closeIdle() }
    }

    /**
     * Any failure is returned as a DnsAnswer and never thrown, except cancellation, which is
     * rethrown so the coroutine ends properly.
     */
    suspend fun resolve(domain: String, family: DnsRecordFamily, timeoutMillis: Long, preferredResolver: String? = null): DnsAnswer {
        val started = System.nanoTime()
        val resolver = preferredResolver ?: nextResolver() ?: return DnsAnswer(emptyList(), durationMillis = 0, resultType = DnsResultType.NETWORK_ERROR, recordFamily = family, errorDescription = "Kein System-DNS-Server")
        return try {
            // A preferred resolver that has no channels yields an empty list, the modulo below
            // then throws ArithmeticException, and the general catch reports NETWORK_ERROR.
            val channelList = channels[resolver].orEmpty()
            val selector = channelIndexes.getOrPut(resolver) { AtomicInteger() }
            val channel = channelList[Math.floorMod(selector.getAndIncrement(), channelList.size)]
            val response = channel.query(domain, family, timeoutMillis.toInt())
            // Elapsed time covers the wait for a permit, pacing and rotation as well as the
            // network round trip.
            val elapsed = ((System.nanoTime() - started) / 1_000_000L).toInt()
            val parsed = DnsPacketParser.records(response.bytes, family, response.transactionId)
            // Rcodes follow the DNS standard: 0 NOERROR, 2 SERVFAIL, 3 NXDOMAIN, 5 REFUSED.
            val type = when (response.rcode) {
                0 -> if (parsed.addresses.isEmpty()) DnsResultType.NOERROR_EMPTY else DnsResultType.IP
                2 -> DnsResultType.SERVFAIL
                3 -> DnsResultType.NXDOMAIN
                5 -> DnsResultType.REFUSED
                else -> DnsResultType.OTHER_RCODE
            }
            DnsAnswer(parsed.addresses, parsed.cnames, elapsed, resolver, type, response.rcode, family, channelId = response.channelId, channelGeneration = response.channelGeneration, channelQueryNumber = response.channelQueryNumber)
        }
        catch (_: SocketTimeoutException) { DnsAnswer(emptyList(), durationMillis = timeoutMillis.toInt(), resolverAddress = resolver, resultType = DnsResultType.TIMEOUT, recordFamily = family, errorDescription = "DNS timeout") }
        catch (error: CancellationException) { throw error }
        catch (error: Exception) { DnsAnswer(emptyList(), durationMillis = 0, resolverAddress = resolver, resultType = DnsResultType.NETWORK_ERROR, recordFamily = family, errorDescription = error.message) }
    }

    /**
     * Runs on the IO dispatcher and lets cancellation interrupt the blocking socket calls.
     */
    private suspend fun rawQuery(domain: String, family: DnsRecordFamily, resolverAddress: String, timeoutMillis: Int, sockets: ConcurrentLinkedQueue<DatagramSocket>): RawResponse = runInterruptible(Dispatchers.IO) {
        val transactionId = transaction.getAndIncrement() and 0xffff
        val query = DnsPacketCodec.query(domain, family, transactionId)
        // DNS port 53 is used for both UDP and the TCP fallback.
        val resolver = InetSocketAddress(InetAddress.getByName(resolverAddress), 53)
        val socket = borrowUdpSocket(sockets)
        var reusable = false
        val udpResponse = try {
            socket.soTimeout = timeoutMillis
            socket.send(DatagramPacket(query, query.size, resolver))
            val buffer = ByteArray(4096)
            val packet = DatagramPacket(buffer, buffer.size)
            socket.receive(packet)
            // reusable becomes true only once the reply has been copied and has passed validation;
            // a timeout or a bad reply closes the socket instead of pooling it.
            packet.data.copyOfRange(packet.offset, packet.offset + packet.length)
                .also { DnsPacketCodec.validateResponse(it, transactionId) }
                .also { reusable = true }
        } finally {
            if (reusable) releaseUdpSocket(sockets, socket) else socket.close()
        }
        // When the truncation flag is set, the same query bytes with the same transaction ID are
        // repeated over TCP.
        val response = if (DnsPacketCodec.isTruncated(udpResponse)) tcpQuery(query, resolver, timeoutMillis) else udpResponse
        DnsPacketCodec.validateResponse(response, transactionId)
        RawResponse(response, DnsPacketCodec.rcode(response), transactionId)
    }

    /**
     * Closed sockets taken from the pool are dropped; if none is usable, a new socket is bound to
     * an ephemeral port and then tied to the network.
     */
    private fun borrowUdpSocket(sockets: ConcurrentLinkedQueue<DatagramSocket>): DatagramSocket {
        while (true) {
            val existing = sockets.poll() ?: break
            if (!existing.isClosed) return existing
        }
        return DatagramSocket(null).apply {
            try {
                reuseAddress = true
                bind(InetSocketAddress(0))
                // Routes the socket's traffic through this Network and not the default one; on
                // failure the socket is closed before the error is rethrown.
                network.bindSocket(this)
            } catch (error: Exception) {
                close()
                throw error
            }
        }
    }

    private fun releaseUdpSocket(sockets: ConcurrentLinkedQueue<DatagramSocket>, socket: DatagramSocket) {
        if (!socket.isClosed) sockets.offer(socket)
    }

    /**
     * DNS over TCP prefixes each message with a two-byte length; the socket is bound to the same
     * network before it connects.
     */
    private fun tcpQuery(query: ByteArray, resolver: InetSocketAddress, timeoutMillis: Int): ByteArray = Socket().use { socket ->
        network.bindSocket(socket)
        socket.soTimeout = timeoutMillis
        socket.connect(resolver, timeoutMillis)
        DataOutputStream(socket.getOutputStream()).use { output ->
            output.writeShort(query.size)
            output.write(query)
            output.flush()
            val input = DataInputStream(socket.getInputStream())
            val length = input.readUnsignedShort()
            // 12 bytes is the size of a DNS header, so any shorter length cannot be a valid
            // message.
            require(length in 12..65535) { "Ungültige DNS-TCP-Antwort" }
            ByteArray(length).also(input::readFully)
        }
    }

    companion object {
        /**
         * Direct servers get 5 channels of 5 concurrent queries with a 20 ms gap, while forwarders
         * get 2 of 2 with a 118 ms gap and rotate after 100 queries.
         */
        val DIRECT = Profile("direct", 5, 5, 200, 20L)
        val FORWARDER = Profile("forwarder", 2, 2, 100, 118L)

        /**
         * Treats loopback, private, link-local and carrier-grade NAT addresses as forwarders, as
         * well as any address that fails to parse or has an unexpected length.
         */
        fun isForwarder(address: String): Boolean = runCatching {
            // Any zone suffix after '%' is removed first, so a scoped link-local IPv6 address
            // still parses.
            val raw = InetAddress.getByName(address.substringBefore('%')).address
            when (raw.size) {
                4 -> {
                    val first = raw[0].toInt() and 0xff
                    val second = raw[1].toInt() and 0xff
                    // Covers 10/8, 127/8, 169.254/16, 172.16/12, 192.168/16 and 100.64/10.
                    first == 10 || first == 127 ||
                        (first == 169 && second == 254) ||
                        (first == 172 && second in 16..31) ||
                        (first == 192 && second == 168) ||
                        (first == 100 && second in 64..127)
                }
                // Covers :: and ::1, unique local fc00::/7 and link-local fe80::/10.
                16 -> raw.all { it.toInt() == 0 } || (
                    raw.dropLast(1).all { it.toInt() == 0 } && raw.last().toInt() == 1
                ) || ((raw[0].toInt() and 0xfe) == 0xfc) ||
                    ((raw[0].toInt() and 0xff) == 0xfe && (raw[1].toInt() and 0xc0) == 0x80)
                else -> true
            }
        }.getOrDefault(true)

        fun plan(addresses: List<String>, forceSlowForwarder: Boolean = false): Plan {
            val unique = addresses.distinct()
            val direct = unique.filterNot(::isForwarder)
            val forwarders = unique.filter(::isForwarder)
            // Direct servers are preferred whenever at least one exists, and the forwarders are
            // then only recorded as ignored; forceSlowForwarder just switches their profile to
            // FORWARDER.
            return if (direct.isNotEmpty()) {
                Plan(unique, direct, forwarders, if (forceSlowForwarder) FORWARDER else DIRECT)
            } else {
                // Nur Forwarder bekannt: diese werden mit dem langsamen Profil genutzt.
                Plan(unique, forwarders, emptyList(), FORWARDER)
            }
        }
    }
}
