/*
 * Holds the approved signing-certificate digests for one package and environment, together with
 * rotation rules and a validity window. The matches functions test a digest against the current
 * set, the next set or both. isValidFor checks that the policy is well formed and in force before
 * any of it is relied on.
 */
package com.raldevex.citadel.obscura

class SigningTrustPolicy(
    val packageName: String,
    val environment: String,
    val version: String,
    currentDigests: List<ByteArray>,
    nextDigests: List<ByteArray> = emptyList(),
    val singleSignerRotationRule: SingleSignerRotationRule = SingleSignerRotationRule.CURRENT_ONLY,
    val multiSignerRule: MultiSignerRule = MultiSignerRule.ALL_CURRENT_SIGNERS_APPROVED,
    val validFromMs: Long,
    val validUntilMs: Long,
) {
    /**
     * The arrays are copied, so later changes to the caller's ByteArrays do not change matching.
     */
    private val currentDigests: List<ByteArray> = currentDigests.map { it.copyOf() }
    private val nextDigests: List<ByteArray> = nextDigests.map { it.copyOf() }

    /**
     * Each stored digest is compared with AndroidSigningIdentity.constantTimeEqual; any stops at
     * the first match and returns false for an empty list.
     */
    internal fun matchesCurrent(digest: ByteArray): Boolean =
        currentDigests.any { AndroidSigningIdentity.constantTimeEqual(digest, it) }

    internal fun matchesNext(digest: ByteArray): Boolean =
        nextDigests.any { AndroidSigningIdentity.constantTimeEqual(digest, it) }

    internal fun matchesAnyApproved(digest: ByteArray): Boolean =
        matchesCurrent(digest) || matchesNext(digest)

    /**
     * Every condition must hold: exact names, names that pass the regexes, at least one current
     * digest and all digests of 32 bytes. The window is validFromMs <= nowMs < validUntilMs; with
     * 1000 and 2000, nowMs 1999 passes and 2000 fails.
     */
    internal fun isValidFor(
        expectedPackage: String,
        expectedEnvironment: String,
        nowMs: Long,
    ): Boolean = packageName == expectedPackage &&
        environment == expectedEnvironment &&
        PACKAGE_NAME.matches(packageName) &&
        TOKEN.matches(environment) &&
        TOKEN.matches(version) &&
        currentDigests.isNotEmpty() &&
        (currentDigests + nextDigests).all { it.size == SHA256_BYTES } &&
        validFromMs >= 0L &&
        validUntilMs > validFromMs &&
        nowMs < validUntilMs &&
        validFromMs <= nowMs

    /**
     * Shows the version, the digest counts and the rules, but leaves out the package, environment,
     * digest bytes and times.
     */
    override fun toString(): String =
        "SigningTrustPolicy(version=$version, currentCount=${currentDigests.size}, " +
            "nextCount=${nextDigests.size}, rotation=$singleSignerRotationRule, " +
            "multiSignerRule=$multiSignerRule, validity=configured)"

    private companion object {
        internal const val SHA256_BYTES = 32

        /**
         * Requires at least two dot-separated segments that each start with a letter, so "app"
         * fails and "com.app" passes.
         */
        private val PACKAGE_NAME =
            Regex("""^[a-zA-Z][a-zA-Z0-9_]*(?:\.[a-zA-Z][a-zA-Z0-9_]*)+$""")
        /**
         * Allows 1 to 64 characters; the first must be alphanumeric.
         */
        private val TOKEN = Regex("""^[a-zA-Z0-9][a-zA-Z0-9_.-]{0,63}$""")
    }
}
