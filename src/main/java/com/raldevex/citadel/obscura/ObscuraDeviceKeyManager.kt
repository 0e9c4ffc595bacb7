/*
 * Manages one non-exportable P-256 signing key in the Android Keystore under a fixed alias: it
 * creates the key when missing, reports how it is backed, signs payloads and exports its encoded
 * public key. Each public operation takes the process-wide KEY_LOCK, then calls inspect(), which
 * asks the KeyPlatform for raw evidence and turns it into Compatible or Incompatible through
 * classify(). Only a Compatible key is ever used; every other state, and every caught exception,
 * becomes an Unavailable result rather than an error. KeyPlatform separates the decisions from
 * Keystore calls, so the primary constructor can be given any API level, StrongBox flag and
 * platform, while the Context constructor wires in AndroidKeyPlatform.
 */
package com.raldevex.citadel.obscura

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec

/**
 * Device-key primitive.
 *
 * Every use inspects a non-exportable P-256 signing key, classifies the backing, signs at most
 * 4 KiB, and bounds public-key export to 1 KiB.
 */
internal class ObscuraDeviceKeyManager(
    private val apiLevel: Int,
    private val strongBoxAdvertised: Boolean,
    private val platform: KeyPlatform,
) {

    /**
     * The && short-circuits, so below API 28 the flag is false and the package manager is never
     * asked about the StrongBox feature.
     */
    constructor(context: Context) : this(
        apiLevel = Build.VERSION.SDK_INT,
        strongBoxAdvertised = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE),
        platform = AndroidKeyPlatform(),
    )

    /**
     * An existing compatible key is reported with generatedWithStrongBox false, so on API 28–30 a
     * key reported as SECURE_HARDWARE is classed TEE here even if it was made with StrongBox. An
     * incompatible key is neither deleted nor replaced.
     */
    fun ensureKey(): DeviceKeyCapability = synchronized(KEY_LOCK) {
        when (val inspection = inspect()) {
            is KeyInspection.Compatible -> capability(inspection.backing, false)
            KeyInspection.Absent -> createAndClassify()
            is KeyInspection.Candidate -> unavailable()
            KeyInspection.Incompatible -> unavailable()
            KeyInspection.Unavailable -> unavailable()
        }
    }

    /**
     * Signs a payload of 1 to 4096 bytes with the device key.
     */
    internal fun sign(payload: ByteArray): KeySignatureResult = synchronized(KEY_LOCK) {
        // Checked before any Keystore work: a 4096-byte payload is signed, but an empty or
        // 4097-byte one returns Unavailable at once.
        if (payload.isEmpty() || payload.size > MAX_SIGNING_PAYLOAD_BYTES) {
            return@synchronized KeySignatureResult.Unavailable
        }
        try {
            // Inspection runs again on every call, including its sign-and-verify check, so a key
            // removed or changed between calls is never used.
            when (val inspection = inspect()) {
                is KeyInspection.Compatible -> {
                    val signature = platform.sign(KEY_ALIAS, payload.copyOf())
                    // A DER-encoded P-256 ECDSA signature is at most 72 bytes, so the 256-byte
                    // limit only rejects odd platform output; an empty array means the platform
                    // found no private key.
                    if (signature.isEmpty() || signature.size > MAX_SIGNATURE_BYTES) {
                        KeySignatureResult.Unavailable
                    } else {
                        KeySignatureResult.Signed(signature)
                    }
                }
                is KeyInspection.Candidate -> KeySignatureResult.Unavailable
                KeyInspection.Absent -> KeySignatureResult.Unavailable
                KeyInspection.Incompatible -> KeySignatureResult.Unavailable
                KeyInspection.Unavailable -> KeySignatureResult.Unavailable
            }
        } catch (e: Exception) {
            // Every platform or JCA failure becomes the same Unavailable, so callers cannot tell
            // failure causes apart.
            KeySignatureResult.Unavailable
        }
    }

    internal fun publicKey(): PublicKeyResult = synchronized(KEY_LOCK) {
        try {
            when (val inspection = inspect()) {
                is KeyInspection.Compatible -> {
                    val encoded = platform.publicKey(KEY_ALIAS)
                    // An X.509-encoded P-256 public key is 91 bytes, well under the 1024-byte
                    // limit; empty means no certificate was found.
                    if (encoded.isEmpty() || encoded.size > MAX_PUBLIC_KEY_BYTES) {
                        PublicKeyResult.Unavailable
                    } else {
                        PublicKeyResult.Available(encoded)
                    }
                }
                is KeyInspection.Candidate -> PublicKeyResult.Unavailable
                KeyInspection.Absent -> PublicKeyResult.Unavailable
                KeyInspection.Incompatible -> PublicKeyResult.Unavailable
                KeyInspection.Unavailable -> PublicKeyResult.Unavailable
            }
        } catch (e: Exception) {
            PublicKeyResult.Unavailable
        }
    }

    internal fun deleteExplicitly(authorization: KeyDeletionAuthorization): Boolean {
        // The check runs before taking the lock, so any other authorization returns false without
        // touching the Keystore.
        if (authorization != KeyDeletionAuthorization.EXPLICIT_ADMINISTRATIVE) return false
        return synchronized(KEY_LOCK) {
            try {
                platform.delete(KEY_ALIAS)
                true
            } catch (e: Exception) {
                false
            }
        }
    }

    /**
     * Generation reports only what the platform says; the key counts as created only once the
     * inspection below finds it Compatible.
     */
    private fun createAndClassify(): DeviceKeyCapability {
        // apiLevel is checked again because the primary constructor accepts any pair of apiLevel
        // and strongBoxAdvertised.
        val requestedStrongBox = apiLevel >= Build.VERSION_CODES.P && strongBoxAdvertised
        var generatedWithStrongBox = false
        if (requestedStrongBox) {
            when (platform.generate(keyRequest(requestStrongBox = true))) {
                // Only this path sets the flag that lets capability() class a SECURE_HARDWARE key
                // as STRONGBOX on API 28–30.
                GenerationResult.CREATED -> generatedWithStrongBox = true
                GenerationResult.STRONGBOX_UNAVAILABLE -> {
                    // A runtime StrongBox refusal gets one retry without StrongBox; if that also
                    // fails, no key is reported.
                    if (platform.generate(keyRequest(requestStrongBox = false)) != GenerationResult.CREATED) {
                        return unavailable()
                    }
                }
                // A general failure on the StrongBox attempt is final and is not retried without
                // StrongBox.
                GenerationResult.FAILED -> return unavailable()
            }
        } else if (platform.generate(keyRequest(requestStrongBox = false)) != GenerationResult.CREATED) {
            return unavailable()
        }

        // If the new key fails any check, the result is unavailable, but the key stays under the
        // alias and later calls will find it Incompatible.
        return when (val inspection = inspect()) {
            is KeyInspection.Compatible -> capability(inspection.backing, generatedWithStrongBox)
            is KeyInspection.Candidate -> unavailable()
            KeyInspection.Absent -> unavailable()
            KeyInspection.Incompatible -> unavailable()
            KeyInspection.Unavailable -> unavailable()
        }
    }

    /**
     * Callers never get Candidate from here: the platform's evidence is always classified, and
     * exceptions become Unavailable.
     */
    private fun inspect(): KeyInspection = try {
        when (val inspection = platform.inspect(KEY_ALIAS)) {
            KeyInspection.Absent -> KeyInspection.Absent
            KeyInspection.Incompatible -> KeyInspection.Incompatible
            KeyInspection.Unavailable -> KeyInspection.Unavailable
            is KeyInspection.Candidate -> classify(inspection.evidence)
            is KeyInspection.Compatible -> inspection
        }
    } catch (e: Exception) {
        KeyInspection.Unavailable
    }

    private fun classify(evidence: CompatibilityEvidence): KeyInspection {
        // All nine checks must hold; a single false one, for example a second allowed digest,
        // makes the key Incompatible and drops its backing.
        val compatible = evidence.privateKeyIsEc &&
            evidence.privateKeyIsNonExportable &&
            evidence.certificatePresent &&
            evidence.publicKeyIsEc &&
            evidence.exactPurposes &&
            evidence.exactDigest &&
            evidence.authenticationNotRequired &&
            evidence.approvedCurve &&
            evidence.signVerifyRoundTrip
        return if (compatible) KeyInspection.Compatible(evidence.backing) else KeyInspection.Incompatible
    }

    private fun capability(
        evidence: BackingEvidence,
        generatedWithStrongBox: Boolean,
    ): DeviceKeyCapability {
        // Worked cases: API 31 with STRONGBOX gives STRONGBOX; API 30 right after a StrongBox
        // generation with SECURE_HARDWARE gives STRONGBOX; the same key found later by ensureKey
        // gives TEE; STRONGBOX evidence below API 31 also gives TEE.
        val category = when {
            apiLevel >= Build.VERSION_CODES.S && evidence == BackingEvidence.STRONGBOX ->
                KeyBackingCategory.STRONGBOX
            apiLevel in Build.VERSION_CODES.P until Build.VERSION_CODES.S &&
                generatedWithStrongBox &&
                evidence == BackingEvidence.SECURE_HARDWARE -> KeyBackingCategory.STRONGBOX
            evidence == BackingEvidence.STRONGBOX || evidence == BackingEvidence.SECURE_HARDWARE ->
                KeyBackingCategory.TEE
            evidence == BackingEvidence.SOFTWARE -> KeyBackingCategory.SOFTWARE
            // An unknown security level means no backing is claimed, so the whole capability
            // becomes unavailable even though the key works.
            evidence == BackingEvidence.UNKNOWN -> KeyBackingCategory.UNAVAILABLE
            else -> KeyBackingCategory.UNAVAILABLE
        }
        return if (category == KeyBackingCategory.UNAVAILABLE) {
            unavailable()
        } else {
            DeviceKeyCapability(DeviceKeyState.AVAILABLE, category)
        }
    }

    private fun unavailable(): DeviceKeyCapability =
        DeviceKeyCapability(DeviceKeyState.UNAVAILABLE, KeyBackingCategory.UNAVAILABLE)

    /**
     * These values match what inspection demands: EC key, secp256r1, exactly sign and verify, only
     * SHA-256, and no user authentication.
     */
    private fun keyRequest(requestStrongBox: Boolean): KeyGenerationRequest =
        KeyGenerationRequest(
            alias = KEY_ALIAS,
            algorithm = KeyProperties.KEY_ALGORITHM_EC,
            curve = "secp256r1",
            purposes = REQUIRED_PURPOSES,
            digest = KeyProperties.DIGEST_SHA256,
            userAuthenticationRequired = false,
            requestStrongBox = requestStrongBox,
        )

    /**
     * Carries generation settings to the platform; AndroidKeyPlatform uses every field except
     * algorithm to build its KeyGenParameterSpec.
     */
    internal data class KeyGenerationRequest(
        val alias: String,
        val algorithm: String,
        val curve: String,
        val purposes: Int,
        val digest: String,
        val userAuthenticationRequired: Boolean,
        val requestStrongBox: Boolean,
    )

    /**
     * Candidate carries raw platform evidence, and Compatible is the only state under which the
     * key is signed with or exported.
     */
    internal sealed interface KeyInspection {
        data object Absent : KeyInspection
        data object Incompatible : KeyInspection
        data object Unavailable : KeyInspection
        data class Candidate(val evidence: CompatibilityEvidence) : KeyInspection
        data class Compatible(val backing: BackingEvidence) : KeyInspection
    }

    /**
     * Each flag is one condition classify() requires; backing passes to capability() only when all
     * of them hold.
     */
    internal data class CompatibilityEvidence(
        val privateKeyIsEc: Boolean,
        val privateKeyIsNonExportable: Boolean,
        val certificatePresent: Boolean,
        val publicKeyIsEc: Boolean,
        val exactPurposes: Boolean,
        val exactDigest: Boolean,
        val authenticationNotRequired: Boolean,
        val approvedCurve: Boolean,
        val signVerifyRoundTrip: Boolean,
        val backing: BackingEvidence,
    )

    /**
     * SECURE_HARDWARE is what AndroidKeyPlatform reports for both a trusted environment and, below
     * API 31, any in-hardware key.
     */
    internal enum class BackingEvidence { STRONGBOX, SECURE_HARDWARE, SOFTWARE, UNKNOWN }

    /** Inspection-visible generation result; successful creation is not success until inspect() succeeds. */
    internal enum class GenerationResult { CREATED, STRONGBOX_UNAVAILABLE, FAILED }

    /**
     * The manager catches exceptions from inspect, sign, publicKey and delete; AndroidKeyPlatform
     * catches its own generation errors and returns a GenerationResult.
     */
    internal interface KeyPlatform {
        fun inspect(alias: String): KeyInspection
        fun generate(request: KeyGenerationRequest): GenerationResult
        fun sign(alias: String, payload: ByteArray): ByteArray
        fun publicKey(alias: String): ByteArray
        fun delete(alias: String)
    }

    internal sealed interface KeySignatureResult {
        /**
         * Bytes are copied on construction and on each read, and toString shows only the length,
         * so logging a result never prints the signature.
         */
        class Signed(value: ByteArray) : KeySignatureResult {
            private val bytes = value.copyOf()
            fun copyBytes(): ByteArray = bytes.copyOf()
            override fun toString(): String = "KeySignatureResult.Signed(length=${bytes.size})"
        }
        data object Unavailable : KeySignatureResult
    }

    internal sealed interface PublicKeyResult {
        /**
         * Same copy-in, copy-out and length-only toString rules as Signed.
         */
        class Available(value: ByteArray) : PublicKeyResult {
            private val bytes = value.copyOf()
            fun copyBytes(): ByteArray = bytes.copyOf()
            override fun toString(): String = "PublicKeyResult.Available(length=${bytes.size})"
        }
        data object Unavailable : PublicKeyResult
    }

    private class AndroidKeyPlatform : KeyPlatform {
        override fun inspect(alias: String): KeyInspection {
            // Each call loads a fresh Keystore instance, so no Keystore state is held between
            // operations.
            val store = keyStore()
            if (!store.containsAlias(alias)) return KeyInspection.Absent
            // Keystore keys have no password, hence null; an alias holding anything other than a
            // private key is Incompatible.
            val privateKey = store.getKey(alias, null) as? PrivateKey ?: return KeyInspection.Incompatible
            val privateMatchesEc = privateKey.algorithm == KeyProperties.KEY_ALGORITHM_EC
            // Android Keystore private keys return null from getEncoded, which is how
            // non-exportable key material shows itself.
            val privateNonExportable = privateKey.encoded == null
            val certificate = store.getCertificate(alias) ?: return KeyInspection.Incompatible
            val publicKey = certificate.publicKey as? ECPublicKey ?: return KeyInspection.Incompatible
            val publicMatchesEc = publicKey.algorithm == KeyProperties.KEY_ALGORITHM_EC
            // KeyInfo must come from a KeyFactory on the Android Keystore provider; it supplies
            // purposes, digests, authentication and backing.
            val info = KeyFactory.getInstance(privateKey.algorithm, ANDROID_KEY_STORE)
                .getKeySpec(privateKey, KeyInfo::class.java)
            // securityLevel exists only from API 31, so STRONGBOX can only be reported there;
            // earlier levels give just hardware or software.
            val backing = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                when (info.securityLevel) {
                    KeyProperties.SECURITY_LEVEL_STRONGBOX -> BackingEvidence.STRONGBOX
                    KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT -> BackingEvidence.SECURE_HARDWARE
                    KeyProperties.SECURITY_LEVEL_SOFTWARE -> BackingEvidence.SOFTWARE
                    else -> BackingEvidence.UNKNOWN
                }
            } else {
                @Suppress("DEPRECATION") // Below API 31; API 31+ uses security level above.
                if (info.isInsideSecureHardware) BackingEvidence.SECURE_HARDWARE else BackingEvidence.SOFTWARE
            }
            return KeyInspection.Candidate(
                CompatibilityEvidence(
                    privateKeyIsEc = privateMatchesEc,
                    privateKeyIsNonExportable = privateNonExportable,
                    certificatePresent = true,
                    publicKeyIsEc = publicMatchesEc,
                    exactPurposes = info.purposes == REQUIRED_PURPOSES,
                    exactDigest = info.digests.toSet() == setOf(KeyProperties.DIGEST_SHA256),
                    authenticationNotRequired = !info.isUserAuthenticationRequired,
                    approvedCurve = isApprovedCurve(publicKey.params),
                    signVerifyRoundTrip = signsAndVerifies(privateKey, publicKey),
                    backing = backing,
                ),
            )
        }

        override fun generate(request: KeyGenerationRequest): GenerationResult =
            if (request.requestStrongBox) generateStrongBoxApi28(request) else generateStandard(request)

        private fun generateStandard(request: KeyGenerationRequest): GenerationResult {
            val spec = specification(request, strongBox = false)
            return try {
                val generator = KeyPairGenerator.getInstance(request.algorithm, ANDROID_KEY_STORE)
                generator.initialize(spec)
                generator.generateKeyPair()
                GenerationResult.CREATED
            } catch (e: Exception) {
                GenerationResult.FAILED
            }
        }

        private fun generateStrongBoxApi28(request: KeyGenerationRequest): GenerationResult {
            // Below API 28 this returns FAILED, which createAndClassify treats as final without
            // retrying.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return GenerationResult.FAILED
            return try {
                val generator = KeyPairGenerator.getInstance(request.algorithm, ANDROID_KEY_STORE)
                // If StrongBox is refused at runtime, the caller retries without it.
                generator.initialize(specification(request, strongBox = true))
                generator.generateKeyPair()
                GenerationResult.CREATED
            } catch (e: StrongBoxUnavailableException) {
                GenerationResult.STRONGBOX_UNAVAILABLE
            } catch (e: Exception) {
                GenerationResult.FAILED
            }
        }

        private fun specification(
            request: KeyGenerationRequest,
            strongBox: Boolean,
        ): KeyGenParameterSpec {
            val builder = KeyGenParameterSpec.Builder(request.alias, request.purposes)
                .setAlgorithmParameterSpec(ECGenParameterSpec(request.curve))
                .setDigests(request.digest)
                .setUserAuthenticationRequired(request.userAuthenticationRequired)
            // setIsStrongBoxBacked exists only from API 28; below it the strongBox argument is
            // ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                builder.setIsStrongBoxBacked(strongBox)
            }
            return builder.build()
        }

        override fun sign(alias: String, payload: ByteArray): ByteArray {
            val store = keyStore()
            // A missing or non-private entry gives an empty array, which the manager's sign maps
            // to Unavailable.
            val key = store.getKey(alias, null) as? PrivateKey ?: return ByteArray(0)
            return Signature.getInstance("SHA256withECDSA").run {
                initSign(key)
                update(payload)
                sign()
            }
        }

        /**
         * A missing certificate or encoding gives an empty array, which publicKey() treats as
         * Unavailable.
         */
        override fun publicKey(alias: String): ByteArray =
            keyStore().getCertificate(alias)?.publicKey?.encoded?.copyOf() ?: ByteArray(0)

        override fun delete(alias: String) {
            keyStore().deleteEntry(alias)
        }

        /**
         * A Keystore must be loaded before use; the Android Keystore takes null as its load
         * parameter.
         */
        private fun keyStore(): KeyStore = KeyStore.getInstance(ANDROID_KEY_STORE).apply { load(null) }

        /**
         * Domain parameters are compared field by field with the JCA's secp256r1 parameters, so
         * any curve with different values fails.
         */
        private fun isApprovedCurve(actual: ECParameterSpec): Boolean {
            val reference = AlgorithmParameters.getInstance("EC").run {
                init(ECGenParameterSpec("secp256r1"))
                getParameterSpec(ECParameterSpec::class.java)
            }
            return actual.curve == reference.curve &&
                actual.generator == reference.generator &&
                actual.order == reference.order &&
                actual.cofactor == reference.cofactor
        }

        /**
         * Signing and verifying a fixed challenge shows that the private key and the certificate's
         * public key match; any exception counts as a failed check.
         */
        private fun signsAndVerifies(privateKey: PrivateKey, publicKey: ECPublicKey): Boolean =
            try {
                val signature = Signature.getInstance("SHA256withECDSA").run {
                    initSign(privateKey)
                    update(INSPECTION_CHALLENGE)
                    sign()
                }
                Signature.getInstance("SHA256withECDSA").run {
                    initVerify(publicKey)
                    update(INSPECTION_CHALLENGE)
                    verify(signature)
                }
            } catch (e: Exception) {
                false
            }
    }

    private companion object {
        /**
         * Every operation uses this alias, so changing it makes the old key unreachable and a
         * fresh key is made on the next ensureKey.
         */
        internal const val KEY_ALIAS = "citadel.obscura.device.v1"
        /**
         * Upper limits for signature length, payload size and exported public-key size, checked by
         * sign() and publicKey().
         */
        const val MAX_SIGNATURE_BYTES = 256
        const val MAX_SIGNING_PAYLOAD_BYTES = 4096
        const val MAX_PUBLIC_KEY_BYTES = 1024
        const val ANDROID_KEY_STORE = "AndroidKeyStore"
        val INSPECTION_CHALLENGE =
            "citadel-obscura-key-check-v1".toByteArray(Charsets.UTF_8)
        /**
         * Being in the companion, this lock is shared by every instance in the process, so
         * Keystore work on the alias runs one call at a time.
         */
        val KEY_LOCK = Any()
        /**
         * Used both to request the key and as the exact purposes a key must have to pass
         * inspection.
         */
        const val REQUIRED_PURPOSES =
            KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
    }
}
