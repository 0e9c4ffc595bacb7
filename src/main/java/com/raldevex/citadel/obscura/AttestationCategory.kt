/*
 * Outcome categories for an attestation, including one for when none was requested.
 */
package com.raldevex.citadel.obscura

enum class AttestationCategory { ACCEPTED, REJECTED, UNAVAILABLE, NOT_REQUESTED }
