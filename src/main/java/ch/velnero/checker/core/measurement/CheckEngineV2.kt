package ch.velnero.checker.core.measurement

import ch.velnero.checker.core.model.DnsResultType

fun DnsResultType.retriesInEngineV2(): Boolean =
    this in setOf(DnsResultType.TIMEOUT, DnsResultType.SERVFAIL, DnsResultType.NETWORK_ERROR, DnsResultType.OTHER_RCODE)
