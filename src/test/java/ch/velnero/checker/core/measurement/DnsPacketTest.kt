/*
 * Checks DnsPacketCodec and DnsPacketParser against DNS packets built byte by byte. Small helpers
 * write labelled names, resource records and a complete response with one question for
 * example.test. The tests compare an encoded query byte for byte with a hand-built one. They parse
 * a response whose CNAME chain uses compression pointers. They also check that header flags, the
 * rcode and the transaction ID are read and enforced.
 */
package ch.velnero.checker.core.measurement

import ch.velnero.checker.core.model.DnsRecordFamily
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class DnsPacketTest {
    /**
     * Writes each label as its length followed by its bytes, then a closing zero byte;
     * "example.test" becomes 7, "example", 4, "test", 0, which is 14 bytes in all.
     */
    private fun name(value: String) =
        value.split('.').flatMap { listOf(it.length.toByte()) + it.toByteArray().asList() }.toByteArray() + 0

    private fun bytes(write: DataOutputStream.() -> Unit) =
        ByteArrayOutputStream().also { DataOutputStream(it).write() }.toByteArray()

    /**
     * The fixed fields are class 1 and a TTL of 60, and the data block is preceded by its length.
     */
    private fun record(owner: ByteArray, type: Int, data: ByteArray) = bytes {
        write(owner); writeShort(type); writeShort(1); writeInt(60); writeShort(data.size); write(data)
    }

    /** A response to "example.test" (its name at offset 12, "test" at offset 20). */
    private fun response(id: Int, flags: Int, vararg answers: ByteArray) = bytes {
        // This is the 12-byte header: the ID, the flags, one question, answers.size answers, and
        // no authority or additional records.
        writeShort(id); writeShort(flags); writeShort(1); writeShort(answers.size); writeShort(0); writeShort(0)
        // The question asks for type 1, class 1, so the answer section starts right after these 18
        // bytes.
        write(name("example.test")); writeShort(1); writeShort(1)
        answers.forEach(::write)
    }

    /**
     * A 0xC0 byte followed by an offset is a compression pointer, here to the question name at
     * offset 12.
     */
    private val question = byteArrayOf(0xC0.toByte(), 12)
    private val test = byteArrayOf(0xC0.toByte(), 20)

    @Test
    fun queryCarriesIdRecursionNameAndType() {
        // The trailing dot is dropped and the case is kept, as the expected name "Shop.example"
        // with type 28 shows.
        val query = DnsPacketCodec.query("Shop.example.", DnsRecordFamily.AAAA, 0xBEEF)
        val expected = bytes {
            // The flags 0x0100 set only the recursion-desired bit.
            writeShort(0xBEEF); writeShort(0x0100); writeShort(1); writeShort(0); writeShort(0); writeShort(0)
            write(name("Shop.example")); writeShort(28); writeShort(1)
        }
        assertEquals(expected.toList(), query.toList())
        // An empty label between two dots is rejected.
        assertThrows(IllegalArgumentException::class.java) { DnsPacketCodec.query("a..example", DnsRecordFamily.A, 1) }
        // A 64-character label is one byte over the 63-byte limit for a label.
        assertThrows(IllegalArgumentException::class.java) { DnsPacketCodec.query("x".repeat(64) + ".example", DnsRecordFamily.A, 1) }
    }

    @Test
    fun parserFollowsCompressedCnameChainAndKeepsTheAskedFamily() {
        // The chain runs from the question name to "Alias" plus a pointer to "test", then from
        // alias.test to stop.provider.test, which carries one A record and one AAAA record.
        val packet = response(
            7, 0x8180,
            record(question, 5, byteArrayOf(5) + "Alias".toByteArray() + test),
            record(byteArrayOf(5) + "alias".toByteArray() + test, 5, name("stop.provider.test")),
            record(name("stop.provider.test"), 1, byteArrayOf(198.toByte(), 51, 100, 53)),
            record(name("stop.provider.test"), 28, ByteArray(15) + 1),
        )
        // The parser keeps only records of the family it is asked for, and it lowercases the
        // CNAMEs, so "Alias" comes back as alias.test.
        val a = DnsPacketParser.records(packet, DnsRecordFamily.A, 7)
        assertEquals(listOf("198.51.100.53"), a.addresses)
        assertEquals(listOf("alias.test", "stop.provider.test"), a.cnames)
        // Fifteen zero bytes followed by a 1 are ::1, printed here with every group written out.
        assertEquals(listOf("0:0:0:0:0:0:0:1"), DnsPacketParser.records(packet, DnsRecordFamily.AAAA, 7).addresses)
        // A packet cut short yields nothing rather than a partial answer.
        assertEquals(emptyList<String>(), DnsPacketParser.records(packet.copyOf(packet.size - 3), DnsRecordFamily.A, 7).addresses)
    }

    @Test
    fun headerFlagsAndTransactionIdAreChecked() {
        // The flags 0x8383 set QR, TC (0x0200), RD and RA, and their low four bits give rcode 3.
        val truncatedNxdomain = response(9, 0x8383)
        assertTrue(DnsPacketCodec.isTruncated(truncatedNxdomain))
        assertFalse(DnsPacketCodec.isTruncated(response(9, 0x8180)))
        assertEquals(3, DnsPacketCodec.rcode(truncatedNxdomain))

        val answered = response(9, 0x8180, record(question, 1, byteArrayOf(203.toByte(), 0, 113, 9)))
        DnsPacketCodec.validateResponse(answered, 9)
        val wrongId = assertThrows(IllegalArgumentException::class.java) { DnsPacketCodec.validateResponse(answered, 10) }
        assertEquals("Falsche DNS-Transaktions-ID", wrongId.message)
        // When the transaction ID does not match, the parser returns no addresses instead of
        // throwing.
        assertEquals(emptyList<String>(), DnsPacketParser.records(answered, DnsRecordFamily.A, 10).addresses)
        // The flags 0x0100 lack the QR bit, so the packet is a query rather than a response.
        assertThrows(IllegalArgumentException::class.java) { DnsPacketCodec.validateResponse(response(9, 0x0100), 9) }
        // Eleven bytes are one short of a DNS header.
        assertThrows(IllegalArgumentException::class.java) { DnsPacketCodec.validateResponse(ByteArray(11), 0) }
    }
}
