/*
 * Extracts the addresses of the requested family and the CNAME targets from a DNS response. Every
 * failed check throws inside runCatching, so a malformed packet, a wrong transaction ID or a
 * non-response gives two empty lists instead of an exception. Names in records are stepped over by
 * `skipName`, while CNAME targets are read by `readName`, which follows compression pointers.
 */
package ch.velnero.checker.core.measurement

import ch.velnero.checker.core.model.DnsRecordFamily

import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder

object DnsPacketParser {
    fun records(packet: ByteArray, family: DnsRecordFamily, transactionId: Int): ParsedRecords {
        if (packet.size < 12) return ParsedRecords(emptyList(), emptyList())
        return runCatching {
            DnsPacketCodec.validateResponse(packet, transactionId)
            val buffer = ByteBuffer.wrap(packet).order(ByteOrder.BIG_ENDIAN)
            buffer.short // ID
            buffer.short // flags
            val questions = buffer.short.toInt() and 0xFFFF
            val answers = buffer.short.toInt() and 0xFFFF
            buffer.short; buffer.short
            // Each question consists of a name followed by 4 bytes of type and class.
            repeat(questions) { skipName(packet, buffer); require(buffer.remaining() >= 4); buffer.position(buffer.position() + 4) }

            // Sorted sets remove duplicates and keep the output order independent of record order.
            val addresses = sortedSetOf<String>()
            val cnames = sortedSetOf<String>()
            repeat(answers) {
                skipName(packet, buffer)
                require(buffer.remaining() >= 10)
                val type = buffer.short.toInt() and 0xFFFF
                val clazz = buffer.short.toInt() and 0xFFFF
                buffer.int // TTL
                val length = buffer.short.toInt() and 0xFFFF
                val dataPosition = buffer.position()
                require(buffer.remaining() >= length)
                when {
                    // An address is taken only from a class IN record of the requested type whose
                    // length fits it: 4 bytes for A, 16 for AAAA.
                    clazz == 1 && type == family.wireType && ((type == DnsRecordFamily.A.wireType && length == 4) || (type == DnsRecordFamily.AAAA.wireType && length == 16)) ->
                        addresses += InetAddress.getByAddress(packet.copyOfRange(dataPosition, dataPosition + length)).hostAddress?.substringBefore('%') ?: ""
                    // Type 5 is CNAME; its target is lower-cased and a trailing dot is removed.
                    clazz == 1 && type == 5 -> readName(packet, dataPosition)?.lowercase()?.trimEnd('.')?.let(cnames::add)
                }
                // The buffer always jumps to the end of the record data, whether or not the record
                // was used.
                buffer.position(dataPosition + length)
            }
            ParsedRecords(addresses.filter { it.isNotEmpty() }, cnames.toList())
        }.getOrDefault(ParsedRecords(emptyList(), emptyList()))
    }

    private fun skipName(packet: ByteArray, buffer: ByteBuffer) {
        var guard = 0
        // The guard stops after 128 labels, and running out of data or labels ends in an error.
        while (buffer.hasRemaining() && guard++ < 128) {
            val length = buffer.get().toInt() and 0xFF
            if (length == 0) return
            // A compression pointer takes two bytes and always ends the name.
            if ((length and 0xC0) == 0xC0) { require(buffer.hasRemaining()); buffer.get(); return }
            require(length <= 63 && buffer.remaining() >= length)
            buffer.position(buffer.position() + length)
        }
        error("Malformed DNS name")
    }

    private fun readName(packet: ByteArray, start: Int): String? {
        val labels = mutableListOf<String>()
        var position = start
        var jumps = 0
        // The step counter covers both labels and pointer jumps, so a pointer loop returns null
        // after 128 steps.
        while (position >= 0 && position < packet.size && jumps++ < 128) {
            val length = packet[position].toInt() and 0xFF
            if (length == 0) return labels.joinToString(".")
            if ((length and 0xC0) == 0xC0) {
                if (position + 1 >= packet.size) return null
                // The 14-bit offset is built from the low six bits of the first byte and the next
                // byte; bytes 0xC0 0x0C point to offset 12.
                position = ((length and 0x3F) shl 8) or (packet[position + 1].toInt() and 0xFF)
                continue
            }
            if (length > 63 || position + 1 + length > packet.size) return null
            labels += String(packet.copyOfRange(position + 1, position + 1 + length), Charsets.UTF_8)
            position += length + 1
        }
        return null
    }
}
