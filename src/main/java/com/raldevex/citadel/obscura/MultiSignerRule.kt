/*
 * Declares a single multi-signer rule, ALL_CURRENT_SIGNERS_APPROVED.
 */
package com.raldevex.citadel.obscura

enum class MultiSignerRule {
    ALL_CURRENT_SIGNERS_APPROVED
}
