package com.raldevex.citadel.obscura

/**
 * One probed signal in a device integrity evaluation, with the reason code it
 * reports, its score weight, the group it belongs to and whether it is
 * trust-critical.
 */
enum class DeviceSignal(
    val reasonCode: String,
    val weight: Int,
    val group: SignalGroup,
    val trustCritical: Boolean = false,
) {
    // Build integrity.
    DEBUGGABLE_BUILD("debuggable_build", weight = 1, group = SignalGroup.BUILD_INTEGRITY),
    /**
     * Listed with build integrity but grouped separately under DEBUGGER.
     */
    DEBUGGER_ATTACHED("debugger_attached", weight = 2, group = SignalGroup.DEBUGGER),
    TEST_KEYS("test_keys", weight = 2, group = SignalGroup.BUILD_INTEGRITY),

    // Root state.
    ROOT_BINARY("root_binary", weight = 4, group = SignalGroup.ROOT_STATE),
    /**
     * Any of the three root-state signals alone reaches weight 3 or 4.
     */
    ROOT_MANAGEMENT_PACKAGE("root_management_package", weight = 3, group = SignalGroup.ROOT_STATE),
    WRITABLE_SYSTEM("writable_system", weight = 4, group = SignalGroup.ROOT_STATE),

    // Instrumentation state.
    HOOKING_FRAMEWORK(
        "hooking_framework",
        weight = 4,
        group = SignalGroup.HOOKING,
        trustCritical = true,
    ),

    // Signing identity: this build's signature compared with the configured one.
    SIGNING_IDENTITY_UNVERIFIED(
        "signing_identity_unverified",
        weight = 1,
        group = SignalGroup.SIGNING_IDENTITY,
        trustCritical = true,
    ),
    /**
     * A confirmed mismatch weighs 5 against 1 for a comparison that could not be made.
     */
    SIGNING_IDENTITY_MISMATCH(
        "signing_identity_mismatch",
        weight = 5,
        group = SignalGroup.SIGNING_IDENTITY,
        trustCritical = true,
    ),

    // Verified boot state.
    BOOT_STATE_UNVERIFIED(
        "boot_state_unverified",
        weight = 1,
        group = SignalGroup.VERIFIED_BOOT,
        trustCritical = true,
    ),
    /**
     * An untrusted boot state weighs 4; an unrecognized one only raises the unverified signal,
     * weight 1.
     */
    BOOT_STATE_UNTRUSTED(
        "boot_state_untrusted",
        weight = 4,
        group = SignalGroup.VERIFIED_BOOT,
        trustCritical = true,
    ),

    // Hardware key backing and attestation.
    HARDWARE_KEY_UNAVAILABLE(
        "hardware_key_unavailable",
        weight = 1,
        group = SignalGroup.KEY_BACKING,
        trustCritical = true,
    ),
    /**
     * Unavailability weighs 1 against 5 for a rejection, so "not shown" scores far below "shown
     * bad".
     */
    ATTESTATION_UNAVAILABLE(
        "attestation_unavailable",
        weight = 1,
        group = SignalGroup.ATTESTATION,
        trustCritical = true,
    ),
    ATTESTATION_REJECTED(
        "attestation_rejected",
        weight = 5,
        group = SignalGroup.ATTESTATION,
        trustCritical = true,
    ),
}
