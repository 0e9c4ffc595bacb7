/*
 * Pairs a device key state with its backing category and rejects pairs that don't fit when
 * constructed.
 */
package com.raldevex.citadel.obscura

data class DeviceKeyCapability(
    val state: DeviceKeyState,
    val backing: KeyBackingCategory,
) {
    /**
     * AVAILABLE needs STRONGBOX, TEE or SOFTWARE, and UNAVAILABLE needs UNAVAILABLE backing;
     * AVAILABLE with UNAVAILABLE backing throws IllegalArgumentException.
     */
    init {
        require(
            state == DeviceKeyState.AVAILABLE && backing in AVAILABLE_BACKING ||
                state == DeviceKeyState.UNAVAILABLE && backing == KeyBackingCategory.UNAVAILABLE,
        ) { "device key state and backing are inconsistent" }
    }

    private companion object {
        val AVAILABLE_BACKING = setOf(
            KeyBackingCategory.STRONGBOX,
            KeyBackingCategory.TEE,
            KeyBackingCategory.SOFTWARE,
        )
    }
}
