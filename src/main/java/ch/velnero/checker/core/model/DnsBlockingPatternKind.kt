/*
 * Enumerates five DNS blocking pattern kinds: IP, NXDOMAIN, NODATA, REFUSED and CNAME.
 */
package ch.velnero.checker.core.model

enum class DnsBlockingPatternKind { IP, NXDOMAIN, NODATA, REFUSED, CNAME }
