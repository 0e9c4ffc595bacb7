package com.raldevex.citadel.obscura

/**
 * Device risk levels a posture evaluation can conclude, from least to most
 * restrictive.
 *
 *  - [TRUSTED]     the device is concluded to be known-good.
 *  - [OBSERVE]     the device is unknown or only partially verified.
 *  - [RESTRICTED]  the device shows tampering or integrity failure.
 */
enum class DeviceRiskLevel {
    /**
     * Keep the declaration order from least to most restrictive, as the class documentation
     * states.
     */
    TRUSTED,
    OBSERVE,
    RESTRICTED,
}
