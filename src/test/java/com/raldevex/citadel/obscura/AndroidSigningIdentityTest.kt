/*
 * Checks AndroidSigningIdentity.classify against a policy that lists the SHA-256 digests of
 * one-byte certificates, so signer sets and lineages can be built by hand.
 */
package com.raldevex.citadel.obscura

import com.raldevex.citadel.obscura.AndroidSigningIdentity.SignerRead
import org.junit.Assert.assertEquals
import org.junit.Test
import java.security.MessageDigest

class AndroidSigningIdentityTest {
    private val current = byteArrayOf(1)
    private val next = byteArrayOf(2)
    private val other = byteArrayOf(3)

    private fun policy(rule: SingleSignerRotationRule) = SigningTrustPolicy(
        "com.raldevex.citadel", "production", "1",
        currentDigests = listOf(sha256(current)), nextDigests = listOf(sha256(next)),
        singleSignerRotationRule = rule, validFromMs = 0, validUntilMs = Long.MAX_VALUE,
    )

    private fun sha256(value: ByteArray) = MessageDigest.getInstance("SHA-256").digest(value)

    private fun classify(signers: SignerRead, rule: SingleSignerRotationRule = SingleSignerRotationRule.CURRENT_ONLY) =
        AndroidSigningIdentity.classify(policy(rule), "com.raldevex.citadel", "production", 1L, signers)

    /**
     * One signer with its past signers as history; the last argument is false here and true in the
     * multi-signer reads.
     */
    private fun single(signer: ByteArray, vararg history: ByteArray) = SignerRead.Available(listOf(signer), history.toList(), false)

    @Test
    fun aSingleSignerMatchesTheCurrentOrALineageFromIt() {
        assertEquals(SigningComparison.MATCH, classify(single(current)))
        assertEquals(SigningComparison.MISMATCH, classify(single(other)))
        // Under CURRENT_ONLY, a rotated signer is refused even with the current one in its
        // history.
        assertEquals(SigningComparison.MISMATCH, classify(single(next, current)))
        val rotation = SingleSignerRotationRule.NEXT_WITH_CURRENT_LINEAGE
        assertEquals(SigningComparison.MATCH, classify(single(next, current), rotation))
        assertEquals(SigningComparison.MISMATCH, classify(single(next, other), rotation))
        // Without history, the lineage from current cannot be shown, so the read is unavailable
        // rather than a mismatch.
        assertEquals(SigningComparison.PROBE_UNAVAILABLE, classify(single(next), rotation))
        assertEquals(SigningComparison.PROBE_UNAVAILABLE, classify(SignerRead.Unavailable))
        // With no policy at all, the result is NOT_CONFIGURED.
        assertEquals(SigningComparison.NOT_CONFIGURED, AndroidSigningIdentity.classify(null, "com.raldevex.citadel", "production", 1L, single(current)))
    }

    @Test
    fun multipleSignersMustAllBeApproved() {
        // Each of several signers must be current or next: one unknown signer is a mismatch, and a
        // repeated signer makes the read unavailable.
        assertEquals(SigningComparison.MATCH, classify(SignerRead.Available(listOf(current, next), emptyList(), true)))
        assertEquals(SigningComparison.MISMATCH, classify(SignerRead.Available(listOf(current, other), emptyList(), true)))
        assertEquals(SigningComparison.PROBE_UNAVAILABLE, classify(SignerRead.Available(listOf(current, current), emptyList(), true)))
    }
}
