/*
 * Drives MainActivity's configuration controls by their button labels and field hints. After each
 * step it checks the saved configuration, the backup used by restore and the status text. Each
 * test gets a fresh activity, built through setup so the views exist before any click.
 */
package com.raldevex.citadel

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ConfigurationTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * A getter, so each use looks the field up again by its hint.
     */
    private val config get() = activity.field("Paste provisioned WireGuard configuration")
    private val dns get() = activity.field("Protected DNS numeric address")

    private fun save(text: String) {
        config.setText(text)
        activity.button("Save encrypted configuration").performClick()
    }

    @Test
    fun aValidConfigurationIsStoredEncryptedAndTheFieldClears() {
        save(CONFIG)
        assertEquals("", config.text.toString())
        // Compared with CONFIG.trim() because the constant starts and ends with a newline, and the
        // stored text is expected without them.
        assertEquals(CONFIG.trim(), ConfigStore.load(activity))
        assertTrue(activity.status().startsWith("State: configured\nReason: validated_configuration_saved\n"))
        // Dumps every preferences value as text; the key name must not appear, so the key line is
        // not stored as plain text there.
        val stored = activity.getSharedPreferences("citadel_protection", Context.MODE_PRIVATE).all.toString()
        assertFalse(stored.contains("PrivateKey"))
    }

    @Test
    fun invalidAndEmptyConfigurationsAreRejectedAndStayInTheField() {
        // Both a malformed key and empty text must be refused, without clearing the field or
        // storing anything.
        for (text in listOf("[Interface]\nPrivateKey = not-a-key\n", "")) {
            save(text)
            assertTrue(activity.status(), activity.status().startsWith("Configuration rejected: "))
            assertEquals(text, config.text.toString())
            assertEquals(null, ConfigStore.load(activity))
        }
    }

    @Test
    fun protectedDnsReplacesTheSavedDnsAndRestoreBringsTheBackupBack() {
        save(CONFIG)
        val restore = activity.button("Restore previous encrypted configuration")
        // No backup exists yet after a plain save, so restore is off.
        assertFalse(restore.isEnabled)
        dns.setText("2001:db8:0:0::53")
        activity.button("Apply protected DNS to saved configuration").performClick()
        // The compressed IPv6 form is stored in its full eight-group form.
        assertTrue(ConfigStore.load(activity)!!.contains("\nDNS = 2001:db8:0:0:0:0:0:53\n"))
        assertTrue(restore.isEnabled)
        assertTrue(activity.status().startsWith("State: configured\nReason: protected_dns_saved_restart_required\n"))

        // Restoring brings back the saved text exactly and consumes the backup.
        restore.performClick()
        assertEquals(CONFIG.trim(), ConfigStore.load(activity))
        assertFalse(restore.isEnabled)
        assertFalse(ConfigStore.hasBackup(activity))
    }

    @Test
    fun aNewConfigurationIsNotOverwrittenByTheBackupOfAnEarlierOne() {
        save(CONFIG)
        dns.setText("10.66.66.53")
        activity.button("Apply protected DNS to saved configuration").performClick()
        // Preparing the test peer replaces the configuration and discards the backup taken by the
        // DNS change.
        activity.button("Prepare configured test peer").performClick()
        val prepared = ConfigStore.load(activity)
        val restore = activity.button("Restore previous encrypted configuration")
        assertFalse(restore.isEnabled)
        // performClick calls the listener even on a disabled view, so this also checks that the
        // restore handler leaves the prepared configuration alone.
        restore.performClick()
        assertEquals(prepared, ConfigStore.load(activity))
    }

    @Test
    fun aHostNameAsDnsIsRejected() {
        save(CONFIG)
        dns.setText("dns.example")
        activity.button("Apply protected DNS to saved configuration").performClick()
        assertEquals("Protected DNS rejected: DNS must be a numeric IP address", activity.status())
        // A refused DNS leaves the saved configuration untouched.
        assertEquals(CONFIG.trim(), ConfigStore.load(activity))
    }

    @Test
    fun theTestPeerIsPreparedFromTheRouteResources() {
        activity.button("Prepare configured test peer").performClick()
        assertEquals("Test peer prepared securely. Waiting for server registration.", activity.status())
        val saved = ConfigStore.parse(ConfigStore.load(activity)!!)
        // The peer's public key is written to its own file and must be the one derived from the
        // stored private key.
        val publicKey = File(activity.filesDir, "citadel-test-peer-public-key.txt").readText().trim()
        assertEquals(saved.`interface`.keyPair.publicKey.toBase64(), publicKey)
        assertEquals("127.0.0.1:51820", saved.peers.single().endpoint.get().toString())
        assertEquals("lab_route_key_generated", ProtectionStateStore.load(activity).reason)
    }

    companion object {
        const val CONFIG = """
[Interface]
PrivateKey = yAnz5TF+lXXJte14tji3zlMNq+hd2rYUIgJBgB3fBmk=
Address = 10.66.66.2/32
DNS = 10.66.66.1

[Peer]
PublicKey = xTIBA5rboUvnH4htodjb6e697QjLERt1NAB4mZqp8Dg=
Endpoint = 127.0.0.1:51820
AllowedIPs = 10.66.66.0/24
"""
    }
}
