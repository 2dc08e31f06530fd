package ch.velnero.checker.core.network

import ch.velnero.checker.core.model.BlocklistVersion
import ch.velnero.checker.core.model.DnsFamilyMode
import ch.velnero.checker.core.model.DnsHealthBaseline
import ch.velnero.checker.core.model.DnsHealthSample
import ch.velnero.checker.core.model.EngineMeasurementResult
import ch.velnero.checker.core.model.SystemResolverIdentity
import java.time.Instant
import java.util.UUID

/**
 * Everything the app sends for a run. It carries a coarse connection
 * classification (masked IP, ASN and provider), the system resolver identity
 * captured before and after the run, and the measurement with its DNS metadata.
 */
data class ResultUpload(
    val runId: UUID,
    val clientId: UUID,
    val appVersion: String,
    val publicIpMasked: String,
    val connectionAsn: String,
    val connectionProvider: String,
    val relayStart: SystemResolverIdentity,
    val relayEnd: SystemResolverIdentity,
    val startedAt: Instant,
    val finishedAt: Instant,
    val lists: List<BlocklistVersion>,
    val measurement: EngineMeasurementResult,
    val familyMode: DnsFamilyMode,
    val healthBaseline: DnsHealthBaseline,
    val initialHealthSamples: List<DnsHealthSample>,
    val systemDnsServers: List<String>,
)
