/*
 * Declares a single key deletion authorization, EXPLICIT_ADMINISTRATIVE.
 */
package com.raldevex.citadel.obscura

enum class KeyDeletionAuthorization {
    EXPLICIT_ADMINISTRATIVE
}
