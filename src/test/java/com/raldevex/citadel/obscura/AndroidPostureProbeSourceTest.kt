/*
 * Checks the classification helpers of AndroidPostureProbeSource directly, feeding them strings,
 * readers and lookup results instead of a device. Each helper maps its input to PRESENT, ABSENT or
 * UNAVAILABLE, or to a boot classification.
 */
package com.raldevex.citadel.obscura

import com.raldevex.citadel.obscura.AndroidPostureProbeSource.Companion.classifyBootReader
import com.raldevex.citadel.obscura.AndroidPostureProbeSource.Companion.classifyPackageLookup
import com.raldevex.citadel.obscura.AndroidPostureProbeSource.Companion.classifyStatFailure
import com.raldevex.citadel.obscura.AndroidPostureProbeSource.Companion.classifyTags
import com.raldevex.citadel.obscura.AndroidPostureProbeSource.Companion.scanProcessMap
import com.raldevex.citadel.obscura.AndroidPostureProbeSource.PackageLookup
import com.raldevex.citadel.obscura.AndroidPostureProbeSource.StatFailure
import org.junit.Assert.assertEquals
import org.junit.Test

class AndroidPostureProbeSourceTest {
    @Test
    fun tagsPackagesAndStatFailures() {
        assertEquals(ProbeOutcome.UNAVAILABLE, classifyTags(null))
        assertEquals(ProbeOutcome.ABSENT, classifyTags("release-keys"))
        // The test-keys tag is found case-insensitively within a comma-separated list.
        assertEquals(ProbeOutcome.PRESENT, classifyTags("dev,TEST-KEYS"))
        assertEquals(ProbeOutcome.PRESENT, classifyPackageLookup(30, PackageLookup.FOUND))
        // NOT_FOUND means absent at API 29 but unavailable at API 30, where the platform can hide
        // installed packages from lookups.
        assertEquals(ProbeOutcome.ABSENT, classifyPackageLookup(29, PackageLookup.NOT_FOUND))
        assertEquals(ProbeOutcome.UNAVAILABLE, classifyPackageLookup(30, PackageLookup.NOT_FOUND))
        assertEquals(ProbeOutcome.UNAVAILABLE, classifyPackageLookup(29, PackageLookup.FAILED))
        assertEquals(ProbeOutcome.ABSENT, classifyStatFailure(StatFailure.NOT_FOUND))
        // Only NOT_FOUND proves absence; a denied or other stat failure leaves the answer unknown.
        assertEquals(ProbeOutcome.UNAVAILABLE, classifyStatFailure(StatFailure.DENIED))
        assertEquals(ProbeOutcome.UNAVAILABLE, classifyStatFailure(StatFailure.OTHER))
    }

    @Test
    fun theProcessMapScanFindsMarkersWithinItsBounds() {
        assertEquals(ProbeOutcome.ABSENT, scanProcessMap("".reader()))
        assertEquals(ProbeOutcome.ABSENT, scanProcessMap("7f00 r-xp /system/lib64/libc.so\n".reader()))
        // The marker is found on a later line and in mixed case.
        assertEquals(ProbeOutcome.PRESENT, scanProcessMap("7f00 r-xp /system/lib64/libc.so\n7f01 r-xp /data/local/tmp/Frida-agent.so".reader()))
        // A single line of 16 * 1024 = 16,384 characters is accepted; one more character makes the
        // whole scan unavailable.
        assertEquals(ProbeOutcome.ABSENT, scanProcessMap("a".repeat(16 * 1024).reader()))
        assertEquals(ProbeOutcome.UNAVAILABLE, scanProcessMap("a".repeat(16 * 1024 + 1).reader()))
        assertEquals(ProbeOutcome.ABSENT, scanProcessMap("x\n".repeat(32_768).reader()))
        assertEquals(ProbeOutcome.UNAVAILABLE, scanProcessMap(("x\n".repeat(32_768) + "frida").reader()))
    }

    @Test
    fun theBootStateIsReadFromTheKernelCommandLine() {
        // The key must stand as a whole token, its value is case-insensitive and a trailing
        // newline is ignored. Input longer than 64 KiB is unavailable even when a trusted value
        // comes first.
        val cases = mapOf(
            "console=ttyS0 androidboot.verifiedbootstate=GREEN quiet" to BootClassification.TRUSTED,
            "androidboot.verifiedbootstate=orange" to BootClassification.UNTRUSTED,
            "androidboot.verifiedbootstate=red\n" to BootClassification.UNTRUSTED,
            "androidboot.verifiedbootstate=yellow" to BootClassification.UNRECOGNIZED,
            "xandroidboot.verifiedbootstate=green" to BootClassification.UNAVAILABLE,
            "console=ttyS0" to BootClassification.UNAVAILABLE,
            "androidboot.verifiedbootstate=green " + "a".repeat(64 * 1024) to BootClassification.UNAVAILABLE,
        )
        // The first 60 characters of the line label a failure, keeping the message short.
        for ((line, expected) in cases) assertEquals(line.take(60), expected, classifyBootReader(line.reader()))
    }
}
