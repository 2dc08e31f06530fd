/*
 * Finds the first provider whose ASN list contains the given ASN, after bringing both sides to the
 * same canonical form.
 */
package ch.velnero.checker.core.policy

import ch.velnero.checker.core.model.ProviderInfo

object ProviderMatcher {
    /**
     * Trims, uppercases and removes spaces, then accepts only "AS" followed by digits, so " as 123
     * " becomes "AS123" and "123" gives null.
     */
    fun normalizeAsn(value: String?): String? {
        val normalized = value
            ?.trim()
            ?.uppercase()
            ?.replace(" ", "")
            ?: return null
        return normalized.takeIf { it.matches(Regex("AS[0-9]+")) }
    }

    fun match(asn: String?, providers: List<ProviderInfo>): ProviderInfo? {
        val normalizedAsn = normalizeAsn(asn) ?: return null
        // The first match in list order wins.
        return providers.firstOrNull { provider ->
            provider.asns.any { providerAsn ->
                normalizeAsn(providerAsn) == normalizedAsn
            }
        }
    }
}
