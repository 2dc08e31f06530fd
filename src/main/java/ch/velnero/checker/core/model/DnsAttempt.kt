/*
 * Pairs one numbered answer with its verdict, block method and optional evidence.
 */
package ch.velnero.checker.core.model

data class DnsAttempt(
    val number: Int,
    val isRetry: Boolean,
    val answer: DnsAnswer,
    val verdict: CheckVerdict,
    val blockMethod: BlockMethod,
    val blockEvidence: String? = null
)
