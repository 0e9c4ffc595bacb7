/*
 * Overwrites three signals of an observation report with states derived from the key backing and
 * attestation categories, and leaves every other signal's state as reported. The
 * unavailable-reason map is rebuilt from the resulting states, so a replaced signal that becomes
 * present or absent loses its reason. The result passes through ObservationReport's validation
 * again.
 */
package com.raldevex.citadel.obscura

/** Composes key backing and attestation trust into Obscura signals. */
object ObscuraTrustComposition {
    fun compose(
        report: ObservationReport,
        keyBacking: KeyBackingCategory,
        attestation: AttestationCategory,
    ): ObservationReport {
        // Each category maps to PRESENT when the risk applies, ABSENT when it does not, or
        // UNAVAILABLE with NOT_YET_OBSERVED when no evaluation or request happened. For example,
        // NOT_REQUESTED makes both attestation signals unavailable.
        val replacements = mapOf(
            DeviceSignal.HARDWARE_KEY_UNAVAILABLE to keyState(keyBacking),
            DeviceSignal.ATTESTATION_UNAVAILABLE to attestationUnavailable(attestation),
            DeviceSignal.ATTESTATION_REJECTED to attestationRejected(attestation),
        )
        val observations = report.observations.map { observation ->
            SignalObservation(
                observation.signal,
                replacements[observation.signal]?.state ?: observation.state,
            )
        }
        // Filtering the already ordered observations and then associating keeps the reasons in
        // canonical signal order, which ObservationReport requires. Each reason comes from the
        // replacement first, then from the input report, then falls back to PROBE_UNAVAILABLE.
        val reasons = observations.filter { it.state == ObservationState.UNAVAILABLE }.associate { observation ->
            observation.signal to (replacements[observation.signal]?.reason
                ?: report.unavailableReasons[observation.signal]
                ?: AvailabilityReason.PROBE_UNAVAILABLE)
        }
        return ObservationReport(observations, reasons)
    }

    private data class Replacement(
        val state: ObservationState,
        val reason: AvailabilityReason? = null,
    )

    private fun keyState(category: KeyBackingCategory): Replacement = when (category) {
        KeyBackingCategory.STRONGBOX, KeyBackingCategory.TEE -> Replacement(ObservationState.ABSENT)
        /**
         * A key backing category of UNAVAILABLE still marks the hardware-key signal as present.
         */
        KeyBackingCategory.SOFTWARE, KeyBackingCategory.UNAVAILABLE -> Replacement(ObservationState.PRESENT)
        KeyBackingCategory.NOT_EVALUATED -> Replacement(
            ObservationState.UNAVAILABLE, AvailabilityReason.NOT_YET_OBSERVED,
        )
    }

    private fun attestationUnavailable(category: AttestationCategory): Replacement = when (category) {
        AttestationCategory.ACCEPTED, AttestationCategory.REJECTED -> Replacement(ObservationState.ABSENT)
        AttestationCategory.UNAVAILABLE -> Replacement(ObservationState.PRESENT)
        AttestationCategory.NOT_REQUESTED -> Replacement(
            ObservationState.UNAVAILABLE, AvailabilityReason.NOT_YET_OBSERVED,
        )
    }

    private fun attestationRejected(category: AttestationCategory): Replacement = when (category) {
        AttestationCategory.ACCEPTED, AttestationCategory.UNAVAILABLE -> Replacement(ObservationState.ABSENT)
        AttestationCategory.REJECTED -> Replacement(ObservationState.PRESENT)
        AttestationCategory.NOT_REQUESTED -> Replacement(
            ObservationState.UNAVAILABLE, AvailabilityReason.NOT_YET_OBSERVED,
        )
    }
}
