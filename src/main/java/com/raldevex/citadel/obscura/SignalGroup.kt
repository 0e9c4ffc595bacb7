/*
 * Eight named categories of device signal; the enum declares no properties.
 */
package com.raldevex.citadel.obscura

enum class SignalGroup {
    BUILD_INTEGRITY,
    DEBUGGER,
    ROOT_STATE,
    HOOKING,
    SIGNING_IDENTITY,
    VERIFIED_BOOT,
    KEY_BACKING,
    ATTESTATION,
}
