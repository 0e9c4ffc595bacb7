/*
 * Holds a validated posture summary (risk level, score, and counts of present and unavailable
 * signals) and renders it as fixed multi-line display text.
 */
package com.raldevex.citadel.obscura

data class ObscuraRuntimeSummary(
    val level: DeviceRiskLevel,
    val score: Int,
    val presentCount: Int,
    val unavailableCount: Int,
    val effectiveAction: ObscuraEffectiveAction = ObscuraEffectiveAction.NONE,
) {
    /**
     * Both counts are bounded by the number of DeviceSignal values, and so is their sum: with N
     * signals, present 3 and unavailable 2 pass only when N is at least 5.
     */
    init {
        val signalCount = DeviceSignal.values().size
        require(score >= 0) { "score must be non-negative" }
        require(presentCount in 0..signalCount) { "present count is invalid" }
        require(unavailableCount in 0..signalCount) { "unavailable count is invalid" }
        require(presentCount + unavailableCount <= signalCount) { "observation counts exceed the signal count" }
    }

    fun displayText(): String =
        "Obscura: available\n" +
        "Posture: ${level.name}\n" +
        "Score: $score\n" +
        "Present: $presentCount\n" +
        "Unavailable: $unavailableCount\n" +
        "Effective action: NONE — assessment only"
}
