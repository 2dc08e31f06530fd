/*
 * Four fixed constants; NONE and UNKNOWN sit alongside the two concrete methods.
 */
package ch.velnero.checker.core.model

enum class BlockMethod {
    BLOCK_IP,
    DNS_RESPONSE,
    NONE,
    UNKNOWN,
}
