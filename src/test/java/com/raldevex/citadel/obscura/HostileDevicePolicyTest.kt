/*
 * Tests for HostileDevicePolicy.evaluate, which turns one observation per DeviceSignal, a key
 * backing and an attestation category into a DevicePosture. The posture holds a level, reason
 * codes, a score and the echoed inputs. Observation lists come from all, which gives every signal
 * one state with chosen overrides. evaluate fixes TEE backing, accepted attestation and 7L, so
 * only the observations vary between cases.
 */
package com.raldevex.citadel.obscura

import org.junit.Assert.assertEquals
import org.junit.Test

class HostileDevicePolicyTest {
    /**
     * Every DeviceSignal gets exactly one observation, in enum order. An override wins over the
     * default state; if one signal is overridden twice, toMap keeps the last pair.
     */
    private fun all(state: ObservationState = ObservationState.ABSENT, vararg overrides: Pair<DeviceSignal, ObservationState>) =
        DeviceSignal.values().map { SignalObservation(it, overrides.toMap()[it] ?: state) }

    private fun evaluate(observations: List<SignalObservation>) =
        HostileDevicePolicy.evaluate(observations, KeyBackingCategory.TEE, AttestationCategory.ACCEPTED, 7L)

    @Test
    fun trustedNeedsEverySignalObservedAndNonePresent() {
        // With every signal ABSENT the posture has no reason codes and a score of 0, and it
        // carries TEE, ACCEPTED and 7L through unchanged.
        assertEquals(DevicePosture(DeviceRiskLevel.TRUSTED, emptyList(), 0, 7L, KeyBackingCategory.TEE, AttestationCategory.ACCEPTED), evaluate(all()))
        // A signal left out counts as unavailable and the evidence as incomplete.
        assertEquals(DeviceRiskLevel.OBSERVE, evaluate(all().drop(1)).level)
        // A single present debuggable build is enough to leave TRUSTED, but it only reaches
        // OBSERVE, not RESTRICTED.
        assertEquals(DeviceRiskLevel.OBSERVE, evaluate(all(ObservationState.ABSENT, DeviceSignal.DEBUGGABLE_BUILD to ObservationState.PRESENT)).level)
        // An unavailable signal keeps OBSERVE only when it is trust-critical.
        assertEquals(DeviceRiskLevel.TRUSTED, evaluate(all(ObservationState.ABSENT, DeviceSignal.WRITABLE_SYSTEM to ObservationState.UNAVAILABLE)).level)
        // The contrast with the line above pins WRITABLE_SYSTEM as not trust-critical and
        // BOOT_STATE_UNVERIFIED as trust-critical.
        assertEquals(DeviceRiskLevel.OBSERVE, evaluate(all(ObservationState.ABSENT, DeviceSignal.BOOT_STATE_UNVERIFIED to ObservationState.UNAVAILABLE)).level)
    }

    @Test
    fun criticalSignalsAndTwoHighRiskGroupsRestrictEvenWithEvidenceMissing() {
        for (critical in listOf(DeviceSignal.SIGNING_IDENTITY_MISMATCH, DeviceSignal.ATTESTATION_REJECTED, DeviceSignal.HOOKING_FRAMEWORK)) {
            // Each of these signals alone, with every other signal left out, gives RESTRICTED, so
            // a critical signal outranks incomplete evidence.
            assertEquals(DeviceRiskLevel.RESTRICTED, evaluate(listOf(SignalObservation(critical, ObservationState.PRESENT))).level)
        }
        val present = ObservationState.PRESENT
        // ROOT_BINARY and BOOT_STATE_UNTRUSTED fall in different high-risk groups, so together
        // they restrict even with the rest unobserved.
        assertEquals(DeviceRiskLevel.RESTRICTED, evaluate(listOf(SignalObservation(DeviceSignal.ROOT_BINARY, present), SignalObservation(DeviceSignal.BOOT_STATE_UNTRUSTED, present))).level)
        // Two high-risk signals of one group are one group.
        val oneGroup = evaluate(all(ObservationState.ABSENT, DeviceSignal.ROOT_BINARY to present, DeviceSignal.WRITABLE_SYSTEM to present))
        assertEquals(DeviceRiskLevel.OBSERVE, oneGroup.level)
        // This pins the score of this pair at 8, so any change to either signal's weight shows up
        // here.
        assertEquals(8, oneGroup.score)
    }

    @Test
    fun aDuplicatedSignalInvalidatesTheInput() {
        // all(PRESENT) already holds TEST_KEYS once, so the appended ABSENT copy makes it appear
        // twice. Every present signal is then dropped in favour of one invalid-input reason with a
        // score of 0.
        val posture = evaluate(all(ObservationState.PRESENT) + SignalObservation(DeviceSignal.TEST_KEYS, ObservationState.ABSENT))
        assertEquals(DeviceRiskLevel.OBSERVE, posture.level)
        assertEquals(listOf("invalid_observation_input"), posture.reasonCodes)
        assertEquals(0, posture.score)
    }

    @Test
    fun reasonCodesAreSortedAndNameUnavailableSignals() {
        // The two present signals are fed in reverse order and WRITABLE_SYSTEM is left out. The
        // expected codes therefore show both sorting and the _observation_unavailable suffix for a
        // missing signal.
        val posture = evaluate(listOf(
            SignalObservation(DeviceSignal.TEST_KEYS, ObservationState.PRESENT),
            SignalObservation(DeviceSignal.DEBUGGABLE_BUILD, ObservationState.PRESENT),
        ).reversed() + all().filter { it.signal != DeviceSignal.TEST_KEYS && it.signal != DeviceSignal.DEBUGGABLE_BUILD && it.signal != DeviceSignal.WRITABLE_SYSTEM })
        assertEquals(listOf("debuggable_build", "test_keys", "writable_system_observation_unavailable"), posture.reasonCodes)
        assertEquals(3, posture.score)
    }
}
