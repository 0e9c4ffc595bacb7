/*
 * Holds the coordinator's observable states. Failed defaults to EVALUATION_UNAVAILABLE, so any two
 * Failed() values are equal.
 */
package com.raldevex.citadel.obscura

sealed interface ObscuraRuntimeSnapshot {
    data object NotStarted : ObscuraRuntimeSnapshot {
        override fun toString(): String = "NotStarted"
    }
    data object Running : ObscuraRuntimeSnapshot {
        override fun toString(): String = "Running"
    }
    data class Complete(val summary: ObscuraRuntimeSummary) : ObscuraRuntimeSnapshot
    data class Failed(
        val reason: ObscuraFailureReason = ObscuraFailureReason.EVALUATION_UNAVAILABLE,
    ) : ObscuraRuntimeSnapshot
}
