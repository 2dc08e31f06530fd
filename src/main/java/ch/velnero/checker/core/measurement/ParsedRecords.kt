/*
 * Holds addresses and CNAMEs extracted from a DNS response.
 */
package ch.velnero.checker.core.measurement

data class ParsedRecords(
    val addresses: List<String>,
    val cnames: List<String>,
)
