/*
 * Key backing categories, which evaluate passes unchanged into DevicePosture.
 */
package com.raldevex.citadel.obscura

enum class KeyBackingCategory {
    STRONGBOX,
    TEE,
    SOFTWARE,
    UNAVAILABLE,
    NOT_EVALUATED
}
