/*
 * SigningTrustPolicy defaults to CURRENT_ONLY; NEXT_WITH_CURRENT_LINEAGE is the only alternative.
 */
package com.raldevex.citadel.obscura

enum class SingleSignerRotationRule {
    CURRENT_ONLY,
    NEXT_WITH_CURRENT_LINEAGE,
}
