/*
 * Generates a new WireGuard key pair on the device and builds an interface and peer configuration
 * from the private half and the build's route resources. The text is stored through
 * ConfigStore.save, which validates it and drops any DNS backup. Only after that is the public key
 * written to a file in filesDir, the key generation recorded in ProtectionStateStore, and the key
 * returned. Each call replaces both the stored configuration and the key file with new values.
 */
package com.raldevex.citadel

import android.content.Context
import com.wireguard.crypto.KeyPair
import java.io.File

// Builds a configuration from the build's route resources; fails when any of them is blank.
object LabRouteProvisioner {
    /**
     * The file sits in app-private storage and is overwritten on each call.
     */
    private const val PUBLIC_KEY_FILE = "citadel-test-peer-public-key.txt"
    /** Generates a device-local key and returns only its public half. */
    fun prepare(context: Context, persistent: Boolean): String {
        val endpoint = context.getString(R.string.citadel_route_endpoint).trim()
        val serverPublicKey = context.getString(R.string.citadel_route_server_public_key).trim()
        val address = context.getString(R.string.citadel_route_client_address).trim()
        val dns = context.getString(R.string.citadel_route_dns).trim()
        val allowedIps = context.getString(R.string.citadel_route_allowed_ips).trim()
        // The check throws IllegalArgumentException before any key exists, so a build with an
        // empty resource changes nothing in storage.
        require(
            endpoint.isNotBlank() && serverPublicKey.isNotBlank() && address.isNotBlank() &&
                dns.isNotBlank() && allowedIps.isNotBlank()
        ) { "No lab route profile is configured for this build" }

        val keyPair = KeyPair()
        val privateKey = keyPair.privateKey.toBase64()
        val publicKey = keyPair.publicKey.toBase64()
        // trimIndent strips the shared leading spaces so the text parses as INI-style sections;
        // the private key exists only inside this text.
        val config = """
            [Interface]
            PrivateKey = $privateKey
            Address = $address
            DNS = $dns

            [Peer]
            PublicKey = $serverPublicKey
            Endpoint = $endpoint
            AllowedIPs = $allowedIps
            PersistentKeepalive = 25
        """.trimIndent()
        // If the resource values do not parse, this throws before the key file is written or the
        // state is recorded.
        ConfigStore.save(context, config, persistent)
        // Only the public key is written to app storage.
        File(context.filesDir, PUBLIC_KEY_FILE).writeText(publicKey + "\n", Charsets.US_ASCII)
        ProtectionStateStore.record(context, "configured", "lab_route_key_generated")
        return publicKey
    }
}
