package com.raldevex.citadel.obscura

/**
 * The result of a device posture evaluation: the concluded risk level, the
 * reason codes behind it, its score, when it was evaluated, and the key-backing
 * and attestation categories that were observed.
 */
data class DevicePosture(
    val level: DeviceRiskLevel,
    val reasonCodes: List<String>,
    val score: Int,
    val evaluatedAtMs: Long,
    val keyBackingCategory: KeyBackingCategory,
    val attestationCategory: AttestationCategory,
)
