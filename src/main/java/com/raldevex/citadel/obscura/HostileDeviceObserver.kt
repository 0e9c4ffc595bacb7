package com.raldevex.citadel.obscura

/**
 * Classifies each [DeviceSignal] from a [PostureProbeSource] into an
 * observation state, recording a reason for every unavailable observation.
 *
 * Mapping rules:
 * - A signal with several probe components is PRESENT if any component is
 *   PRESENT, ABSENT only if every component is ABSENT, and UNAVAILABLE
 *   otherwise; UNAVAILABLE does not mask a concurrent PRESENT.
 * - Signing identity clears on MATCH and raises on MISMATCH. An unconfigured or
 *   unavailable comparison raises the unverified signal.
 * - Boot trust raises on UNTRUSTED and raises UNRECOGNIZED to the unverified
 *   signal.
 * - Writable system is reported unavailable; hardware backing and attestation
 *   are reported unavailable as not yet observed, never absent.
 * - A throwing probe maps to UNAVAILABLE instead of propagating or becoming
 *   absent.
 */
object HostileDeviceObserver {

    /**
     * Every DeviceSignal gets exactly one observation, in declaration order; reasons hold entries
     * only for UNAVAILABLE states.
     */
    fun observe(source: PostureProbeSource): ObservationReport {
        // Signing and boot are each probed once here, because each feeds two signals in the loop.
        val signing = readSigning(source)
        val boot = readBoot(source)
        val observations = ArrayList<SignalObservation>(DeviceSignal.values().size)
        // Keeps reasons in signal declaration order.
        val reasons = LinkedHashMap<DeviceSignal, AvailabilityReason>()

        for (signal in DeviceSignal.values()) {
            val observed = when (signal) {
                // Never probed, so it never reads as ABSENT.
                DeviceSignal.WRITABLE_SYSTEM -> unavailable(AvailabilityReason.PROBE_UNAVAILABLE)
                DeviceSignal.HARDWARE_KEY_UNAVAILABLE,
                DeviceSignal.ATTESTATION_UNAVAILABLE,
                DeviceSignal.ATTESTATION_REJECTED -> unavailable(AvailabilityReason.NOT_YET_OBSERVED)
                // Signing and boot results come from the classifications read before the loop, not
                // from per-signal components.
                DeviceSignal.SIGNING_IDENTITY_UNVERIFIED -> signing.unverified
                DeviceSignal.SIGNING_IDENTITY_MISMATCH -> signing.mismatch
                DeviceSignal.BOOT_STATE_UNVERIFIED -> boot.unverified
                DeviceSignal.BOOT_STATE_UNTRUSTED -> boot.untrusted
                else -> readComponents(source, signal)
            }
            observations += SignalObservation(signal = signal, state = observed.state)
            observed.reason?.let { reasons[signal] = it }
        }

        return ObservationReport(observations, reasons)
    }

    private fun readComponents(
        source: PostureProbeSource,
        signal: DeviceSignal,
    ): ClassifiedObservation {
        val probes = try {
            source.components(signal)
        } catch (_: Throwable) {
            return unavailable(AvailabilityReason.PROBE_UNAVAILABLE)
        }

        // Without this, all() on an empty list is true and would report ABSENT.
        if (probes.isEmpty()) return unavailable(AvailabilityReason.PROBE_UNAVAILABLE)

        val outcomes = probes.map { probe ->
            try {
                probe()
            } catch (_: Throwable) {
                // One failing component only contributes UNAVAILABLE; the other components still
                // count.
                ProbeOutcome.UNAVAILABLE
            }
        }
        return when {
            // PRESENT is checked first so a concurrent UNAVAILABLE cannot mask it. For example,
            // [ABSENT, UNAVAILABLE] gives UNAVAILABLE, and [UNAVAILABLE, PRESENT] gives PRESENT.
            outcomes.any { it == ProbeOutcome.PRESENT } -> present()
            outcomes.all { it == ProbeOutcome.ABSENT } -> absent()
            else -> unavailable(AvailabilityReason.PROBE_UNAVAILABLE)
        }
    }

    private fun readSigning(source: PostureProbeSource): SigningSignals {
        return when (
            try {
                source.signingComparison()
            } catch (_: Throwable) {
                SigningComparison.PROBE_UNAVAILABLE
            }
        ) {
            // With no comparison made, a mismatch can be neither shown nor ruled out, so it is
            // unavailable.
            SigningComparison.NOT_CONFIGURED,
            SigningComparison.PROBE_UNAVAILABLE -> SigningSignals(
                unverified = present(),
                mismatch = unavailable(AvailabilityReason.PROBE_UNAVAILABLE),
            )
            SigningComparison.MATCH -> SigningSignals(absent(), absent())
            SigningComparison.MISMATCH -> SigningSignals(absent(), present())
        }
    }

    private fun readBoot(source: PostureProbeSource): BootSignals {
        return when (
            try {
                source.bootClassification()
            } catch (_: Throwable) {
                BootClassification.UNAVAILABLE
            }
        ) {
            BootClassification.TRUSTED -> BootSignals(absent(), absent())
            BootClassification.UNTRUSTED -> BootSignals(absent(), present())
            // An unrecognized state raises unverified, but untrusted stays unknown rather than
            // absent.
            BootClassification.UNRECOGNIZED -> BootSignals(
                unverified = present(),
                untrusted = unavailable(AvailabilityReason.PROBE_UNAVAILABLE),
            )
            // A throwing boot probe lands here, leaving both boot signals unavailable.
            BootClassification.UNAVAILABLE -> BootSignals(
                unavailable(AvailabilityReason.PROBE_UNAVAILABLE),
                unavailable(AvailabilityReason.PROBE_UNAVAILABLE),
            )
        }
    }

    private fun present() = ClassifiedObservation(ObservationState.PRESENT)

    private fun absent() = ClassifiedObservation(ObservationState.ABSENT)

    private fun unavailable(reason: AvailabilityReason) =
        ClassifiedObservation(ObservationState.UNAVAILABLE, reason)

    private data class ClassifiedObservation(
        val state: ObservationState,
        val reason: AvailabilityReason? = null,
    )

    private data class SigningSignals(
        val unverified: ClassifiedObservation,
        val mismatch: ClassifiedObservation,
    )

    private data class BootSignals(
        val unverified: ClassifiedObservation,
        val untrusted: ClassifiedObservation,
    )
}
