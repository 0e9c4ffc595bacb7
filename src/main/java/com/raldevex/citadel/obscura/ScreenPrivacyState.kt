/*
 * The two outcomes ScreenPrivacy assigns to a sensitive window.
 */
package com.raldevex.citadel.obscura

enum class ScreenPrivacyState {
    PROTECTED,
    DEGRADED,
}
