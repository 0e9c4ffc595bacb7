/*
 * Decides whether the running app's signing certificates satisfy a SigningTrustPolicy and reports
 * a SigningComparison. compare checks the policy first, then reads signers through a
 * PackageSignerReader: the PackageManager-backed reader in production, or a plain function through
 * the internal constructor. It then passes that read to classify. A reading exception becomes
 * Unavailable, and a classifying exception becomes PROBE_UNAVAILABLE. Raw certificate lists go
 * through normalizeSignerRead, and classify hashes each certificate with SHA-256, drops duplicate
 * digests and applies either the multi-signer rule or the single-signer rotation rule.
 */
package com.raldevex.citadel.obscura

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.security.MessageDigest

class AndroidSigningIdentity private constructor(
    private val packageName: String,
    private val apiLevel: Int,
    private val reader: PackageSignerReader,
) {
    /**
     * Production path: reads this app's own package at the device's SDK level through
     * PackageManager.
     */
    constructor(context: Context) : this(
        packageName = context.packageName,
        apiLevel = Build.VERSION.SDK_INT,
        reader = AndroidPackageSignerReader(context.packageManager),
    )

    /**
     * Wraps a function of (package name, API level) as the reader, so signer data can be supplied
     * without a PackageManager.
     */
    internal constructor(
        packageName: String,
        apiLevel: Int,
        read: (String, Int) -> SignerRead,
    ) : this(
        packageName = packageName,
        apiLevel = apiLevel,
        reader = PackageSignerReader(read),
    )

    fun compare(
        policy: SigningTrustPolicy?,
        environment: String,
        nowMs: Long,
    ): SigningComparison {
        // Checked before any read, so a missing or invalid policy returns NOT_CONFIGURED without
        // querying the package.
        if (policy == null || !policy.isValidFor(packageName, environment, nowMs)) {
            return SigningComparison.NOT_CONFIGURED
        }
        val signers = try {
            // Any exception here, for example a package-not-found error, becomes Unavailable,
            // which classify turns into PROBE_UNAVAILABLE.
            reader.read(packageName, apiLevel)
        } catch (_: Exception) {
            SignerRead.Unavailable
        }
        return try {
            // classify checks the policy again itself, so it gives the same result when called
            // directly with a prepared read.
            classify(policy, packageName, environment, nowMs, signers)
        } catch (_: Exception) {
            SigningComparison.PROBE_UNAVAILABLE
        }
    }

    fun interface PackageSignerReader {
        fun read(packageName: String, apiLevel: Int): SignerRead
    }

    sealed interface SignerRead {
        data object Unavailable : SignerRead
        /**
         * Certificates are copied on construction and again on every access, so no caller shares
         * the stored arrays.
         */
        class Available(
            currentCertificates: List<ByteArray>,
            historyCertificates: List<ByteArray>,
            val hasMultipleSigners: Boolean,
        ) : SignerRead {
            private val currentCertificates = currentCertificates.map(ByteArray::copyOf)
            private val historyCertificates = historyCertificates.map(ByteArray::copyOf)

            val currentCount: Int get() = currentCertificates.size
            val historyCount: Int get() = historyCertificates.size

            internal fun currentCopies(): List<ByteArray> = currentCertificates.map(ByteArray::copyOf)
            internal fun historyCopies(): List<ByteArray> = historyCertificates.map(ByteArray::copyOf)

            /**
             * Reports counts and the flag only, never certificate bytes.
             */
            override fun toString(): String =
                "SignerRead.Available(currentCount=$currentCount, historyCount=$historyCount, multiple=$hasMultipleSigners)"
        }
    }

    companion object {
        internal fun classify(
            policy: SigningTrustPolicy?,
            packageName: String,
            environment: String,
            nowMs: Long,
            signers: SignerRead,
        ): SigningComparison {
            if (policy == null || !policy.isValidFor(packageName, environment, nowMs)) {
                return SigningComparison.NOT_CONFIGURED
            }
            val available = signers as? SignerRead.Available
                ?: return SigningComparison.PROBE_UNAVAILABLE
            // An empty signer list, such as a missing apkContentsSigners that the reader mapped to
            // emptyList, counts as an unusable read, not as a mismatch.
            if (available.currentCount == 0) return SigningComparison.PROBE_UNAVAILABLE

            val currentCopies = available.currentCopies()
            // Empty certificate bytes are rejected before hashing, because their digest would
            // still look like a valid entry.
            if (currentCopies.any { it.isEmpty() }) return SigningComparison.PROBE_UNAVAILABLE
            val currentDigests = currentCopies.map(::sha256)
            val currentSet = distinctContent(currentDigests)
            if (currentSet.isEmpty()) return SigningComparison.PROBE_UNAVAILABLE
            // Duplicates are removed before this count, so two identical certificates flagged as
            // multiple signers give one digest and end here.
            if (available.hasMultipleSigners && currentSet.size < 2) return SigningComparison.PROBE_UNAVAILABLE

            return if (available.hasMultipleSigners) {
                // normalizeSignerRead clears history for multi-signer reads on API 28 and later,
                // so history here means the read is inconsistent.
                if (available.historyCount != 0) return SigningComparison.PROBE_UNAVAILABLE
                // The when is an expression, so any new MultiSignerRule constant needs a branch
                // here before it compiles.
                when (policy.multiSignerRule) {
                    MultiSignerRule.ALL_CURRENT_SIGNERS_APPROVED -> {
                        // Every distinct signer must match some approved entry; one unapproved
                        // digest among three gives MISMATCH.
                        if (currentSet.all(policy::matchesAnyApproved)) {
                            SigningComparison.MATCH
                        } else {
                            SigningComparison.MISMATCH
                        }
                    }
                }
            } else {
                // With the multiple flag off, two distinct digests (possible with hand-built
                // reads) are treated as an unusable read.
                if (currentSet.size != 1) return SigningComparison.PROBE_UNAVAILABLE
                val current = currentSet.single()
                // A current match wins immediately; matchesNext is only consulted when the signer
                // is not a current one.
                if (policy.matchesCurrent(current)) {
                    SigningComparison.MATCH
                } else if (policy.matchesNext(current)) {
                    if (policy.singleSignerRotationRule != SingleSignerRotationRule.NEXT_WITH_CURRENT_LINEAGE) {
                        SigningComparison.MISMATCH
                    } else {
                        // A next signer is accepted only when its signing history contains a current approved signer.
                        val history = available.historyCopies()
                        // Without lineage the rotation cannot be proven either way, so the result
                        // is PROBE_UNAVAILABLE rather than MISMATCH.
                        if (history.isEmpty()) return SigningComparison.PROBE_UNAVAILABLE
                        if (history.any { it.isEmpty() }) {
                            return SigningComparison.PROBE_UNAVAILABLE
                        }
                        val historyDigests = history.map(::sha256)
                        val historyDistinct = distinctContent(historyDigests)
                        // For example, a next signer whose history holds [old current, next]
                        // matches through the old current entry.
                        if (historyDistinct.any(policy::matchesCurrent)) {
                            SigningComparison.MATCH
                        } else {
                            SigningComparison.MISMATCH
                        }
                    }
                } else {
                    SigningComparison.MISMATCH
                }
            }
        }

        /**
         * Turns raw lists into a SignerRead. A null list gives Unavailable, and on API 28+ a multi
         * flag with fewer than two certificates also gives Unavailable. On API 28+, history is
         * kept only for single signers. Below API 28, history is dropped and the multiple flag
         * comes from the count, so two signatures give true.
         */
        internal fun normalizeSignerRead(
            apiLevel: Int,
            currentCertificates: List<ByteArray>?,
            historyCertificates: List<ByteArray>?,
            hasMultipleSigners: Boolean,
        ): SignerRead {
            if (currentCertificates == null) return SignerRead.Unavailable
            if (apiLevel >= Build.VERSION_CODES.P && hasMultipleSigners && currentCertificates.size < 2) {
                return SignerRead.Unavailable
            }
            return if (apiLevel >= Build.VERSION_CODES.P) {
                SignerRead.Available(
                    currentCertificates = currentCertificates,
                    historyCertificates = if (hasMultipleSigners) emptyList() else historyCertificates ?: emptyList(),
                    hasMultipleSigners = hasMultipleSigners,
                )
            } else {
                SignerRead.Available(
                    currentCertificates = currentCertificates,
                    historyCertificates = emptyList(),
                    hasMultipleSigners = currentCertificates.size > 1,
                )
            }
        }

        /**
         * A new MessageDigest per call, so no digest state is shared between calls.
         */
        private fun sha256(value: ByteArray): ByteArray =
            MessageDigest.getInstance("SHA-256").digest(value)

        /**
         * MessageDigest.isEqual does not stop at the first differing byte.
         */
        internal fun constantTimeEqual(first: ByteArray, second: ByteArray): Boolean =
            MessageDigest.isEqual(first, second)

        /**
         * Keeps the first of each equal digest, in input order, with pairwise comparison.
         */
        private fun distinctContent(certificates: List<ByteArray>): List<ByteArray> {
            val distinct = mutableListOf<ByteArray>()
            for (certificate in certificates) {
                if (distinct.none { constantTimeEqual(it, certificate) }) {
                    distinct.add(certificate)
                }
            }
            return distinct
        }

        private class AndroidPackageSignerReader(
            private val packageManager: PackageManager,
        ) : PackageSignerReader {
            override fun read(packageName: String, apiLevel: Int): SignerRead {
                if (apiLevel >= Build.VERSION_CODES.P) {
                    // Flags multi-signer packages with hasMultipleSigners; history is taken only
                    // when that flag is false, and that matches what classify expects.
                    val info = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                    val signingInfo = info.signingInfo ?: return SignerRead.Unavailable
                    val multiple = signingInfo.hasMultipleSigners()
                    return normalizeSignerRead(
                        apiLevel = apiLevel,
                        currentCertificates = signingInfo.apkContentsSigners?.map { it.toByteArray() } ?: emptyList(),
                        historyCertificates = if (multiple) {
                            emptyList()
                        } else {
                            signingInfo.signingCertificateHistory?.map { it.toByteArray() } ?: emptyList()
                        },
                        hasMultipleSigners = multiple,
                    )
                }

                // Below API 28 only GET_SIGNATURES exists, which supplies no rotation history.
                @Suppress("DEPRECATION")
                val info = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
                val signatures = info.signatures?.map { it.toByteArray() } ?: emptyList()
                return normalizeSignerRead(
                    apiLevel = apiLevel,
                    currentCertificates = signatures,
                    historyCertificates = emptyList(),
                    hasMultipleSigners = signatures.size > 1,
                )
            }
        }
    }
}
