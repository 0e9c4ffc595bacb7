package com.raldevex.citadel.obscura

/** Source of raw posture observations. */
interface PostureProbeSource {
    fun bootClassification(): BootClassification
    /**
     * A signal may be checked by several probe components, each returning its own outcome.
     */
    fun components(signal: DeviceSignal): List<() -> ProbeOutcome>
    fun signingComparison(): SigningComparison
}
