/*
 * Declares the effective actions, with NONE as the only value.
 */
package com.raldevex.citadel.obscura

enum class ObscuraEffectiveAction {
    NONE
}
