/*
 * Validates a complete observation snapshot: every DeviceSignal appears once in declaration order,
 * and reasons are keyed by exactly the unavailable signals.
 */
package com.raldevex.citadel.obscura

data class ObservationReport(
    val observations: List<SignalObservation>,
    val unavailableReasons: Map<DeviceSignal, AvailabilityReason>,
) {
    init {
        require(observations.map { it.signal } == DeviceSignal.values().toList()) {
            "observations must contain every signal exactly once in canonical order"
        }
        // This compares key iteration order, so the map must preserve insertion order and list the
        // unavailable signals in the same order as the observations.
        require(
            unavailableReasons.keys.toList() == observations
                .filter { it.state == ObservationState.UNAVAILABLE }
                .map { it.signal },
        ) {
            "availability reasons must match unavailable observations in canonical order"
        }
        unavailableReasons.values.forEach { reason ->
            require(REASON_CODE.matches(reason.code)) { "availability reason code is invalid" }
        }
    }

    private companion object {
        /**
         * Reason codes start with a lowercase letter and are 3 to 64 lowercase letters, digits or
         * underscores.
         */
        val REASON_CODE = Regex("^[a-z][a-z0-9_]{2,63}$")
    }
}
