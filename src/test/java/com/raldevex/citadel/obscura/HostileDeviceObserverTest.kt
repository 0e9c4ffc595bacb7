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
        override fun components(signal: DeviceSignal) =
            if (signal == DeviceSignal.DEBUGGER_ATTACHED) debugger() else listOf({ ProbeOutcome.ABSENT })
    }

    private fun ObservationReport.state(signal: DeviceSignal) = observations.single { it.signal == signal }.state

    @Test
    fun componentsMergePresentOverUnavailable() {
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
        val throwing = HostileDeviceObserver.observe(Source(debugger = { error("no components") }))
        assertEquals(ObservationState.UNAVAILABLE, throwing.state(DeviceSignal.DEBUGGER_ATTACHED))
        assertEquals(AvailabilityReason.PROBE_UNAVAILABLE, throwing.unavailableReasons[DeviceSignal.DEBUGGER_ATTACHED])
    }

    @Test
    fun signingAndBootClassificationsMapToTheirTwoSignals() {
        val u = ObservationState.UNAVAILABLE
        val p = ObservationState.PRESENT
        val a = ObservationState.ABSENT
        val signing = mapOf<() -> SigningComparison, Pair<ObservationState, ObservationState>>(
            { SigningComparison.MATCH } to (a to a),
            { SigningComparison.MISMATCH } to (a to p),
            { SigningComparison.NOT_CONFIGURED } to (p to u),
            { SigningComparison.PROBE_UNAVAILABLE } to (p to u),
            { error("no signer") } to (p to u),
        )
        for ((comparison, expected) in signing) {
            val report = HostileDeviceObserver.observe(Source(signing = comparison))
            assertEquals(expected, report.state(DeviceSignal.SIGNING_IDENTITY_UNVERIFIED) to report.state(DeviceSignal.SIGNING_IDENTITY_MISMATCH))
        }
        val boot = mapOf<() -> BootClassification, Pair<ObservationState, ObservationState>>(
            { BootClassification.TRUSTED } to (a to a),
            { BootClassification.UNTRUSTED } to (a to p),
            { BootClassification.UNRECOGNIZED } to (p to u),
            { BootClassification.UNAVAILABLE } to (u to u),
            { error("no boot state") } to (u to u),
        )
        for ((classification, expected) in boot) {
            val report = HostileDeviceObserver.observe(Source(boot = classification))
            assertEquals(expected, report.state(DeviceSignal.BOOT_STATE_UNVERIFIED) to report.state(DeviceSignal.BOOT_STATE_UNTRUSTED))
        }
    }

    @Test
    fun everyUnavailableSignalHasItsReason() {
        val report = HostileDeviceObserver.observe(Source())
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
