/*
 * The three states a signal observation can take in a report.
 */
package com.raldevex.citadel.obscura

enum class ObservationState { PRESENT, ABSENT, UNAVAILABLE }
