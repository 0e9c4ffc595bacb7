/*
 * Device key presence; DeviceKeyCapability limits which backing goes with each value.
 */
package com.raldevex.citadel.obscura

enum class DeviceKeyState { AVAILABLE, UNAVAILABLE }
