/*
 * Reads the bundled signing policy resource and turns it into a SigningTrustPolicy, returning null
 * on any read or format failure instead of throwing. parse accepts only a strict,
 * newline-terminated key=value text with unique lowercase keys, printable non-space ASCII values
 * and exactly the required field set. The single certificate digest is decoded from uppercase hex
 * and becomes the policy's only current digest.
 */
package com.raldevex.citadel.obscura

import android.content.Context
import com.raldevex.citadel.R

/** Loads and validates the bundled signing trust policy v1. */
object ObscuraSigningPolicyProvider {
    const val ENVIRONMENT = "production"
    /**
     * Keys start with a lowercase letter and are 3 to 32 characters long.
     */
    private val KEY = Regex("[a-z][a-z0-9_]{2,31}")
    private val SHA256 = Regex("[0-9A-F]{64}")
    private val REQUIRED_FIELDS = linkedSetOf(
        "schema",
        "package",
        "environment",
        "policy_version",
        "certificate_sha256",
        "valid_from_ms",
        "valid_until_ms",
    )

    fun load(context: Context): SigningTrustPolicy? = try {
        val raw = context.resources.openRawResource(R.raw.citadel_signing_policy_v1)
            .bufferedReader(Charsets.US_ASCII).use { it.readText() }
        parse(raw)
    } catch (_: Exception) {
        null
    }

    internal fun parse(text: String): SigningTrustPolicy? {
        return try {
            val lines = text.split('\n')
            // A trailing newline is required: "schema=1\n" splits into ["schema=1", ""], so the
            // final empty element is checked here and then dropped by the loop below.
            if (lines.lastOrNull() != "") return null
            val fields = linkedMapOf<String, String>()
            for (line in lines.dropLast(1)) {
                if (line.isEmpty() || line.startsWith('#')) continue
                val separator = line.indexOf('=')
                // Rejects a line with no '=' (-1), an empty key (0) or an empty value ('=' as the
                // last character).
                if (separator <= 0 || separator == line.lastIndex) return null
                val key = line.substring(0, separator)
                val value = line.substring(separator + 1)
                // A carriage return falls outside 0x21..0x7e, so CRLF line endings make the whole
                // policy invalid.
                if (key in fields || !KEY.matches(key) || value.any { it.code !in 0x21..0x7e }) return null
                fields[key] = value
            }
            // Set equality ignores order, so fields may appear in any order, but none may be
            // missing or extra.
            if (fields.keys != REQUIRED_FIELDS) return null
            if (fields.getValue("schema") != "1") return null
            if (fields.getValue("environment") != ENVIRONMENT) return null
            val certificateDigest = decodeSha256(fields.getValue("certificate_sha256")) ?: return null
            SigningTrustPolicy(
                packageName = fields.getValue("package"),
                environment = fields.getValue("environment"),
                version = fields.getValue("policy_version"),
                currentDigests = listOf(certificateDigest),
                validFromMs = fields.getValue("valid_from_ms").toLongOrNull() ?: return null,
                validUntilMs = fields.getValue("valid_until_ms").toLongOrNull() ?: return null,
            )
        } catch (_: Exception) {
            null
        }
    }

    private fun decodeSha256(value: String): ByteArray? {
        if (!SHA256.matches(value)) return null
        return ByteArray(32) { index ->
            val offset = index * 2
            value.substring(offset, offset + 2).toInt(16).toByte()
        }
    }
}
