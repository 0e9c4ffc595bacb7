/*
 * Checks WireGuardDnsEditor.update through its results: the interface DNS rewritten in canonical
 * form, and the message of the IllegalArgumentException thrown for each kind of bad input.
 */
package com.raldevex.citadel

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class WireGuardDnsEditorTest {
    /**
     * The interface has two DNS lines, one with a lower-case key, and the peer has its own.
     */
    private val config = "[Interface]\nPrivateKey = k\nDNS = 1.1.1.1\ndns=9.9.9.9\n\n[Peer]\nPublicKey = p\nDNS = 8.8.8.8"

    @Test
    fun theInterfaceDnsIsReplacedCanonicallyOnce() {
        // Both interface lines collapse into one at the first one's place, with leading zeros and
        // surrounding spaces removed; the peer's DNS line is kept.
        assertEquals(
            "[Interface]\nPrivateKey = k\nDNS = 10.0.0.53\n\n[Peer]\nPublicKey = p\nDNS = 8.8.8.8",
            WireGuardDnsEditor.update(config, " 010.0.00.53 "),
        )
        // Without a DNS line, one is added at the end of the interface section, after its blank
        // line, with the IPv6 address expanded and in lower case.
        assertEquals(
            "[Interface]\nPrivateKey = k\n\nDNS = 2001:db8:0:0:0:0:0:53\n[Peer]\nPublicKey = p",
            WireGuardDnsEditor.update("[Interface]\nPrivateKey = k\n\n[Peer]\nPublicKey = p", "2001:DB8::53"),
        )
        assertEquals("[Interface]\nDNS = 1.2.3.4", WireGuardDnsEditor.update("[Interface]", "1.2.3.4"))
    }

    @Test
    fun namesAndOutOfRangeAddressesAreRefused() {
        // Out-of-range octets, three-part addresses and IPv6 with an embedded IPv4 tail are each
        // refused with their own message.
        val cases = mapOf(
            "" to "DNS address is required",
            "dns.example" to "DNS must be a numeric IP address",
            "256.1.1.1" to "Invalid IPv4 address",
            "1.2.3" to "Invalid IPv4 address",
            "::ffff:1.2.3.4" to "Invalid IPv6 address",
        )
        for ((address, message) in cases) {
            assertEquals(message, assertThrows(IllegalArgumentException::class.java) { WireGuardDnsEditor.update(config, address) }.message)
        }
        assertEquals("WireGuard interface section is missing", assertThrows(IllegalArgumentException::class.java) {
            WireGuardDnsEditor.update("[Peer]\nPublicKey = p", "1.1.1.1")
        }.message)
    }
}
