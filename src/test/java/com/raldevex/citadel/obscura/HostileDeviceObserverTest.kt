/*
 * Checks how HostileDeviceObserver.observe turns a PostureProbeSource's answers into per-signal
 * states and unavailable reasons. The fake Source defaults to a clean device. Each case overrides
 * one answer, sometimes with a throwing lambda, to show how failures are recorded.
 */
package com.raldevex.citadel.obscura

import org.junit.Assert.assertEquals
import org.junit.Test

class HostileDeviceObserverTest {
    private class Source(
        val signing: () -> SigningComparison = { SigningComparison.MATCH },
        val boot: () -> BootClassification = { BootClassification.TRUSTED },
        val debugger: () -> List<() -> ProbeOutcome> = { listOf({ ProbeOutcome.ABSENT }) },
    ) : PostureProbeSource {
        override fun bootClassification() = boot()
        override fun signingComparison() = signing()
        // Only the debugger signal's components can be set; every other signal gets a single
        // ABSENT component.
        override fun components(signal: DeviceSignal) =
            if (signal == DeviceSignal.DEBUGGER_ATTACHED) debugger() else listOf({ ProbeOutcome.ABSENT })
    }

    /**
     * single() requires each signal to appear exactly once in the report.
     */
    private fun ObservationReport.state(signal: DeviceSignal) = observations.single { it.signal == signal }.state

    @Test
    fun componentsMergePresentOverUnavailable() {
        // Merge order: any PRESENT wins; otherwise any UNAVAILABLE or throwing component makes the
        // signal UNAVAILABLE; otherwise all ABSENT gives ABSENT. An empty list is UNAVAILABLE.
        val cases = mapOf<List<() -> ProbeOutcome>, ObservationState>(
            listOf({ ProbeOutcome.UNAVAILABLE }, { ProbeOutcome.PRESENT }) to ObservationState.PRESENT,
            listOf({ ProbeOutcome.ABSENT }, { ProbeOutcome.UNAVAILABLE }) to ObservationState.UNAVAILABLE,
            listOf({ ProbeOutcome.ABSENT }, { ProbeOutcome.ABSENT }) to ObservationState.ABSENT,
            listOf({ ProbeOutcome.ABSENT }, { error("probe failed") }) to ObservationState.UNAVAILABLE,
            emptyList<() -> ProbeOutcome>() to ObservationState.UNAVAILABLE,
        )
        for ((components, expected) in cases) {
            assertEquals(expected, HostileDeviceObserver.observe(Source(debugger = { components })).state(DeviceSignal.DEBUGGER_ATTACHED))
        }
        // Here the components call itself throws, which also records PROBE_UNAVAILABLE as the
        // reason.
        val throwing = HostileDeviceObserver.observe(Source(debugger = { error("no components") }))
        assertEquals(ObservationState.UNAVAILABLE, throwing.state(DeviceSignal.DEBUGGER_ATTACHED))
        assertEquals(AvailabilityReason.PROBE_UNAVAILABLE, throwing.unavailableReasons[DeviceSignal.DEBUGGER_ATTACHED])
    }

    @Test
    fun signingAndBootClassificationsMapToTheirTwoSignals() {
        // Each expected pair holds the unverified state and then the mismatch or untrusted state;
        // for example, MISMATCH gives ABSENT then PRESENT.
        val u = ObservationState.UNAVAILABLE
        val p = ObservationState.PRESENT
        val a = ObservationState.ABSENT
        val signing = DeviceSignal.SIGNING_IDENTITY_UNVERIFIED to DeviceSignal.SIGNING_IDENTITY_MISMATCH
        val boot = DeviceSignal.BOOT_STATE_UNVERIFIED to DeviceSignal.BOOT_STATE_UNTRUSTED
        // A signing result that cannot be confirmed, including a throw, counts the unverified
        // signal as PRESENT. For boot, a throw or UNAVAILABLE leaves both signals UNAVAILABLE, and
        // only UNRECOGNIZED marks boot unverified.
        val cases = listOf(
            Triple(Source(signing = { SigningComparison.MATCH }), signing, a to a),
            Triple(Source(signing = { SigningComparison.MISMATCH }), signing, a to p),
            Triple(Source(signing = { SigningComparison.NOT_CONFIGURED }), signing, p to u),
            Triple(Source(signing = { SigningComparison.PROBE_UNAVAILABLE }), signing, p to u),
            Triple(Source(signing = { error("no signer") }), signing, p to u),
            Triple(Source(boot = { BootClassification.TRUSTED }), boot, a to a),
            Triple(Source(boot = { BootClassification.UNTRUSTED }), boot, a to p),
            Triple(Source(boot = { BootClassification.UNRECOGNIZED }), boot, p to u),
            Triple(Source(boot = { BootClassification.UNAVAILABLE }), boot, u to u),
            Triple(Source(boot = { error("no boot state") }), boot, u to u),
        )
        for ((source, signals, expected) in cases) {
            val report = HostileDeviceObserver.observe(source)
            assertEquals(expected, report.state(signals.first) to report.state(signals.second))
        }
    }

    @Test
    fun everyUnavailableSignalHasItsReason() {
        // The source answers clean everywhere, yet the writable-system signal is still expected to
        // be unavailable, and the three key and attestation signals are not yet observed.
        val report = HostileDeviceObserver.observe(Source())
        // Map equality also proves that no other signal is unavailable.
        assertEquals(
            mapOf(
                DeviceSignal.WRITABLE_SYSTEM to AvailabilityReason.PROBE_UNAVAILABLE,
                DeviceSignal.HARDWARE_KEY_UNAVAILABLE to AvailabilityReason.NOT_YET_OBSERVED,
                DeviceSignal.ATTESTATION_UNAVAILABLE to AvailabilityReason.NOT_YET_OBSERVED,
                DeviceSignal.ATTESTATION_REJECTED to AvailabilityReason.NOT_YET_OBSERVED,
            ),
            report.unavailableReasons,
        )
    }
}
