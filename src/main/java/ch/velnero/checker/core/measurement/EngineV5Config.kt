/*
 * Fixed calibration domain count and the record families the engine queries.
 */
package ch.velnero.checker.core.measurement

import ch.velnero.checker.core.model.DnsRecordFamily

object EngineV5Config {
    const val CALIBRATION_DOMAINS = 500
    val FAMILIES: Set<DnsRecordFamily> = setOf(DnsRecordFamily.A, DnsRecordFamily.AAAA)
}
