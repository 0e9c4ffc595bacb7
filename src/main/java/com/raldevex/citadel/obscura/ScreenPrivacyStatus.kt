package com.raldevex.citadel.obscura

/**
 * Protection state for one sensitive Activity.
 *
 * [requested] means a secure-flag request was made. [verified] means the
 * flag was read back as present afterwards. Already-secure windows can be
 * protected but are not counted as requested.
 */
data class ScreenPrivacyStatus(
    val activityType: String,
    val requested: Boolean,
    val verified: Boolean,
    val state: ScreenPrivacyState,
    val reasonCode: String,
)
