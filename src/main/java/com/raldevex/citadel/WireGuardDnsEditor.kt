/*
 * Rewrites a WireGuard config so its [Interface] section holds exactly one DNS line, set to a
 * normalized numeric IP. update first validates the address through canonicalNumericAddress, then
 * finds the section's bounds. It overwrites the first DNS key and removes the others, or inserts a
 * DNS line at the section's end.
 */
package com.raldevex.citadel

import java.net.Inet6Address
import java.net.InetAddress

object WireGuardDnsEditor {
    fun update(rawConfig: String, requestedAddress: String): String {
        val address = canonicalNumericAddress(requestedAddress)
        val lines = rawConfig.trim().lines().toMutableList()
        val interfaceIndex = lines.indexOfFirst { it.trim().equals("[Interface]", ignoreCase = true) }
        require(interfaceIndex >= 0) { "WireGuard interface section is missing" }
        // The section ends at the next line starting with "[", or at lines.size when none follows,
        // so an insertion there appends to the file.
        val end = ((interfaceIndex + 1)..lines.lastIndex)
            .firstOrNull { lines[it].trim().startsWith("[") }
            ?: lines.size
        val dnsIndexes = ((interfaceIndex + 1) until end).filter { index ->
            lines[index].substringBefore('=').trim().equals("DNS", ignoreCase = true)
        }
        if (dnsIndexes.isEmpty()) {
            lines.add(end, "DNS = $address")
        } else {
            lines[dnsIndexes.first()] = "DNS = $address"
            // Remove duplicates from the end so earlier indexes stay valid.
            dnsIndexes.drop(1).asReversed().forEach(lines::removeAt)
        }
        // lines() also splits on CRLF, so the output always uses LF and omits the trimmed outer
        // whitespace.
        return lines.joinToString("\n")
    }

    private fun canonicalNumericAddress(input: String): String {
        val clean = input.trim()
        require(clean.isNotEmpty()) { "DNS address is required" }
        val numericCharacters = clean.all {
            // Hex letters and colons pass only when a colon is present, so dotted input must be
            // digits and dots.
            it.isDigit() || it == '.' || (clean.contains(':') && (it.lowercaseChar() in 'a'..'f' || it == ':' || it == '.'))
        }
        require(numericCharacters) { "DNS must be a numeric IP address" }
        if (clean.contains(':')) {
            val address = InetAddress.getByName(clean)
            require(address is Inet6Address) { "Invalid IPv6 address" }
            return address.hostAddress
                ?.substringBefore('%')
                ?: throw IllegalArgumentException("Invalid IPv6 address")
        }
        val parts = clean.split('.')
        require(parts.size == 4 && parts.all { it.isNotEmpty() && it.toIntOrNull() in 0..255 }) {
            "Invalid IPv4 address"
        }
        return parts.joinToString(".") { it.toInt().toString() }
    }
}
