/*
 * Stand-in for the device's "AndroidKeyStore" JCA provider, which exists only on a device. It
 * keeps keys in memory and offers what Citadel's callers use: the KeyStore, an AES KeyGenerator
 * and an EC KeyPairGenerator initialised with a KeyGenParameterSpec, and an EC KeyFactory that
 * describes a key as KeyInfo. Keys are software keys; private keys are non-exportable as on a
 * device, and the platform's Signature and Cipher use them.
 */
package com.raldevex.citadel.stubs

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import java.security.Key
import java.security.KeyFactorySpi
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.interfaces.ECPrivateKey
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.security.spec.InvalidKeySpecException
import java.security.spec.KeySpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreStub : Provider(NAME, "1.0", "In-memory stand-in for the device keystore") {
    private class Entry(val key: Key, val certificate: Certificate?, val spec: KeyGenParameterSpec)

    private val stored = ConcurrentHashMap<String, Entry>()

    private inner class StubService(type: String, algorithm: String, private val create: () -> Any) :
        Provider.Service(this@AndroidKeyStoreStub, type, algorithm, AndroidKeyStoreStub::class.java.name, null, null) {
        override fun newInstance(constructorParameter: Any?): Any = create()
    }

    init {
        putService(StubService("KeyStore", NAME) { Store() })
        putService(StubService("KeyGenerator", KeyProperties.KEY_ALGORITHM_AES) { AesGenerator() })
        putService(StubService("KeyPairGenerator", KeyProperties.KEY_ALGORITHM_EC) { EcGenerator() })
        putService(StubService("KeyFactory", KeyProperties.KEY_ALGORITHM_EC) { EcKeyFactory() })
    }

    private inner class Store : KeyStoreSpi() {
        override fun engineLoad(stream: java.io.InputStream?, password: CharArray?) {}
        override fun engineContainsAlias(alias: String): Boolean = stored.containsKey(alias)
        override fun engineGetKey(alias: String, password: CharArray?): Key? = stored[alias]?.key
        override fun engineGetCertificate(alias: String): Certificate? = stored[alias]?.certificate
        /**
         * This gives at most one certificate and never an attestation chain, whereas the device
         * keystore returns the attestation chain when the key spec asked for one.
         */
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
            stored[alias]?.certificate?.let { arrayOf(it) }
        override fun engineDeleteEntry(alias: String) { stored.remove(alias) }
        override fun engineAliases(): java.util.Enumeration<String> = Collections.enumeration(stored.keys)
        override fun engineSize(): Int = stored.size
        override fun engineIsKeyEntry(alias: String): Boolean = stored.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? =
            stored.entries.firstOrNull { it.value.certificate == cert }?.key
        /**
         * This is always null, while the device keystore reports the entry's creation date.
         */
        override fun engineGetCreationDate(alias: String): Date? = null
        /**
         * Keys and certificate entries cannot be imported here; the device keystore accepts
         * imported keys and trusted certificate entries.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("keys are made by the generators")
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("keys are made by the generators")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("keys are made by the generators")
        override fun engineStore(stream: java.io.OutputStream?, password: CharArray?) =
            throw UnsupportedOperationException("the keystore is not exported")
    }

    private inner class AesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec
                ?: throw java.security.InvalidAlgorithmParameterException("KeyGenParameterSpec required")
        }
        override fun engineInit(random: SecureRandom?) = throw IllegalStateException("KeyGenParameterSpec required")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw IllegalStateException("KeyGenParameterSpec required")

        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec) { "not initialised" }
            val bits = if (spec.keySize > 0) spec.keySize else 256
            val key = SecretKeySpec(ByteArray(bits / 8).also(SecureRandom()::nextBytes), KeyProperties.KEY_ALGORITHM_AES)
            stored[spec.keystoreAlias] = Entry(key, null, spec)
            return key
        }
    }

    private inner class EcGenerator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec
                ?: throw java.security.InvalidAlgorithmParameterException("KeyGenParameterSpec required")
        }
        override fun initialize(keysize: Int, random: SecureRandom?) = throw IllegalStateException("KeyGenParameterSpec required")

        override fun generateKeyPair(): KeyPair {
            val spec = checkNotNull(spec) { "not initialised" }
            val generated = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC).run {
                // Only the curve is taken from the spec. StrongBox, attestation challenge and
                // other requirements are ignored, so a StrongBox request never fails here as it
                // does on a device without StrongBox.
                initialize(spec.algorithmParameterSpec ?: ECGenParameterSpec("secp256r1"))
                generateKeyPair()
            }
            val privateKey = NonExportableEcPrivateKey(generated.private as ECPrivateKey)
            stored[spec.keystoreAlias] = Entry(privateKey, PublicKeyCertificate(generated.public), spec)
            return KeyPair(generated.public, privateKey)
        }
    }

    private inner class EcKeyFactory : KeyFactorySpi() {
        override fun <T : KeySpec> engineGetKeySpec(key: Key, keySpec: Class<T>): T {
            if (keySpec != KeyInfo::class.java) throw InvalidKeySpecException("only KeyInfo is available")
            val spec = stored.values.firstOrNull { it.key === key }?.spec
                ?: throw InvalidKeySpecException("not a key of this keystore")
            // Every key is reported as software outside secure hardware, while a device reports
            // the TEE or StrongBox level the key actually has.
            val info = KeyInfo(
                spec.keystoreAlias, false, KeyProperties.ORIGIN_GENERATED, spec.keySize,
                spec.keyValidityStart, spec.keyValidityForOriginationEnd, spec.keyValidityForConsumptionEnd,
                spec.purposes, spec.encryptionPaddings, spec.signaturePaddings, spec.digests, spec.blockModes,
                spec.isUserAuthenticationRequired, spec.userAuthenticationValidityDurationSeconds,
                spec.userAuthenticationType, false, spec.isUserAuthenticationValidWhileOnBody,
                spec.isUnlockedDeviceRequired, spec.isUserPresenceRequired, spec.isInvalidatedByBiometricEnrollment,
                spec.isUserConfirmationRequired, KeyProperties.SECURITY_LEVEL_SOFTWARE, -1,
            )
            return keySpec.cast(info)
        }
        override fun engineGeneratePublic(keySpec: KeySpec?): PublicKey = throw InvalidKeySpecException("keys are made by the generators")
        override fun engineGeneratePrivate(keySpec: KeySpec?): PrivateKey = throw InvalidKeySpecException("keys are made by the generators")
        override fun engineTranslateKey(key: Key?): Key = throw java.security.InvalidKeyException("keys are made by the generators")
    }

    /** A private key whose material stays inside: getEncoded gives null, as on a device. */
    private class NonExportableEcPrivateKey(private val key: ECPrivateKey) : ECPrivateKey {
        override fun getS() = key.s
        override fun getParams() = key.params
        override fun getAlgorithm(): String = KeyProperties.KEY_ALGORITHM_EC
        override fun getFormat(): String? = null
        override fun getEncoded(): ByteArray? = null
    }

    /** The keystore's certificate for a key pair; callers read only its public key. */
    private class PublicKeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getPublicKey(): PublicKey = key
        override fun getEncoded(): ByteArray = throw java.security.cert.CertificateEncodingException("stand-in certificate")
        override fun verify(key: PublicKey?) = throw UnsupportedOperationException("stand-in certificate")
        override fun verify(key: PublicKey?, sigProvider: String?) = throw UnsupportedOperationException("stand-in certificate")
        override fun toString(): String = "PublicKeyCertificate(${key.algorithm})"
    }

    companion object {
        const val NAME = "AndroidKeyStore"
    }
}
