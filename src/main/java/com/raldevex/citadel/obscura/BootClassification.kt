/*
 * Boot state outcomes, keeping unrecognized apart from unavailable.
 */
package com.raldevex.citadel.obscura

enum class BootClassification { TRUSTED, UNTRUSTED, UNRECOGNIZED, UNAVAILABLE }
