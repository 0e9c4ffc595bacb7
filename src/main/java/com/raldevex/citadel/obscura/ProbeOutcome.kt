/*
 * The result a single probe component returns for a signal.
 */
package com.raldevex.citadel.obscura

enum class ProbeOutcome { PRESENT, ABSENT, UNAVAILABLE }
