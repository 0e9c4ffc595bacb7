/*
 * Encodes, parses and verifies two signed binary frames: a request frame tying a transaction and
 * challenge to a leaf certificate and its key, and a response frame carrying an accept, reject or
 * unavailable decision. Encoders use Writer and return null on any invalid field, while parsers
 * use Reader and return null unless every field, length and pattern checks out and no bytes
 * remain. verifyRequestProof and verifyResponse parse the frame first, then check an ECDSA P-256
 * signature over the exact frame bytes, and only then compare fields against caller-supplied
 * expectations. The response path adds time-window and key-policy checks, and each failure maps to
 * a distinct Outcome.
 */
package com.raldevex.citadel.obscura

import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.X509EncodedKeySpec

/**
 * Implementation of the Stage G request/response
 * authorization track.
 */
internal object StageGProtocol {
    /**
     * Written as a big-endian u16 right after the magic, and parsers reject any other value.
     */
    private const val VERSION: Int = 1
    /**
     * Byte length of every digest field, transaction reference and challenge, matching the SHA-256
     * output of sha256.
     */
    private const val DIGEST_SIZE: Int = 32
    private const val MAX_TEXT: Int = 64
    /**
     * Worked size of the largest request: 8 magic + 2 version + (2+32) + (2+32) + 32 + 32 + (2+64)
     * + (2+64) = 274, with purpose and audience at their 64-character pattern maximum.
     */
    private const val MAX_REQUEST_FRAME: Int = 274
    /**
     * Upper bound on a response frame; with every text field at 64 characters the encoding comes
     * to 423 bytes, so this cap is never the limiting check for well-formed input.
     */
    private const val MAX_RESPONSE_FRAME: Int = 512
    private const val MAX_SIGNATURE_SIZE: Int = 256
    /**
     * Ceilings for the caller-supplied skew and lifetime arguments in validTime; larger values
     * make the response time check fail instead of being clamped.
     */
    private const val MAX_SKEW_MS: Long = 300_000L
    private const val MAX_RESPONSE_LIFETIME_MS: Long = 300_000L
    /**
     * The only reason code an ACCEPTED response may carry, enforced by responseInvariant.
     */
    private const val ACCEPTED_REASON: String = "attestation_accepted"

    /**
     * Eight-byte ASCII prefixes that keep request and response frames distinct, so a signed frame
     * of one kind cannot parse as the other.
     */
    private val REQUEST_MAGIC: ByteArray =
        "CITOBSGQ".toByteArray(Charsets.US_ASCII)
    private val RESPONSE_MAGIC: ByteArray =
        "CITOBSGR".toByteArray(Charsets.US_ASCII)

    /**
     * Lowercase identifiers of 3 to 64 characters; also applied to audience fields, so audience
     * and purpose share one format.
     */
    private val PURPOSE_PATTERN: Regex = Regex("[a-z][a-z0-9_.-]{2,63}")
    private val REASON_PATTERN: Regex = Regex("[a-z][a-z0-9_]{2,63}")
    /**
     * Used for policy version and key id: 1 to 64 characters starting with a letter or digit,
     * which is also why Reader.ascii rejects zero-length text.
     */
    private val ID_PATTERN: Regex = Regex("[A-Za-z0-9][A-Za-z0-9_.-]{0,63}")

    /**
     * Reason codes allowed with REJECTED; responseInvariant requires the reason to be in this set
     * and the registered digest to be all zero bytes.
     */
    private val REJECTED_REASONS = setOf(
        "challenge_mismatch",
        "chain_rejected",
        "application_identity_rejected",
        "key_properties_rejected",
        "boot_state_rejected",
        "patch_policy_rejected",
        "registration_rejected"
    )

    /**
     * Reason codes allowed with UNAVAILABLE, under the same all-zero-digest rule as rejections.
     */
    private val UNAVAILABLE_REASONS = setOf(
        "transport_unavailable",
        "verifier_unavailable",
        "unsupported_evidence",
        "malformed_evidence",
        "policy_material_unavailable",
        "response_authentication_failed"
    )

    /**
     * Wire value is a single byte written by Writer.u8 and looked up by fromCode on parse.
     */
    enum class DecisionCategory(val code: Int) {
        ACCEPTED(1),
        REJECTED(2),
        UNAVAILABLE(3);

        companion object {
            /**
             * Returns null for any unlisted code, for example 0 or 4, which makes
             * parseResponseUnsigned reject the frame.
             */
            fun fromCode(code: Int): DecisionCategory? {
                return entries.firstOrNull { it.code == code }
            }
        }
    }

    enum class Outcome {
        REQUEST_VALID,
        REQUEST_MALFORMED,
        REQUEST_SIGNATURE_INVALID,
        REQUEST_BINDING_MISMATCH,
        RESPONSE_ACCEPTED,
        RESPONSE_REJECTED,
        RESPONSE_UNAVAILABLE,
        RESPONSE_MALFORMED,
        RESPONSE_SIGNATURE_INVALID,
        RESPONSE_BINDING_MISMATCH,
        RESPONSE_TIME_INVALID,
        RESPONSE_KEY_INVALID
    }

    /**
     * Holds request fields with byte arrays copied on the way in and on every read, so no caller
     * can change the stored digests after construction or through a returned array.
     */
    class RequestBinding(
        transactionReference: ByteArray,
        challenge: ByteArray,
        leafCertificateDigest: ByteArray,
        leafSpkiDigest: ByteArray,
        val purpose: String,
        val audience: String
    ) {
        private val transaction: ByteArray = transactionReference.copyOf()
        private val challengeValue: ByteArray = challenge.copyOf()
        private val certificateDigest: ByteArray = leafCertificateDigest.copyOf()
        private val spkiDigest: ByteArray = leafSpkiDigest.copyOf()

        fun transactionCopy(): ByteArray = transaction.copyOf()
        fun challengeCopy(): ByteArray = challengeValue.copyOf()
        fun leafCertificateDigestCopy(): ByteArray = certificateDigest.copyOf()
        fun leafSpkiDigestCopy(): ByteArray = spkiDigest.copyOf()

        /**
         * Reports only lengths, so digest bytes and the purpose and audience text never appear in
         * string output.
         */
        override fun toString(): String {
            return "RequestBinding(version=1," +
                "purposeLength=${purpose.length}," +
                "audienceLength=${audience.length})"
        }
    }

    /**
     * Decoded or to-be-encoded response fields; the byte arrays are copied in and out the same way
     * as in RequestBinding, and construction performs no validation of its own.
     */
    class ResponseFrame(
        transactionReference: ByteArray,
        val purpose: String,
        val audience: String,
        val category: DecisionCategory,
        val reasonCode: String,
        val policyVersion: String,
        val issueTimeMs: Long,
        val expiryTimeMs: Long,
        val serverKeyId: String,
        registeredLeafSpkiDigest: ByteArray
    ) {
        private val transaction: ByteArray = transactionReference.copyOf()
        private val registeredDigest: ByteArray =
            registeredLeafSpkiDigest.copyOf()

        fun transactionCopy(): ByteArray = transaction.copyOf()
        fun registeredLeafSpkiDigestCopy(): ByteArray =
            registeredDigest.copyOf()

        override fun toString(): String {
            return "ResponseFrame(version=1," +
                "category=$category," +
                "reasonLength=${reasonCode.length}," +
                "policyLength=${policyVersion.length})"
        }
    }

    /**
     * Caller-provided description of the response-signing key: its SPKI bytes, the id it must
     * match, the window in which it may issue responses, and a revocation flag.
     */
    class ResponseVerificationKeyPolicy(
        val keyId: String,
        publicKeySpki: ByteArray,
        val activationTimeMs: Long,
        val expiryTimeMs: Long,
        val revoked: Boolean
    ) {
        private val spki: ByteArray = publicKeySpki.copyOf()

        fun publicKeySpkiCopy(): ByteArray = spki.copyOf()

        override fun toString(): String {
            return "ResponseVerificationKeyPolicy(" +
                "keyIdLength=${keyId.length}," +
                "revoked=$revoked)"
        }
    }

    /**
     * Fields are validated before any bytes are written; a wrong digest length, a text field
     * failing its pattern, or any exception from Writer yields null instead of a partial frame.
     */
    fun encodeRequestBinding(binding: RequestBinding): ByteArray? {
        return try {
            val transaction = binding.transactionCopy()
            val challenge = binding.challengeCopy()
            val certificate = binding.leafCertificateDigestCopy()
            val spki = binding.leafSpkiDigestCopy()
            val purpose = ascii(binding.purpose, PURPOSE_PATTERN)
                ?: return null
            val audience = ascii(binding.audience, PURPOSE_PATTERN)
                ?: return null

            if (transaction.size != DIGEST_SIZE ||
                challenge.size != DIGEST_SIZE ||
                certificate.size != DIGEST_SIZE ||
                spki.size != DIGEST_SIZE
            ) {
                return null
            }

            val writer = Writer(MAX_REQUEST_FRAME)
            writer.bytes(REQUEST_MAGIC)
            writer.u16(VERSION)
            // Transaction and challenge carry a u16 length prefix, while the two leaf digests that
            // follow are written bare; the parser mirrors this with sizedExact versus fixed.
            writer.sized(transaction)
            writer.sized(challenge)
            writer.bytes(certificate)
            writer.bytes(spki)
            writer.sized(purpose)
            writer.sized(audience)
            writer.result()
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Frames over the size cap are rejected before any reading, and every field must appear in
     * encoder order with nothing left over, so each accepted frame has exactly one byte form.
     */
    fun parseRequestBinding(frame: ByteArray): RequestBinding? {
        return try {
            if (frame.size > MAX_REQUEST_FRAME) return null
            val reader = Reader(frame)
            if (!reader.exact(REQUEST_MAGIC) ||
                reader.u16() != VERSION
            ) {
                return null
            }
            val transaction = reader.sizedExact(DIGEST_SIZE) ?: return null
            val challenge = reader.sizedExact(DIGEST_SIZE) ?: return null
            val certificate = reader.fixed(DIGEST_SIZE) ?: return null
            val spki = reader.fixed(DIGEST_SIZE) ?: return null
            val purpose = reader.ascii(PURPOSE_PATTERN) ?: return null
            val audience = reader.ascii(PURPOSE_PATTERN) ?: return null
            if (!reader.finished()) return null
            RequestBinding(
                transaction,
                challenge,
                certificate,
                spki,
                purpose,
                audience
            )
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Order matters: the frame is parsed first, so malformed bytes are reported as
     * REQUEST_MALFORMED even when the signature would fail as well. Field comparison runs only
     * after the signature over the raw frame bytes verifies with the successor key.
     */
    fun verifyRequestProof(
        frame: ByteArray,
        signature: ByteArray,
        successorPublicKeySpki: ByteArray,
        expectedTransaction: ByteArray,
        expectedChallenge: ByteArray,
        expectedLeafCertificateDigest: ByteArray,
        expectedLeafSpkiDigest: ByteArray,
        expectedPurpose: String,
        expectedAudience: String
    ): Outcome {
        val parsed = parseRequestBinding(frame)
            ?: return Outcome.REQUEST_MALFORMED

        if (!verifySignature(
                frame,
                signature,
                successorPublicKeySpki
            )
        ) {
            return Outcome.REQUEST_SIGNATURE_INVALID
        }

        return if (requestBindingsMatch(
                parsed,
                expectedTransaction,
                expectedChallenge,
                expectedLeafCertificateDigest,
                expectedLeafSpkiDigest,
                expectedPurpose,
                expectedAudience
            )
        ) {
            Outcome.REQUEST_VALID
        } else {
            Outcome.REQUEST_BINDING_MISMATCH
        }
    }

    /**
     * Runs responseInvariant before encoding, so a response with an unknown reason for its
     * category, a non-zero digest on a rejection, or reversed times cannot be encoded.
     */
    fun encodeResponseUnsigned(response: ResponseFrame): ByteArray? {
        return try {
            if (!responseInvariant(response)) return null
            val transaction = response.transactionCopy()
            val purpose = ascii(response.purpose, PURPOSE_PATTERN)
                ?: return null
            val audience = ascii(response.audience, PURPOSE_PATTERN)
                ?: return null
            val reason = ascii(response.reasonCode, REASON_PATTERN)
                ?: return null
            val policyVersion = ascii(response.policyVersion, ID_PATTERN)
                ?: return null
            val serverKeyId = ascii(response.serverKeyId, ID_PATTERN)
                ?: return null
            if (transaction.size != DIGEST_SIZE) return null

            val writer = Writer(MAX_RESPONSE_FRAME)
            writer.bytes(RESPONSE_MAGIC)
            writer.u16(VERSION)
            writer.sized(transaction)
            writer.sized(purpose)
            writer.sized(audience)
            writer.u8(response.category.code)
            writer.sized(reason)
            writer.sized(policyVersion)
            // Timestamps go out as eight big-endian bytes; Writer.u64 throws on negatives, which
            // the catch turns into null.
            writer.u64(response.issueTimeMs)
            writer.u64(response.expiryTimeMs)
            writer.sized(serverKeyId)
            writer.bytes(response.registeredLeafSpkiDigestCopy())
            writer.result()
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Mirrors encodeResponseUnsigned field for field, then applies responseInvariant to the
     * decoded values, so parsing enforces the same category and reason rules as encoding.
     */
    fun parseResponseUnsigned(frame: ByteArray): ResponseFrame? {
        return try {
            if (frame.size > MAX_RESPONSE_FRAME) return null
            val reader = Reader(frame)
            if (!reader.exact(RESPONSE_MAGIC) ||
                reader.u16() != VERSION
            ) {
                return null
            }
            val transaction = reader.sizedExact(DIGEST_SIZE) ?: return null
            val purpose = reader.ascii(PURPOSE_PATTERN) ?: return null
            val audience = reader.ascii(PURPOSE_PATTERN) ?: return null
            // A missing byte and an unknown category code both end parsing with null.
            val category = DecisionCategory.fromCode(reader.u8() ?: return null)
                ?: return null
            val reason = reader.ascii(REASON_PATTERN) ?: return null
            val policyVersion = reader.ascii(ID_PATTERN) ?: return null
            val issueTime = reader.u64() ?: return null
            val expiryTime = reader.u64() ?: return null
            val serverKeyId = reader.ascii(ID_PATTERN) ?: return null
            val registered = reader.fixed(DIGEST_SIZE) ?: return null
            if (!reader.finished()) return null
            val parsed = ResponseFrame(
                transaction,
                purpose,
                audience,
                category,
                reason,
                policyVersion,
                issueTime,
                expiryTime,
                serverKeyId,
                registered
            )
            if (responseInvariant(parsed)) parsed else null
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Returns the first failing check in this sequence: structure, key policy shape, signature,
     * transaction and purpose binding, time window, key binding, and finally the successor digest
     * for accepted decisions.
     */
    @Suppress("LongParameterList")
    fun verifyResponse(
        frame: ByteArray,
        signature: ByteArray,
        expectedTransaction: ByteArray,
        expectedPurpose: String,
        expectedAudience: String,
        expectedSuccessorLeafSpkiDigest: ByteArray,
        nowMs: Long,
        allowedSkewMs: Long,
        maximumResponseLifetimeMs: Long,
        policy: ResponseVerificationKeyPolicy
    ): Outcome {
        val parsed = parseResponseUnsigned(frame)
            ?: return Outcome.RESPONSE_MALFORMED

        // Policy shape is checked before the signature so a malformed key or id reports
        // RESPONSE_KEY_INVALID rather than a signature failure.
        if (!validPolicyStructure(policy)) {
            return Outcome.RESPONSE_KEY_INVALID
        }

        if (!verifySignature(
                frame,
                signature,
                policy.publicKeySpkiCopy()
            )
        ) {
            return Outcome.RESPONSE_SIGNATURE_INVALID
        }

        // Binding fields are compared only after the signature verifies, so a mismatch outcome
        // always refers to an authenticated frame.
        if (!constantEqual(
                parsed.transactionCopy(),
                expectedTransaction
            ) ||
            parsed.purpose != expectedPurpose ||
            parsed.audience != expectedAudience
        ) {
            return Outcome.RESPONSE_BINDING_MISMATCH
        }

        if (!validTime(
                parsed,
                nowMs,
                allowedSkewMs,
                maximumResponseLifetimeMs
            )
        ) {
            return Outcome.RESPONSE_TIME_INVALID
        }

        // Revocation, key id match and issue-time window are checked after the time check, so an
        // expired response is reported as RESPONSE_TIME_INVALID even if its key is also revoked.
        if (!validPolicyBinding(policy, parsed)) {
            return Outcome.RESPONSE_KEY_INVALID
        }

        // Only accepted responses carry a real registered digest; rejected and unavailable frames
        // hold all zero bytes by invariant, so the comparison is skipped for them.
        if (parsed.category == DecisionCategory.ACCEPTED &&
            !constantEqual(
                parsed.registeredLeafSpkiDigestCopy(),
                expectedSuccessorLeafSpkiDigest
            )
        ) {
            return Outcome.RESPONSE_BINDING_MISMATCH
        }

        return when (parsed.category) {
            DecisionCategory.ACCEPTED -> Outcome.RESPONSE_ACCEPTED
            DecisionCategory.REJECTED -> Outcome.RESPONSE_REJECTED
            DecisionCategory.UNAVAILABLE -> Outcome.RESPONSE_UNAVAILABLE
        }
    }

    fun sha256(value: ByteArray): ByteArray {
        return MessageDigest.getInstance("SHA-256").digest(value)
    }

    /**
     * Uses constantEqual for each byte field and plain string equality for purpose and audience;
     * every field must match for a true result.
     */
    private fun requestBindingsMatch(
        parsed: RequestBinding,
        tx: ByteArray,
        challenge: ByteArray,
        certDigest: ByteArray,
        spkiDigest: ByteArray,
        purpose: String,
        audience: String
    ): Boolean {
        return constantEqual(parsed.transactionCopy(), tx) &&
            constantEqual(parsed.challengeCopy(), challenge) &&
            constantEqual(
                parsed.leafCertificateDigestCopy(),
                certDigest
            ) &&
            constantEqual(
                parsed.leafSpkiDigestCopy(),
                spkiDigest
            ) &&
            parsed.purpose == purpose &&
            parsed.audience == audience
    }

    /**
     * Requires non-negative times with issue not after expiry, a 32-byte registered digest, and a
     * reason and digest consistent with the category: non-zero for ACCEPTED, all zero otherwise.
     */
    private fun responseInvariant(response: ResponseFrame): Boolean {
        if (response.issueTimeMs < 0L ||
            response.expiryTimeMs < 0L ||
            response.issueTimeMs > response.expiryTimeMs
        ) {
            return false
        }

        val registered = response.registeredLeafSpkiDigestCopy()
        if (registered.size != DIGEST_SIZE) return false
        val allZero = registered.all { it == 0.toByte() }

        return when (response.category) {
            DecisionCategory.ACCEPTED ->
                response.reasonCode == ACCEPTED_REASON && !allZero
            DecisionCategory.REJECTED ->
                response.reasonCode in REJECTED_REASONS && allZero
            DecisionCategory.UNAVAILABLE ->
                response.reasonCode in UNAVAILABLE_REASONS && allZero
        }
    }

    /**
     * Checks only the policy's own fields: a non-negative activation, expiry not before
     * activation, a well-formed key id, and an SPKI that parses as a P-256 key.
     */
    private fun validPolicyStructure(
        policy: ResponseVerificationKeyPolicy
    ): Boolean {
        return policy.activationTimeMs >= 0L &&
            policy.expiryTimeMs >= policy.activationTimeMs &&
            ascii(policy.keyId, ID_PATTERN) != null &&
            approvedPublicKey(policy.publicKeySpkiCopy()) != null
    }

    /**
     * Issue time must fall inside the key's window including both ends; for example activation
     * 1000 and expiry 5000 accept issue times from 1000 to 5000.
     */
    private fun validPolicyBinding(
        policy: ResponseVerificationKeyPolicy,
        response: ResponseFrame
    ): Boolean {
        return !policy.revoked &&
            policy.keyId == response.serverKeyId &&
            policy.activationTimeMs <= response.issueTimeMs &&
            response.issueTimeMs <= policy.expiryTimeMs
    }

    /**
     * Rejects out-of-range arguments first, then requires the response lifetime to fit the
     * caller's maximum and the response to overlap the window now plus or minus skew.
     */
    private fun validTime(
        response: ResponseFrame,
        nowMs: Long,
        skewMs: Long,
        maxLifetimeMs: Long
    ): Boolean {
        if (nowMs < 0L ||
            skewMs !in 0..MAX_SKEW_MS ||
            maxLifetimeMs !in 1..MAX_RESPONSE_LIFETIME_MS
        ) {
            return false
        }
        // Cannot go negative here because responseInvariant already ensured issue is not after
        // expiry.
        val lifetime = response.expiryTimeMs - response.issueTimeMs
        if (lifetime !in 0..maxLifetimeMs) return false
        // Guards the addition below against Long overflow.
        if (nowMs > Long.MAX_VALUE - skewMs) return false
        val latestStart = nowMs + skewMs
        // Worked example: now 1,000,000 and skew 300,000 give a latest start of 1,300,000 and an
        // earliest expiry of 700,000; with now below skew the floor is clamped to 0 instead of
        // going negative.
        val earliestExpiry = if (nowMs >= skewMs) {
            nowMs - skewMs
        } else {
            0L
        }
        return response.issueTimeMs <= latestStart &&
            response.expiryTimeMs >= earliestExpiry
    }

    /**
     * Any failure, whether a key outside P-256, a non-canonical signature, or a provider
     * exception, becomes false rather than propagating.
     */
    private fun verifySignature(
        frame: ByteArray,
        signature: ByteArray,
        spki: ByteArray
    ): Boolean {
        return try {
            val key = approvedPublicKey(spki) ?: return false
            // Rejecting non-minimal DER and out-of-range r or s before verification means each
            // valid signature has one accepted byte form.
            if (!canonicalEcdsa(signature, key.params.order)) return false
            Signature.getInstance("SHA256withECDSA").apply {
                initVerify(key)
                update(frame)
            }.verify(signature)
        } catch (_: Exception) {
            false
        }
    }

    /**
     * The SPKI is decoded as X.509 and kept only if it yields an EC public key whose curve
     * parameters equal secp256r1; other curves and key types give null.
     */
    private fun approvedPublicKey(spki: ByteArray): ECPublicKey? {
        return try {
            val factory = KeyFactory.getInstance("EC")
            val key = factory.generatePublic(
                X509EncodedKeySpec(spki.copyOf())
            ) as? ECPublicKey ?: return null
            if (key.algorithm != "EC" ||
                !sameCurve(key.params, expectedCurve())
            ) {
                return null
            }
            key
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Built again on each call from the platform's named-curve parameters.
     */
    private fun expectedCurve(): ECParameterSpec {
        val parameters = AlgorithmParameters.getInstance("EC")
        parameters.init(ECGenParameterSpec("secp256r1"))
        return parameters.getParameterSpec(ECParameterSpec::class.java)
    }

    /**
     * Compares curve, generator, order and cofactor, so a key carrying explicit parameters equal
     * to P-256 also passes.
     */
    private fun sameCurve(
        actual: ECParameterSpec,
        expected: ECParameterSpec
    ): Boolean {
        return actual.curve == expected.curve &&
            actual.generator == expected.generator &&
            actual.order == expected.order &&
            actual.cofactor == expected.cofactor
    }

    /**
     * Accepts only a DER SEQUENCE of exactly two INTEGERs with short-form lengths covering the
     * whole buffer, each positive and minimal, with both r and s in 1 to order minus one.
     */
    private fun canonicalEcdsa(
        der: ByteArray,
        order: BigInteger
    ): Boolean {
        return try {
            // Eight bytes is the smallest such encoding: 2 for the sequence header plus 3 for each
            // one-byte integer.
            if (der.size !in 8..MAX_SIGNATURE_SIZE) return false
            var cursor = 0

            fun next(): Int? {
                if (cursor >= der.size) return null
                return der[cursor++].toInt() and 0xff
            }

            // Reads a positive, minimally encoded DER INTEGER.
            fun readInteger(): BigInteger? {
                if (cursor + 2 > der.size) return null
                if ((der[cursor++].toInt() and 0xff) != 0x02) {
                    return null
                }
                val length = der[cursor++].toInt() and 0xff
                // Only short-form lengths below 0x80 are accepted; long-form lengths cause
                // rejection.
                if (length == 0 || length >= 0x80 ||
                    cursor + length > der.size
                ) {
                    return null
                }
                val firstContentByte = der[cursor].toInt() and 0xff
                // A set high bit on the first content byte would encode a negative number.
                if ((der[cursor].toInt() and 0x80) != 0) {
                    return null
                }
                var start = cursor
                // A leading zero is allowed only when needed to clear the sign bit of the next
                // byte; for example 00 7F is rejected as non-minimal while 00 80 is accepted, and
                // the zero is skipped when building the value.
                if (firstContentByte == 0) {
                    if (length == 1 ||
                        (der[cursor + 1].toInt() and 0x80) == 0
                    ) {
                        return null
                    }
                    start += 1
                }
                val valueLength = length - firstContentByte.let {
                    if (it == 0) 1 else 0
                }
                val value = BigInteger(
                    1,
                    der.copyOfRange(start, start + valueLength)
                )
                cursor += length
                return value
            }

            if (next() != 0x30) return false
            val length = next() ?: return false
            // The outer length must account for every byte after the two header bytes, so trailing
            // data is rejected.
            if (length >= 0x80 || length != der.size - 2) return false
            val r = readInteger() ?: return false
            val s = readInteger() ?: return false
            if (cursor != der.size) return false
            r >= BigInteger.ONE && r < order &&
                s >= BigInteger.ONE && s < order
        } catch (_: Exception) {
            false
        }
    }

    /**
     * MessageDigest.isEqual compares contents without stopping at the first differing byte; arrays
     * of different lengths compare unequal.
     */
    private fun constantEqual(
        left: ByteArray,
        right: ByteArray
    ): Boolean = MessageDigest.isEqual(left, right)

    /**
     * Returns the US-ASCII bytes only when the whole string matches the pattern and every
     * character is printable, otherwise null.
     */
    private fun ascii(value: String, pattern: Regex): ByteArray? {
        if (!pattern.matches(value)) return null
        for (character in value) {
            if (character !in ' '..'~') return null
        }
        return value.toByteArray(Charsets.US_ASCII)
    }

    /**
     * Works on its own copy of the input with a single forward cursor; every read either advances
     * past the bytes it returned or returns null.
     */
    private class Reader(value: ByteArray) {
        private val bytes: ByteArray = value.copyOf()
        private var cursor: Int = 0

        fun exact(expected: ByteArray): Boolean {
            val actual = fixed(expected.size) ?: return false
            return actual.contentEquals(expected)
        }

        fun u8(): Int? {
            if (cursor >= bytes.size) return null
            return bytes[cursor++].toInt() and 0xff
        }

        fun u16(): Int? {
            val high = u8() ?: return null
            val low = u8() ?: return null
            return (high shl 8) or low
        }

        /**
         * Rejects values with the top bit set, so only non-negative Longs decode, matching
         * Writer.u64.
         */
        fun u64(): Long? {
            if (bytes.size - cursor < 8) return null
            if ((bytes[cursor].toInt() and 0x80) != 0) return null
            var value = 0L
            repeat(8) {
                value = (value shl 8) or
                    (bytes[cursor++].toLong() and 0xFFL)
            }
            return value
        }

        fun fixed(length: Int): ByteArray? {
            // Comparing against the remaining count instead of computing cursor plus length keeps
            // a huge length from overflowing.
            if (length < 0 || length > bytes.size - cursor) return null
            val result = bytes.copyOfRange(cursor, cursor + length)
            cursor += length
            return result
        }

        /**
         * Succeeds only when the u16 prefix equals the expected length, so a 31- or 33-byte digest
         * field fails.
         */
        fun sizedExact(length: Int): ByteArray? {
            if (u16() != length) return null
            return fixed(length)
        }

        /**
         * Reads a u16 length of 1 to 64, then that many bytes, each printable ASCII, and finally
         * requires a full pattern match.
         */
        fun ascii(pattern: Regex): String? {
            val length = u16() ?: return null
            if (length !in 1..MAX_TEXT) return null
            val encoded = fixed(length) ?: return null
            for (byte in encoded) {
                val value = byte.toInt() and 0xff
                if (value !in 0x20..0x7e) return null
            }
            val value = String(encoded, Charsets.US_ASCII)
            return if (pattern.matches(value)) value else null
        }

        fun finished(): Boolean = cursor == bytes.size
    }

    /**
     * Collects bytes in a list and checks the size cap both per byte array and at the end; numeric
     * writes are checked only by result.
     */
    private class Writer(private val maximum: Int) {
        private val output = ArrayList<Byte>()

        fun u8(value: Int) {
            output.add(value.toByte())
        }

        /**
         * Writes the low 16 bits big-endian; larger values lose their high bits, which is why
         * sized checks the length first.
         */
        fun u16(value: Int) {
            output.add((value ushr 8).toByte())
            output.add(value.toByte())
        }

        fun u64(value: Long) {
            require(value >= 0L)
            for (shift in 56 downTo 0 step 8) {
                output.add((value ushr shift).toByte())
            }
        }

        fun bytes(value: ByteArray) {
            // Written as a subtraction from the cap so the size test cannot overflow.
            require(output.size <= maximum - value.size)
            for (byte in value) output.add(byte)
        }

        fun sized(value: ByteArray) {
            require(value.size <= 0xFFFF)
            u16(value.size)
            bytes(value)
        }

        fun result(): ByteArray {
            require(output.size <= maximum) { "frame too large" }
            return ByteArray(output.size) { index -> output[index] }
        }
    }
}
