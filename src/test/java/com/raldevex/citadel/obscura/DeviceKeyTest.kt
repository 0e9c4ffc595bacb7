/*
 * Checks ObscuraDeviceKeyManager across a key's life. The key is created once and reused, even by
 * a new manager. Its signatures verify with the exported public key, and it is replaced only after
 * explicit deletion.
 */
package com.raldevex.citadel.obscura

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

@RunWith(RobolectricTestRunner::class)
class DeviceKeyTest {
    private val manager = ObscuraDeviceKeyManager(RuntimeEnvironment.getApplication())

    /**
     * The cast fails the test if no public key is available.
     */
    private fun publicKey() = (manager.publicKey() as ObscuraDeviceKeyManager.PublicKeyResult.Available).copyBytes()

    @Test
    fun theDeviceKeyIsMadeOnceSignsAndCanBeReplacedOnlyExplicitly() {
        // Under Robolectric the key is expected to be software-backed.
        val available = DeviceKeyCapability(DeviceKeyState.AVAILABLE, KeyBackingCategory.SOFTWARE)
        assertEquals(available, manager.ensureKey())
        val first = publicKey()
        assertEquals(available, ObscuraDeviceKeyManager(RuntimeEnvironment.getApplication()).ensureKey())
        assertTrue(first.contentEquals(publicKey()))

        val payload = "citadel".toByteArray()
        val signed = manager.sign(payload) as ObscuraDeviceKeyManager.KeySignatureResult.Signed
        val verifier = Signature.getInstance("SHA256withECDSA").apply {
            // The exported bytes are an X.509 public key, so a standard EC verifier checks the
            // signature.
            initVerify(KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(first)))
            update(payload)
        }
        assertTrue(verifier.verify(signed.copyBytes()))
        // An empty payload and one of 4,097 bytes are both refused, while the 7-byte payload above
        // is signed.
        assertEquals(ObscuraDeviceKeyManager.KeySignatureResult.Unavailable, manager.sign(ByteArray(0)))
        assertEquals(ObscuraDeviceKeyManager.KeySignatureResult.Unavailable, manager.sign(ByteArray(4097)))

        // Deletion needs the explicit administrative authorization; afterwards ensureKey makes a
        // different key.
        assertTrue(manager.deleteExplicitly(KeyDeletionAuthorization.EXPLICIT_ADMINISTRATIVE))
        assertEquals(ObscuraDeviceKeyManager.PublicKeyResult.Unavailable, manager.publicKey())
        assertEquals(available, manager.ensureKey())
        assertFalse(first.contentEquals(publicKey()))
    }
}
