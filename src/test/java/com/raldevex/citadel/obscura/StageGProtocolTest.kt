/*
 * Tests for StageGProtocol's request and response frames: encoding, parsing and ECDSA signature
 * verification over freshly generated P-256 keys. successor signs requests and server signs
 * responses. Each verify call maps one fault to its own Outcome, so each case changes one input
 * from a valid frame and signature. Distinct fixed byte patterns fill the transaction, challenge,
 * leaf certificate and leaf SPKI digest, so a swapped field shows up as a mismatch.
 */
package com.raldevex.citadel.obscura

import com.raldevex.citadel.obscura.StageGProtocol.DecisionCategory
import com.raldevex.citadel.obscura.StageGProtocol.Outcome
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec

class StageGProtocolTest {
    /**
     * secp256r1 keys with SHA256withECDSA give DER signatures short enough for nonCanonical's
     * single-byte lengths.
     */
    private fun ecKey(): KeyPair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    private val successor = ecKey()
    private val server = ecKey()
    private val transaction = ByteArray(32) { 1 }
    private val challenge = ByteArray(32) { 2 }
    private val leafCertificate = ByteArray(32) { 3 }
    private val leafSpki = ByteArray(32) { 4 }
    /**
     * A fixed clock in milliseconds keeps the time-window cases deterministic.
     */
    private val now = 1_800_000_000_000L

    private fun sign(key: KeyPair, data: ByteArray): ByteArray =
        Signature.getInstance("SHA256withECDSA").apply { initSign(key.private); update(data) }.sign()

    /** The same signature with r given a redundant leading zero byte. */
    private fun nonCanonical(der: ByteArray): ByteArray {
        // This assumes the DER layout 0x30, total length, 0x02, r length at index 3, then r, with
        // s after its own 0x02 and length byte. Single-byte lengths hold here because a P-256 body
        // stays under 128 bytes.
        val r = der.copyOfRange(4, 4 + der[3])
        val s = der.copyOfRange(4 + der[3] + 2, der.size)
        // A leading 0 keeps r's integer value but breaks minimal DER, so only a verifier that
        // demands canonical encoding rejects it.
        val body = byteArrayOf(2, (r.size + 1).toByte(), 0) + r + byteArrayOf(2, s.size.toByte()) + s
        return byteArrayOf(0x30, body.size.toByte()) + body
    }

    /**
     * Only challenge can be overridden; the other expected values always match the frame built
     * below.
     */
    private fun verifyRequest(frame: ByteArray, signature: ByteArray, challenge: ByteArray = this.challenge) =
        StageGProtocol.verifyRequestProof(frame, signature, successor.public.encoded, transaction, challenge, leafCertificate, leafSpki, "citadel.attest", "verifier.lab")

    @Test
    fun aRequestRoundTripsAndItsProofReachesEachOutcome() {
        // The encoded frame is exactly the byte string the successor key signs.
        val frame = StageGProtocol.encodeRequestBinding(StageGProtocol.RequestBinding(transaction, challenge, leafCertificate, leafSpki, "citadel.attest", "verifier.lab"))!!
        val parsed = StageGProtocol.parseRequestBinding(frame)!!
        assertTrue(parsed.challengeCopy().contentEquals(challenge) && parsed.leafSpkiDigestCopy().contentEquals(leafSpki))
        assertEquals("verifier.lab", parsed.audience)

        val signature = sign(successor, frame)
        assertEquals(Outcome.REQUEST_VALID, verifyRequest(frame, signature))
        // A trailing byte gives MALFORMED rather than a signature failure, so the frame is checked
        // before the signature.
        assertEquals(Outcome.REQUEST_MALFORMED, verifyRequest(frame + 0, signature))
        // This is a valid signature, but from the wrong key.
        assertEquals(Outcome.REQUEST_SIGNATURE_INVALID, verifyRequest(frame, sign(server, frame)))
        assertEquals(Outcome.REQUEST_SIGNATURE_INVALID, verifyRequest(frame, nonCanonical(signature)))
        // Frame and signature are valid; only the expected challenge differs from the one bound in
        // the frame.
        assertEquals(Outcome.REQUEST_BINDING_MISMATCH, verifyRequest(frame, signature, challenge = ByteArray(32)))
        // A 31-byte challenge cannot be encoded, and encode returns null instead of throwing.
        assertNull(StageGProtocol.encodeRequestBinding(StageGProtocol.RequestBinding(transaction, ByteArray(31), leafCertificate, leafSpki, "citadel.attest", "verifier.lab")))
    }

    /**
     * issue defaults to now, and expiry is always 60,000 ms after issue; registered is the leaf
     * digest the response names.
     */
    private fun response(category: DecisionCategory, reason: String, registered: ByteArray, issue: Long = now, keyId: String = "server-1") =
        StageGProtocol.ResponseFrame(transaction, "citadel.attest", "verifier.lab", category, reason, "policy-7", issue, issue + 60_000, keyId, registered)

    /**
     * The default key is active from 1 ms before now until 1,000,000 ms after, is not revoked, and
     * holds the server's public key.
     */
    private fun policy(keyId: String = "server-1", activation: Long = now - 1, expiry: Long = now + 1_000_000, revoked: Boolean = false) =
        StageGProtocol.ResponseVerificationKeyPolicy(keyId, server.public.encoded, activation, expiry, revoked)

    /**
     * Two 300,000 ms tolerances are passed. The time cases below show a response refused 300,001
     * ms past its expiry and 300,001 ms before its issue time.
     */
    private fun verifyResponse(
        frame: ByteArray,
        signature: ByteArray = sign(server, frame),
        transaction: ByteArray = this.transaction,
        nowMs: Long = now,
        policy: StageGProtocol.ResponseVerificationKeyPolicy = policy(),
    ) = StageGProtocol.verifyResponse(frame, signature, transaction, "citadel.attest", "verifier.lab", leafSpki, nowMs, 300_000, 300_000, policy)

    @Test
    fun aResponseRoundTripsAndItsVerificationReachesEachOutcome() {
        val accepted = StageGProtocol.encodeResponseUnsigned(response(DecisionCategory.ACCEPTED, "attestation_accepted", leafSpki))!!
        val parsed = StageGProtocol.parseResponseUnsigned(accepted)!!
        // All six scalar fields survive the round trip unchanged.
        assertEquals(listOf<Any>(DecisionCategory.ACCEPTED, "attestation_accepted", "policy-7", now, now + 60_000, "server-1"),
            listOf(parsed.category, parsed.reasonCode, parsed.policyVersion, parsed.issueTimeMs, parsed.expiryTimeMs, parsed.serverKeyId))
        assertTrue(parsed.registeredLeafSpkiDigestCopy().contentEquals(leafSpki))
        // Reasons and digests must fit the category.
        assertNull(StageGProtocol.encodeResponseUnsigned(response(DecisionCategory.REJECTED, "chain_rejected", leafSpki)))
        assertNull(StageGProtocol.encodeResponseUnsigned(response(DecisionCategory.ACCEPTED, "chain_rejected", leafSpki)))

        // REJECTED and UNAVAILABLE frames pass signature and binding checks like ACCEPTED ones,
        // and each maps to its own outcome.
        assertEquals(Outcome.RESPONSE_ACCEPTED, verifyResponse(accepted))
        val rejected = StageGProtocol.encodeResponseUnsigned(response(DecisionCategory.REJECTED, "chain_rejected", ByteArray(32)))!!
        assertEquals(Outcome.RESPONSE_REJECTED, verifyResponse(rejected))
        val unavailable = StageGProtocol.encodeResponseUnsigned(response(DecisionCategory.UNAVAILABLE, "verifier_unavailable", ByteArray(32)))!!
        assertEquals(Outcome.RESPONSE_UNAVAILABLE, verifyResponse(unavailable))

        // Dropping the last byte makes the frame malformed.
        assertEquals(Outcome.RESPONSE_MALFORMED, verifyResponse(accepted.copyOf(accepted.size - 1)))
        // The frame is signed by the successor key instead of the server key.
        assertEquals(Outcome.RESPONSE_SIGNATURE_INVALID, verifyResponse(accepted, sign(successor, accepted)))
        assertEquals(Outcome.RESPONSE_SIGNATURE_INVALID, verifyResponse(accepted, nonCanonical(sign(server, accepted))))
        // The frame's transaction must equal the one the caller expects.
        assertEquals(Outcome.RESPONSE_BINDING_MISMATCH, verifyResponse(accepted, transaction = ByteArray(32)))
        val otherSuccessor = StageGProtocol.encodeResponseUnsigned(response(DecisionCategory.ACCEPTED, "attestation_accepted", ByteArray(32) { 9 }))!!
        // An ACCEPTED frame registering a different leaf digest fails binding, even though its
        // signature verifies.
        assertEquals(Outcome.RESPONSE_BINDING_MISMATCH, verifyResponse(otherSuccessor))
        // Expiry is now+60,000, so now+360,001 is 1 ms past the allowance; now-300,001 is 1 ms
        // before issue minus the allowance.
        assertEquals(Outcome.RESPONSE_TIME_INVALID, verifyResponse(accepted, nowMs = now + 60_000 + 300_001))
        assertEquals(Outcome.RESPONSE_TIME_INVALID, verifyResponse(accepted, nowMs = now - 300_001))
        // The key cases are revoked, wrong key id, activation after now, and expiry before now.
        // Each gives RESPONSE_KEY_INVALID although the signature verifies.
        assertEquals(Outcome.RESPONSE_KEY_INVALID, verifyResponse(accepted, policy = policy(revoked = true)))
        assertEquals(Outcome.RESPONSE_KEY_INVALID, verifyResponse(accepted, policy = policy(keyId = "server-2")))
        assertEquals(Outcome.RESPONSE_KEY_INVALID, verifyResponse(accepted, policy = policy(activation = now + 1)))
        assertEquals(Outcome.RESPONSE_KEY_INVALID, verifyResponse(accepted, policy = policy(expiry = now - 2)))
    }
}
