/*
 * Failure reasons, each carrying a lowercase string code; one is defined.
 */
package com.raldevex.citadel.obscura

enum class ObscuraFailureReason(val code: String) {
    EVALUATION_UNAVAILABLE("evaluation_unavailable")
}
