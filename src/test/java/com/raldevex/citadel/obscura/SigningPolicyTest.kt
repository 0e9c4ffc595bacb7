/*
 * Tests for ObscuraSigningPolicyProvider.parse, run on the policy file read from the resources as
 * ASCII, and for SigningTrustPolicy.isValidFor. The shipped file must parse to a policy valid now
 * for production, and small edits to it must make parse return null.
 */
package com.raldevex.citadel.obscura

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class SigningPolicyTest {
    /**
     * The path is relative, so the working directory must be the module directory.
     */
    private val shipped = File("src/main/res/raw/citadel_signing_policy_v1").readText(Charsets.US_ASCII)

    @Test
    fun theShippedPolicyParsesAndMalformedOnesAreRefused() {
        val policy = ObscuraSigningPolicyProvider.parse(shipped)!!
        assertEquals("com.raldevex.citadel", policy.packageName)
        assertTrue(policy.isValidFor("com.raldevex.citadel", "production", System.currentTimeMillis()))
        val digest = shipped.lines().first { it.startsWith("certificate_sha256=") }.substringAfter('=')
        // Each variant must be refused: a missing final newline, a repeated schema key, an unknown
        // key, a lowercase certificate digest and a staging environment.
        for (malformed in listOf(
            shipped.trimEnd('\n'),
            shipped + "schema=1\n",
            shipped + "extra_key=1\n",
            shipped.replace(digest, digest.lowercase()),
            shipped.replace("environment=production", "environment=staging"),
        )) {
            assertNull(malformed, ObscuraSigningPolicyProvider.parse(malformed))
        }
    }

    @Test
    fun theValidityWindowIsHalfOpen() {
        // The window includes validFromMs and excludes validUntilMs, so 100 and 199 pass while 99
        // and 200 fail. A different package fails even inside the window.
        val policy = SigningTrustPolicy("com.raldevex.citadel", "production", "1", listOf(ByteArray(32)), validFromMs = 100, validUntilMs = 200)
        assertFalse(policy.isValidFor("com.raldevex.citadel", "production", 99))
        assertTrue(policy.isValidFor("com.raldevex.citadel", "production", 100))
        assertTrue(policy.isValidFor("com.raldevex.citadel", "production", 199))
        assertFalse(policy.isValidFor("com.raldevex.citadel", "production", 200))
        assertFalse(policy.isValidFor("com.raldevex.other", "production", 150))
    }
}
