package ch.velnero.checker.core.model

/** Welche Record-Familie eine Abfrage betrifft; wireType ist der DNS-Typcode. */
enum class DnsRecordFamily(val wireType: Int) { A(1), AAAA(28) }
