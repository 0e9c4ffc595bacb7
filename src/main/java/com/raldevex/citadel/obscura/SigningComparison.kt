/*
 * Four outcomes of a signing comparison, two of them non-match states.
 */
package com.raldevex.citadel.obscura

enum class SigningComparison {
    NOT_CONFIGURED,
    PROBE_UNAVAILABLE,
    MATCH,
    MISMATCH,
}
