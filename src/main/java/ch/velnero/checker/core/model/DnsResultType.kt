package ch.velnero.checker.core.model

/** Getrennte Klassen von DNS-Ergebnissen. */
enum class DnsResultType {
    /** Reale Antwort mit mindestens einem Record/einer IP — separat von leerem NOERROR. */
    IP,
    NXDOMAIN,
    SERVFAIL,
    REFUSED,
    /** NOERROR ohne Records — eigener Topf. */
    NOERROR_EMPTY,
    TIMEOUT,
    UNSUPPORTED,
    NETWORK_ERROR,
    /**
     * Catch-all for response codes that have no class of their own above.
     */
    OTHER_RCODE,
}
