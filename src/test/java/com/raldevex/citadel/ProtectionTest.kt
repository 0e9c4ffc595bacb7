/*
 * Runs the start, consent, tunnel, traffic, stop and boot paths end to end on Robolectric, with
 * ShadowGoBackend supplying injected traffic. Buttons only queue service intents, so each test
 * takes the started intent itself and drives ProtectionService with it. Tunnel work happens on the
 * service's worker thread, which is why the state is awaited by polling the evidence file.
 */
package com.raldevex.citadel

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.raldevex.citadel.stubs.ShadowGoBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ProtectionTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val application = shadowOf(activity.application)

    private fun saveConfiguration(persistent: Boolean = false) {
        // Set before saving, because the flag takes effect with the configuration that this click
        // saves.
        activity.persistentBox().isChecked = persistent
        activity.field("Paste provisioned WireGuard configuration").setText(ConfigurationTest.CONFIG)
        activity.button("Save encrypted configuration").performClick()
    }

    /** Answers the VPN consent request that "Start protection" made. */
    private fun answerConsent(resultCode: Int) {
        activity.button("Start protection").performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        // 41 is the request code the activity uses for VPN consent.
        assertEquals(41, request.requestCode)
        shadowOf(activity).receiveResult(request.intent, resultCode, null)
        // Runs whatever the result handler posted to the main looper, such as the service start.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the service for the intent the app started, as the host would. */
    private fun deliverStartedService(action: String) =
        application.nextStartedService.also { assertEquals(action, it.action) }
            .let { Robolectric.buildService(ProtectionService::class.java, it).create().startCommand(0, 1) }

    private fun awaitState(state: String) {
        val deadline = System.currentTimeMillis() + 10_000
        // Sleeps in 10 ms steps for up to 10 s; the final assertion reports the state actually
        // reached.
        while (ProtectionStateStore.load(activity).state != state && System.currentTimeMillis() < deadline) Thread.sleep(10)
        assertEquals(state, ProtectionStateStore.load(activity).state)
    }

    @Test
    fun startWithoutAConfigurationAsksForOneFirst() {
        activity.button("Start protection").performClick()
        assertEquals("Save a validated configuration before requesting VPN consent", activity.status())
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun refusedConsentStartsNothing() {
        saveConfiguration()
        answerConsent(Activity.RESULT_CANCELED)
        assertEquals("VPN consent not granted", activity.status())
        assertNull(application.nextStartedService)
    }

    @Test
    fun protectionRunsTheTunnelRecordsTrafficAndStops() {
        saveConfiguration()
        answerConsent(Activity.RESULT_OK)
        // From here VpnService.prepare reports consent as held; without this, the tunnel-up call
        // fails, as the next test shows.
        ShadowVpnService.setPrepareResult(null)
        val service = deliverStartedService("com.raldevex.citadel.START")
        awaitState("running")
        activity.button("Refresh protection evidence").performClick()
        // Before any traffic both counters are 0, so traffic is not confirmed.
        assertTrue(activity.status().startsWith("State: running\nReason: tunnel_up\nRX: 0 bytes\nTX: 0 bytes\nTraffic confirmed: false\n"))
        assertTrue(activity.status().endsWith("Evidence: " + ProtectionStateStore.evidenceFile(activity).absolutePath))

        ShadowGoBackend.addTraffic(received = 1200, sent = 800)
        // Advancing the main looper by the five-second poll interval runs the poll once, which
        // records the injected totals.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        activity.button("Refresh protection evidence").performClick()
        // Confirmed because both counters are above zero: 1200 bytes received and 800 bytes sent.
        assertTrue(activity.status().startsWith("State: running\nReason: traffic_statistics\nRX: 1200 bytes\nTX: 800 bytes\nTraffic confirmed: true\n"))
        assertTrue(ProtectionStateStore.evidenceFile(activity).readText().contains("rx_bytes=1200\ntx_bytes=800\n"))

        activity.button("Stop protection").performClick()
        // Delivered to the same service instance as a second start command, with startId 2.
        service.withIntent(application.nextStartedService.also { assertEquals("com.raldevex.citadel.STOP", it.action) }).startCommand(0, 2)
        awaitState("stopped")
        assertEquals("customer_requested", ProtectionStateStore.load(activity).reason)
    }

    @Test
    fun withoutConsentTheTunnelStaysDown() {
        saveConfiguration()
        answerConsent(Activity.RESULT_OK)
        deliverStartedService("com.raldevex.citadel.START")
        // Consent was granted in the activity, but prepare still returns a consent intent here, so
        // bringing the tunnel up fails.
        awaitState("failed")
        assertEquals("BackendException", ProtectionStateStore.load(activity).reason)
    }

    @Test
    fun bootRestartsProtectionOnlyWhenTheFlagIsSaved() {
        ShadowVpnService.setPrepareResult(null)
        // The first pass runs without the flag and the second with it. Each pass saves again, so
        // the flag in effect is the one just saved.
        for (persistent in listOf(false, true)) {
            saveConfiguration(persistent)
            activity.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(activity.packageName))
            shadowOf(Looper.getMainLooper()).idle()
            // peek leaves the intent queued. With the flag off nothing is started, so the
            // comparison reads false == false.
            assertEquals(persistent, application.peekNextStartedService()?.action == "com.raldevex.citadel.START")
        }
        // Written by the receiver in the second pass.
        assertEquals("boot_completed", ProtectionStateStore.load(activity).reason)
    }
}
