/*
 * Turns device signal observations into a DevicePosture with a risk level, sorted reason codes and
 * a weight score. evaluate rejects input that repeats a signal, treats signals missing from the
 * input as unavailable, and derives reasons, score and level from the present and unavailable
 * sets. Both outcomes are built through posture, which sorts the reason codes.
 */
package com.raldevex.citadel.obscura

object HostileDevicePolicy {
    private const val INVALID_INPUT_REASON = "invalid_observation_input"
    private val criticalRestrictionSignals = setOf(
        DeviceSignal.SIGNING_IDENTITY_MISMATCH,
        DeviceSignal.ATTESTATION_REJECTED,
        DeviceSignal.HOOKING_FRAMEWORK
    )

    fun evaluate(
        observations: Iterable<SignalObservation>,
        keyBackingCategory: KeyBackingCategory,
        attestationCategory: AttestationCategory,
        evaluatedAtMs: Long
    ): DevicePosture {
        val input = observations.toList()
        // A signal reported more than once invalidates the whole input.
        val duplicateSignals = input.groupingBy { it.signal }.eachCount().filterValues { it != 1 }
        if (duplicateSignals.isNotEmpty()) {
            // Duplicates give OBSERVE, a score of zero and only the invalid-input reason.
            return posture(
                DeviceRiskLevel.OBSERVE,
                listOf(INVALID_INPUT_REASON),
                0,
                evaluatedAtMs,
                keyBackingCategory,
                attestationCategory
            )
        }
        val observed = input.associateBy { it.signal }
        // Every DeviceSignal gets a state here; one absent from the input counts as UNAVAILABLE,
        // the same as one reported UNAVAILABLE.
        val states = DeviceSignal.values().associateWith { observed[it]?.state ?: ObservationState.UNAVAILABLE }
        val present = states.filterValues { it == ObservationState.PRESENT }.keys
        val unavailable = states.filterValues { it == ObservationState.UNAVAILABLE }.keys
        val reasons = (present.map { it.reasonCode } + unavailable.map { "${it.reasonCode}_observation_unavailable" }).distinct().sorted()
        val risk = present.sumOf { it.weight }
        val critical = present.any { it in criticalRestrictionSignals }
        // Counts distinct groups, so two signals of weight 3 or more in one group add only one
        // group.
        val highRiskGroups = present.filter { it.weight >= 3 }.map { it.group }.toSet().size
        // True only when some signal was never reported; an explicit UNAVAILABLE report counts as
        // observed and is caught by criticalUnavailable instead.
        val incompleteEvidence = observed.size != DeviceSignal.values().size
        val criticalUnavailable = unavailable.any { it.trustCritical }
        // RESTRICTED is checked first, so a critical signal restricts even when evidence is
        // incomplete.
        val level = when {
            critical || highRiskGroups >= 2 -> DeviceRiskLevel.RESTRICTED
            present.isEmpty() && !incompleteEvidence && !criticalUnavailable -> DeviceRiskLevel.TRUSTED
            else -> DeviceRiskLevel.OBSERVE
        }
        return posture(level, reasons, risk, evaluatedAtMs, keyBackingCategory, attestationCategory)
    }

    private fun posture(
        level: DeviceRiskLevel,
        reasonCodes: List<String>,
        score: Int,
        evaluatedAtMs: Long,
        keyBackingCategory: KeyBackingCategory,
        attestationCategory: AttestationCategory
    ): DevicePosture = DevicePosture(level, reasonCodes.sorted(), score, evaluatedAtMs, keyBackingCategory, attestationCategory)
}
