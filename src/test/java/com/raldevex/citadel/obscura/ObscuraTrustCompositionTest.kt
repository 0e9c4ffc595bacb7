/*
 * Tests for ObscuraTrustComposition.compose, which rewrites the three signals tied to key backing
 * and attestation from the given categories. They also test the checks ObservationReport runs when
 * it is constructed. The base report has every signal ABSENT except DEBUGGER_ATTACHED, which is
 * UNAVAILABLE with reason NOT_YET_OBSERVED. That lets each case see both what compose changes and
 * what it leaves alone.
 */
package com.raldevex.citadel.obscura

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ObscuraTrustCompositionTest {
    private val u = ObservationState.UNAVAILABLE
    private val p = ObservationState.PRESENT
    private val a = ObservationState.ABSENT

    /** Every signal ABSENT but the debugger, which is unavailable with its own reason. */
    private val report = ObservationReport(
        DeviceSignal.values().map { SignalObservation(it, if (it == DeviceSignal.DEBUGGER_ATTACHED) u else a) },
        mapOf(DeviceSignal.DEBUGGER_ATTACHED to AvailabilityReason.NOT_YET_OBSERVED),
    )

    /**
     * single throws unless exactly one observation names the signal, so every lookup also checks
     * that compose keeps one entry per signal.
     */
    private fun ObservationReport.state(signal: DeviceSignal) = observations.single { it.signal == signal }.state

    @Test
    fun keyBackingAndAttestationReplaceTheirThreeSignals() {
        // Hardware-backed categories clear HARDWARE_KEY_UNAVAILABLE, SOFTWARE and UNAVAILABLE set
        // it, and NOT_EVALUATED makes it unobserved.
        val backing = mapOf(
            KeyBackingCategory.STRONGBOX to a, KeyBackingCategory.TEE to a,
            KeyBackingCategory.SOFTWARE to p, KeyBackingCategory.UNAVAILABLE to p, KeyBackingCategory.NOT_EVALUATED to u,
        )
        for ((category, expected) in backing) {
            assertEquals(expected, ObscuraTrustComposition.compose(report, category, AttestationCategory.ACCEPTED).state(DeviceSignal.HARDWARE_KEY_UNAVAILABLE))
        }
        // Pairs are (ATTESTATION_UNAVAILABLE, ATTESTATION_REJECTED). REJECTED raises only the
        // second, UNAVAILABLE only the first, and NOT_REQUESTED leaves both unavailable.
        val attestation = mapOf(
            AttestationCategory.ACCEPTED to (a to a), AttestationCategory.REJECTED to (a to p),
            AttestationCategory.UNAVAILABLE to (p to a), AttestationCategory.NOT_REQUESTED to (u to u),
        )
        for ((category, expected) in attestation) {
            val composed = ObscuraTrustComposition.compose(report, KeyBackingCategory.NOT_EVALUATED, category)
            assertEquals(expected, composed.state(DeviceSignal.ATTESTATION_UNAVAILABLE) to composed.state(DeviceSignal.ATTESTATION_REJECTED))
        }
        val composed = ObscuraTrustComposition.compose(report, KeyBackingCategory.NOT_EVALUATED, AttestationCategory.NOT_REQUESTED)
        // With nothing evaluated or requested, each of the three rewritten signals gains reason
        // NOT_YET_OBSERVED, and the debugger keeps its original reason.
        assertEquals(
            mapOf(
                DeviceSignal.DEBUGGER_ATTACHED to AvailabilityReason.NOT_YET_OBSERVED,
                DeviceSignal.HARDWARE_KEY_UNAVAILABLE to AvailabilityReason.NOT_YET_OBSERVED,
                DeviceSignal.ATTESTATION_UNAVAILABLE to AvailabilityReason.NOT_YET_OBSERVED,
                DeviceSignal.ATTESTATION_REJECTED to AvailabilityReason.NOT_YET_OBSERVED,
            ),
            composed.unavailableReasons,
        )
        // A signal outside the three passes through unchanged.
        assertEquals(u, composed.state(DeviceSignal.DEBUGGER_ATTACHED))
    }

    @Test
    fun aReportOutOfOrderOrWithMismatchedReasonsIsRefused() {
        // A reversed observation list is refused, so the order of the observations matters to the
        // constructor.
        assertThrows(IllegalArgumentException::class.java) { ObservationReport(report.observations.reversed(), report.unavailableReasons) }
        // Unavailable signals without reasons are refused.
        assertThrows(IllegalArgumentException::class.java) { ObservationReport(report.observations, emptyMap()) }
        assertThrows(IllegalArgumentException::class.java) {
            // A reason for TEST_KEYS, which is ABSENT, is refused too, so reasons must match the
            // unavailable signals exactly.
            ObservationReport(report.observations, report.unavailableReasons + (DeviceSignal.TEST_KEYS to AvailabilityReason.PROBE_UNAVAILABLE))
        }
    }
}
