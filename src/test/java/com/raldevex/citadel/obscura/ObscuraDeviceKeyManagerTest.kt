/*
 * Tests for ObscuraDeviceKeyManager, which is built from an API level, a Boolean and a
 * KeyPlatform, and whose ensureKey reports a DeviceKeyCapability. FakePlatform records each
 * generation request. When a request gives CREATED, it stores a candidate key whose evidence
 * carries the backing chosen for that request, so later inspections see the key just made. The
 * tests check the order of StrongBox and fallback requests, that an existing incompatible key
 * blocks both generation and signing, and how the reported backing depends on the API level.
 */
package com.raldevex.citadel.obscura

import com.raldevex.citadel.obscura.ObscuraDeviceKeyManager.BackingEvidence
import com.raldevex.citadel.obscura.ObscuraDeviceKeyManager.CompatibilityEvidence
import com.raldevex.citadel.obscura.ObscuraDeviceKeyManager.GenerationResult
import com.raldevex.citadel.obscura.ObscuraDeviceKeyManager.KeyGenerationRequest
import com.raldevex.citadel.obscura.ObscuraDeviceKeyManager.KeyInspection
import org.junit.Assert.assertEquals
import org.junit.Test

class ObscuraDeviceKeyManagerTest {
    /** A keystore that holds at most one key, with the backing that its generation gives it. */
    private inner class FakePlatform(
        var key: KeyInspection = KeyInspection.Absent,
        val generate: (KeyGenerationRequest) -> GenerationResult = { GenerationResult.CREATED },
        val backing: (KeyGenerationRequest) -> BackingEvidence = { BackingEvidence.SECURE_HARDWARE },
    ) : ObscuraDeviceKeyManager.KeyPlatform {
        // Every generate call is recorded whatever its result, so a test can count attempts and
        // read requestStrongBox in order.
        val requests = mutableListOf<KeyGenerationRequest>()
        override fun inspect(alias: String) = key
        override fun generate(request: KeyGenerationRequest) = generate.invoke(request).also {
            requests += request
            // Only a CREATED result installs a key; STRONGBOX_UNAVAILABLE or FAILED leave the
            // previous inspection in place.
            if (it == GenerationResult.CREATED) key = KeyInspection.Candidate(evidence(backing(request)))
        }
        // These are fixed-size dummy bytes, and no case here checks signature or public key
        // content.
        override fun sign(alias: String, payload: ByteArray) = ByteArray(70)
        override fun publicKey(alias: String) = ByteArray(91)
        override fun delete(alias: String) { key = KeyInspection.Absent }
    }

    private fun evidence(backing: BackingEvidence, compatible: Boolean = true) =
        CompatibilityEvidence(true, true, true, true, true, true, true, true, compatible, backing)

    private fun available(backing: KeyBackingCategory) = DeviceKeyCapability(DeviceKeyState.AVAILABLE, backing)
    private val unavailable = DeviceKeyCapability(DeviceKeyState.UNAVAILABLE, KeyBackingCategory.UNAVAILABLE)

    @Test
    fun strongBoxIsTriedFirstAndFallsBackOnlyWhenUnavailable() {
        // StrongBox requests report STRONGBOX_UNAVAILABLE and plain requests succeed. The manager
        // must therefore retry without StrongBox and then report TEE.
        val fallback = FakePlatform(generate = { if (it.requestStrongBox) GenerationResult.STRONGBOX_UNAVAILABLE else GenerationResult.CREATED })
        assertEquals(available(KeyBackingCategory.TEE), ObscuraDeviceKeyManager(30, true, fallback).ensureKey())
        assertEquals(listOf(true, false), fallback.requests.map { it.requestStrongBox })

        val failed = FakePlatform(generate = { GenerationResult.FAILED })
        assertEquals(unavailable, ObscuraDeviceKeyManager(30, true, failed).ensureKey())
        // FAILED is not the StrongBox-specific result, so no fallback request follows and the
        // capability is unavailable.
        assertEquals(1, failed.requests.size)

        // Below API 31 StrongBox is credited only to the key this call made with StrongBox.
        val strongBox = FakePlatform()
        assertEquals(available(KeyBackingCategory.STRONGBOX), ObscuraDeviceKeyManager(30, true, strongBox).ensureKey())
        // The second manager finds the key the first one made, whose evidence says STRONGBOX. At
        // API 30 it still reports TEE, because it did not create that key with StrongBox itself.
        assertEquals(available(KeyBackingCategory.TEE), ObscuraDeviceKeyManager(30, true, strongBox).ensureKey())
        // At API 27 the only request has requestStrongBox false, even with the Boolean set.
        assertEquals(listOf(false), FakePlatform().also { ObscuraDeviceKeyManager(27, true, it).ensureKey() }.requests.map { it.requestStrongBox })
    }

    @Test
    fun anIncompatibleKeyIsNeverReplaced() {
        // The existing key claims STRONGBOX backing but is marked incompatible.
        val platform = FakePlatform(key = KeyInspection.Candidate(evidence(BackingEvidence.STRONGBOX, compatible = false)))
        val manager = ObscuraDeviceKeyManager(34, true, platform)
        assertEquals(unavailable, manager.ensureKey())
        assertEquals(ObscuraDeviceKeyManager.KeySignatureResult.Unavailable, manager.sign(byteArrayOf(1)))
        // No generate call was made, so the incompatible key is left in place rather than
        // regenerated.
        assertEquals(emptyList<KeyGenerationRequest>(), platform.requests)
    }

    @Test
    fun theBackingCategoryFollowsTheApiLevel() {
        val cases = listOf(
            Triple(31, BackingEvidence.STRONGBOX, available(KeyBackingCategory.STRONGBOX)),
            Triple(30, BackingEvidence.STRONGBOX, available(KeyBackingCategory.TEE)),
            Triple(31, BackingEvidence.SECURE_HARDWARE, available(KeyBackingCategory.TEE)),
            Triple(26, BackingEvidence.SOFTWARE, available(KeyBackingCategory.SOFTWARE)),
            Triple(34, BackingEvidence.UNKNOWN, unavailable),
        )
        // The Boolean is false and the key already exists, so each case reads only existing
        // evidence. STRONGBOX counts only from API 31, SECURE_HARDWARE maps to TEE, SOFTWARE stays
        // SOFTWARE, and UNKNOWN makes the key unavailable.
        for ((apiLevel, backing, expected) in cases) {
            val platform = FakePlatform(key = KeyInspection.Candidate(evidence(backing)))
            assertEquals("$apiLevel $backing", expected, ObscuraDeviceKeyManager(apiLevel, false, platform).ensureKey())
        }
    }
}
