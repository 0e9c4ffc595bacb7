/*
 * Availability reasons, each paired with a fixed snake_case string code.
 */
package com.raldevex.citadel.obscura

enum class AvailabilityReason(val code: String) {
    NOT_YET_OBSERVED("not_yet_observed"),
    PROBE_UNAVAILABLE("probe_unavailable"),
}
