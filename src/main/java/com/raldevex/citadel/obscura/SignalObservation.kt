/*
 * Pairs one DeviceSignal with its ObservationState and compares by value.
 */
package com.raldevex.citadel.obscura

data class SignalObservation(
    val signal: DeviceSignal,
    val state: ObservationState,
)
