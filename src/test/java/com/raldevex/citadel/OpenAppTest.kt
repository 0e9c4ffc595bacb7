/*
 * Checks what MainActivity shows on opening: the secure window flag, the stored protection state,
 * and the Obscura summary. It also checks how the installed signing certificate changes that
 * summary. Each signing test first confirms the comparison through signing() and then checks the
 * screen that is expected to reflect it.
 */
package com.raldevex.citadel

import android.view.WindowManager.LayoutParams.FLAG_SECURE
import com.raldevex.citadel.obscura.AndroidSigningIdentity
import com.raldevex.citadel.obscura.ObscuraSigningPolicyProvider
import com.raldevex.citadel.obscura.SigningComparison
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OpenAppTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun openAndAssess(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().get().also(::awaitObscura)

    /**
     * Uses the current time because the policy is checked against its validity window.
     */
    private fun signing() = AndroidSigningIdentity(context)
        .compare(ObscuraSigningPolicyProvider.load(context), ObscuraSigningPolicyProvider.ENVIRONMENT, System.currentTimeMillis())

    /**
     * Throws if the summary has no line for that name, which fails the test.
     */
    private fun line(activity: MainActivity, name: String) = activity.obscura().lines().first { it.startsWith("$name: ") }

    @Test
    fun theWindowIsSecureAndShowsTheStoredState() {
        ProtectionStateStore.record(context, "configured", "validated_configuration_saved")
        // Created only: the main looper has not delivered Obscura's result yet.
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
        // FLAG_SECURE is already set after create alone.
        assertTrue(activity.window.attributes.flags and FLAG_SECURE != 0)
        assertTrue(activity.status().startsWith("State: configured\nReason: validated_configuration_saved\n"))
        assertEquals("Obscura: evaluating\nEffective action: NONE — assessment only", activity.obscura())
    }

    @Test
    fun theAppsOwnSignerClearsBothSigningSignals() {
        // With no signer installed the evaluation completes with the signing identity unverified.
        assertEquals(SigningComparison.PROBE_UNAVAILABLE, signing())
        val unverified = openAndAssess()
        assertTrue(unverified.obscura(), unverified.obscura().startsWith("Obscura: available\n"))

        // Installs the certificate that the bundled policy names, so the comparison turns to MATCH
        // and the posture to OBSERVE.
        installSigner(signingCertificate())
        assertNotNull(ObscuraSigningPolicyProvider.load(context))
        assertEquals(SigningComparison.MATCH, signing())
        val matched = openAndAssess()
        assertTrue(matched.obscura(), matched.obscura().startsWith("Obscura: available\nPosture: OBSERVE\n"))
        // The unverified signal (weight 1) is the only difference between the two.
        assertEquals(line(matched, "Score").substringAfter(": ").toInt() + 1, line(unverified, "Score").substringAfter(": ").toInt())
        // The signal also leaves the present count, so one fewer signal counts as present once the
        // signer matches.
        assertEquals(line(matched, "Present").substringAfter(": ").toInt() + 1, line(unverified, "Present").substringAfter(": ").toInt())
    }

    @Test
    fun anotherSignerRestricts() {
        // Any certificate other than the approved one gives MISMATCH, which is expected to force
        // the RESTRICTED posture.
        installSigner(byteArrayOf(0x30, 0x01, 0x00))
        assertEquals(SigningComparison.MISMATCH, signing())
        assertEquals("Posture: RESTRICTED", line(openAndAssess(), "Posture"))
    }
}
