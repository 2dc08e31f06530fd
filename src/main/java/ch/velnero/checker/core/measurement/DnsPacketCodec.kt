/*
 * Encodes a single-question DNS query in wire format and reads the ID, QR, TC and RCODE header
 * fields of a response packet.
 */
package ch.velnero.checker.core.measurement

import ch.velnero.checker.core.model.DnsRecordFamily

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

object DnsPacketCodec {
    fun query(domain: String, family: DnsRecordFamily, transactionId: Int): ByteArray {
        val labels = domain.trim().trimEnd('.').split('.')
        // Every label must have 1 to 63 UTF-8 bytes; a blank name splits into one empty label and
        // fails this check.
        require(labels.isNotEmpty() && labels.all { it.isNotEmpty() && it.toByteArray(Charsets.UTF_8).size <= 63 }) { "Ungültiger Domainname" }
        val output = ByteArrayOutputStream()
        DataOutputStream(output).use { out ->
            out.writeShort(transactionId)
            out.writeShort(0x0100) // standard query, recursion desired
            // Header counts: one question, with no answer, authority or additional records.
            out.writeShort(1); out.writeShort(0); out.writeShort(0); out.writeShort(0)
            labels.forEach { label ->
                val bytes = label.toByteArray(Charsets.UTF_8)
                out.writeByte(bytes.size); out.write(bytes)
            }
            out.writeByte(0)
            // QTYPE comes from the family, and QCLASS 1 is the Internet class.
            out.writeShort(family.wireType); out.writeShort(1)
        }
        // Queries larger than the 512-byte classic UDP message limit are rejected.
        return output.toByteArray().also { require(it.size <= 512) { "DNS-Abfrage zu lang" } }
    }

    fun validateResponse(packet: ByteArray, transactionId: Int) {
        require(packet.size >= 12) { "Zu kurze DNS-Antwort" }
        // The transaction ID is read big-endian from bytes 0 and 1.
        require(((packet[0].toInt() and 0xFF) shl 8 or (packet[1].toInt() and 0xFF)) == transactionId) { "Falsche DNS-Transaktions-ID" }
        require((packet[2].toInt() and 0x80) != 0) { "Paket ist keine DNS-Antwort" }
    }

    /**
     * The TC bit is in byte 2; RCODE is the low four bits of byte 3, and a packet shorter than 4
     * bytes gives -1.
     */
    fun isTruncated(packet: ByteArray): Boolean =
        packet.size >= 4 && (packet[2].toInt() and 0x02) != 0

    fun rcode(packet: ByteArray): Int =
        if (packet.size >= 4) packet[3].toInt() and 0x000F else -1
}
