/*
 * Gathers device-posture evidence on Android and hands it out per DeviceSignal as lists of
 * closures, each yielding a ProbeOutcome. AndroidPostureProbeSource maps each signal to closures
 * built over a PlatformReader. AndroidPlatformReader does the actual reads: application flags,
 * debugger state, build tags, stats of fixed paths, package lookups, class loading, the process
 * memory map and the kernel command line. The companion's classify and scan helpers turn raw
 * results into outcomes and take plain inputs or Readers. Read failures become UNAVAILABLE rather
 * than ABSENT, which keeps an unreadable source separate from a confirmed absence.
 */
package com.raldevex.citadel.obscura

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Debug
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.io.Reader
import java.util.Locale

class AndroidPostureProbeSource(
    private val reader: PlatformReader,
    private val signing: () -> SigningComparison = { SigningComparison.NOT_CONFIGURED }
) : PostureProbeSource {

    // The reader is built from the application context, not the passed context, so it does not
    // keep a shorter-lived context such as an activity.
    constructor(
        context: Context,
        signing: () -> SigningComparison = { SigningComparison.NOT_CONFIGURED }
    ) : this(AndroidPlatformReader(context.applicationContext), signing)

    override fun components(signal: DeviceSignal): List<() -> ProbeOutcome> = when (signal) {
        DeviceSignal.DEBUGGABLE_BUILD -> component(reader::debuggableBuild)
        // These two references are returned without the component wrapper, so turning exceptions
        // into UNAVAILABLE is left to the reader; AndroidPlatformReader does that through probe.
        DeviceSignal.DEBUGGER_ATTACHED -> listOf(reader::debuggerConnected, reader::waitingForDebugger)
        DeviceSignal.TEST_KEYS -> component(reader::testKeys)
        // Unlike component, the root reads run right away when components is called, and the
        // closures only hand back the results already read.
        DeviceSignal.ROOT_BINARY -> fixedComponents(reader::rootBinaryOutcomes, ROOT_PATH_COUNT)
        DeviceSignal.ROOT_MANAGEMENT_PACKAGE -> {
            fixedComponents(reader::rootPackageOutcomes, ROOT_PACKAGE_COUNT)
        }

        DeviceSignal.HOOKING_FRAMEWORK -> listOf(reader::hookingClass, reader::processMapMarker)
        // These signals have no platform probe here and always report unavailable.
        DeviceSignal.WRITABLE_SYSTEM,
        DeviceSignal.SIGNING_IDENTITY_UNVERIFIED,
        DeviceSignal.SIGNING_IDENTITY_MISMATCH,
        DeviceSignal.BOOT_STATE_UNVERIFIED,
        DeviceSignal.BOOT_STATE_UNTRUSTED,
        DeviceSignal.HARDWARE_KEY_UNAVAILABLE,
        DeviceSignal.ATTESTATION_UNAVAILABLE,
        DeviceSignal.ATTESTATION_REJECTED -> component { ProbeOutcome.UNAVAILABLE }
    }

    /** Returns the configured signing comparison, or PROBE_UNAVAILABLE if it throws. */
    override fun signingComparison(): SigningComparison =
        try { signing() } catch (_: Exception) { SigningComparison.PROBE_UNAVAILABLE }

    // Any exception from the reader, including one not caught inside it, becomes UNAVAILABLE here.
    override fun bootClassification(): BootClassification =
        try { reader.bootClassification() } catch (_: Exception) { BootClassification.UNAVAILABLE }

    // The read is deferred: it runs, and its exception is absorbed, only when the returned closure
    // is invoked.
    private fun component(read: () -> ProbeOutcome): List<() -> ProbeOutcome> =
        listOf { try { read() } catch (_: Exception) { ProbeOutcome.UNAVAILABLE } }

    private fun fixedComponents(
        read: () -> List<ProbeOutcome>,
        expectedCount: Int
    ): List<() -> ProbeOutcome> {
        // A throwing read returns early from the whole function, so the caller still gets exactly
        // expectedCount entries.
        val outcomes = try {
            read()
        } catch (_: Exception) {
            return unavailableComponents(expectedCount)
        }
        // A length mismatch discards every result: for example, 5 outcomes against an expected 6
        // gives six UNAVAILABLE closures, not five real ones plus one padded.
        if (outcomes.size != expectedCount) return unavailableComponents(expectedCount)
        return outcomes.map { { it } }
    }

    private fun unavailableComponents(count: Int): List<() -> ProbeOutcome> =
        List(count) { { ProbeOutcome.UNAVAILABLE } }

    /** Platform reads behind each probe. */
    interface PlatformReader {
        fun debuggableBuild(): ProbeOutcome
        fun debuggerConnected(): ProbeOutcome
        fun waitingForDebugger(): ProbeOutcome
        fun testKeys(): ProbeOutcome
        fun rootBinaryOutcomes(): List<ProbeOutcome>
        fun rootPackageOutcomes(): List<ProbeOutcome>
        fun hookingClass(): ProbeOutcome
        fun processMapMarker(): ProbeOutcome
        fun bootClassification(): BootClassification
    }

    internal class AndroidPlatformReader(
        private val context: Context
    ) : PlatformReader {
        override fun debuggableBuild(): ProbeOutcome =
            probe {
                // Infix `and` binds tighter than !=, so this tests the masked flag.
                context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
            }

        override fun debuggerConnected(): ProbeOutcome = probe(Debug::isDebuggerConnected)

        override fun waitingForDebugger(): ProbeOutcome = probe(Debug::waitingForDebugger)

        override fun testKeys(): ProbeOutcome = try {
            classifyTags(Build.TAGS)
        } catch (_: Exception) {
            ProbeOutcome.UNAVAILABLE
        }

        /** Stats each fixed root path; no `PATH` or shell command is consulted. */
        override fun rootBinaryOutcomes(): List<ProbeOutcome> =
            ROOT_PATHS.map { path ->
                try {
                    // Only the existence of a readable entry matters; the returned stat data is
                    // ignored.
                    Os.stat(path)
                    ProbeOutcome.PRESENT
                } catch (exception: ErrnoException) {
                    // Only ENOENT counts as absence; a denied or otherwise failed stat cannot tell
                    // whether the file exists, so it maps to UNAVAILABLE.
                    when (exception.errno) {
                        OsConstants.ENOENT -> classifyStatFailure(StatFailure.NOT_FOUND)
                        OsConstants.EACCES, OsConstants.EPERM -> {
                            classifyStatFailure(StatFailure.DENIED)
                        }

                        else -> classifyStatFailure(StatFailure.OTHER)
                    }
                } catch (_: Exception) {
                    ProbeOutcome.UNAVAILABLE
                }
            }

        override fun rootPackageOutcomes(): List<ProbeOutcome> =
            ROOT_PACKAGES.map(::resolvePackage)

        override fun hookingClass(): ProbeOutcome {
            var failed = false
            for (className in HOOKING_CLASSES) {
                try {
                    // Passing false skips static initialisation, so a found class is only located,
                    // not run.
                    Class.forName(className, false, javaClass.classLoader)
                    return ProbeOutcome.PRESENT
                } catch (_: ClassNotFoundException) {
                    // Expected for devices/apps without that optional framework.
                } catch (_: Exception) {
                    // This clause must stay after the ClassNotFoundException clause, because that
                    // exception is also an Exception; in the other order every miss would set
                    // failed.
                    failed = true
                } catch (_: LinkageError) {
                    failed = true
                }
            }
            // A hit on any name wins at once; otherwise a single failed lookup makes the overall
            // result UNAVAILABLE rather than ABSENT.
            return if (failed) ProbeOutcome.UNAVAILABLE else ProbeOutcome.ABSENT
        }

        override fun processMapMarker(): ProbeOutcome = try {
            withReader({
                BufferedReader(
                    InputStreamReader(File(PROCESS_MAP_PATH).inputStream(), Charsets.UTF_8)
                )
            }, ::scanProcessMap)
        } catch (_: Exception) {
            ProbeOutcome.UNAVAILABLE
        }

        override fun bootClassification(): BootClassification = try {
            withReader({
                BufferedReader(
                    InputStreamReader(File(BOOT_STATE_PATH).inputStream(), Charsets.UTF_8)
                )
            }, ::classifyBootReader)
        } catch (_: Exception) {
            BootClassification.UNAVAILABLE
        }

        private fun resolvePackage(packageName: String): ProbeOutcome = try {
            // Flags 0 asks only whether the package resolves; the returned info is unused.
            context.packageManager.getPackageInfo(packageName, 0)
            // The current API level is passed in so the NOT_FOUND rule can depend on it.
            classifyPackageLookup(Build.VERSION.SDK_INT, PackageLookup.FOUND)
        } catch (_: PackageManager.NameNotFoundException) {
            classifyPackageLookup(Build.VERSION.SDK_INT, PackageLookup.NOT_FOUND)
        } catch (_: Exception) {
            classifyPackageLookup(Build.VERSION.SDK_INT, PackageLookup.FAILED)
        }

        private fun probe(read: () -> Boolean): ProbeOutcome = try {
            outcome(read())
        } catch (_: Exception) {
            ProbeOutcome.UNAVAILABLE
        }

        private fun outcome(present: Boolean): ProbeOutcome =
            if (present) ProbeOutcome.PRESENT else ProbeOutcome.ABSENT
    }

    // StatFailure and PackageLookup separate the platform result from its classification, so the
    // companion rules can be called without real stat or package calls.
    enum class StatFailure { NOT_FOUND, DENIED, OTHER }
    enum class PackageLookup { FOUND, NOT_FOUND, FAILED }

    companion object {
        private const val TEST_KEY_MARKER = "test-keys"
        private const val BOOT_STATE_PATH = "/proc/cmdline"
        private const val PROCESS_MAP_PATH = "/proc/self/maps"
        // Input beyond these bounds reports unavailable rather than truncating the scan.
        private const val MAX_MAP_LINES = 32_768
        private const val MAX_MAP_LINE_LENGTH = 16 * 1024
        private const val MAX_BOOT_LINE_LENGTH = 64 * 1024
        /**
         * ROOT_PATH_COUNT and ROOT_PACKAGE_COUNT must match the sizes of ROOT_PATHS (6) and
         * ROOT_PACKAGES (3); otherwise fixedComponents reports every entry as UNAVAILABLE.
         */
        private const val ROOT_PATH_COUNT = 6
        private const val ROOT_PACKAGE_COUNT = 3

        private val ROOT_PATHS = listOf(
            "/system/bin/su",
            "/system/xbin/su",
            "/sbin/su",
            "/su/bin/su",
            "/data/local/bin/su",
            "/data/local/xbin/su"
        )
        private val ROOT_PACKAGES = listOf(
            "com.topjohnwu.magisk",
            "eu.chainfire.supersu",
            "com.koushikdutta.superuser"
        )
        private val HOOKING_CLASSES = listOf(
            "de.robv.android.xposed.XposedBridge",
            "com.saurik.substrate.MS$2"
        )
        private val HOOKING_MARKERS = listOf("frida", "xposed", "substrate")
        /**
         * The key must start the line or follow whitespace, and the value runs to the next
         * whitespace; for example "quiet androidboot.verifiedbootstate=GREEN" captures "GREEN".
         */
        private val BOOT_STATE_PATTERN =
            """(?:^|\s)androidboot\.verifiedbootstate=([^\s]+)""".toRegex()

        /** Null tags are unavailable; the marker is matched case-insensitively. */
        internal fun classifyTags(
            tags: String?,
            marker: String = TEST_KEY_MARKER
        ): ProbeOutcome = when {
            tags == null -> ProbeOutcome.UNAVAILABLE
            tags.contains(marker, ignoreCase = true) -> ProbeOutcome.PRESENT
            else -> ProbeOutcome.ABSENT
        }

        /** From API 30 a missing package is inconclusive, so it reports unavailable. */
        internal fun classifyPackageLookup(
            apiLevel: Int,
            lookup: PackageLookup
        ): ProbeOutcome = when (lookup) {
            PackageLookup.FOUND -> ProbeOutcome.PRESENT
            // For example, API 29 with NOT_FOUND gives ABSENT, while API 30 with NOT_FOUND gives
            // UNAVAILABLE.
            PackageLookup.NOT_FOUND -> if (apiLevel >= Build.VERSION_CODES.R) {
                ProbeOutcome.UNAVAILABLE
            } else {
                ProbeOutcome.ABSENT
            }

            PackageLookup.FAILED -> ProbeOutcome.UNAVAILABLE
        }

        internal fun classifyStatFailure(failure: StatFailure): ProbeOutcome =
            when (failure) {
                StatFailure.NOT_FOUND -> ProbeOutcome.ABSENT
                StatFailure.DENIED, StatFailure.OTHER -> ProbeOutcome.UNAVAILABLE
            }

        /**
         * Scans map lines for hooking markers.
         * Oversized data is evidence loss, never tail skipping.
         */
        internal fun scanProcessMap(
            reader: Reader,
            markers: List<String> = HOOKING_MARKERS
        ): ProbeOutcome {
            // The scan reads one char at a time, so no line buffer grows past MAX_MAP_LINE_LENGTH.
            val line = StringBuilder()
            var lines = 0

            fun containsMarker(value: CharSequence): Boolean =
                markers.any { marker ->
                    value.contains(marker, ignoreCase = true)
                }

            while (true) {
                val codeUnit = reader.read()
                if (codeUnit == -1) break
                val next = codeUnit.toChar()
                if (next == '\n') {
                    if (++lines > MAX_MAP_LINES) return ProbeOutcome.UNAVAILABLE
                    if (containsMarker(line)) return ProbeOutcome.PRESENT
                    line.setLength(0)
                    continue
                }
                // The limit is checked only before appending a non-newline char, so a line of
                // exactly 16,384 chars followed by a newline is still scanned, while a 16,385th
                // char gives UNAVAILABLE.
                if (line.length >= MAX_MAP_LINE_LENGTH) return ProbeOutcome.UNAVAILABLE
                line.append(next)
            }

            // A final line with no trailing newline is still counted and scanned; an empty reader
            // gives ABSENT.
            if (line.isNotEmpty()) {
                if (++lines > MAX_MAP_LINES) return ProbeOutcome.UNAVAILABLE
                if (containsMarker(line)) return ProbeOutcome.PRESENT
            }
            return ProbeOutcome.ABSENT
        }

        internal fun classifyBootReader(
            reader: Reader,
            pattern: Regex = BOOT_STATE_PATTERN
        ): BootClassification {
            // The whole stream is read, newlines included, so the pattern can match anywhere in
            // it; input over 65,536 chars gives UNAVAILABLE.
            val line = readBounded(reader, MAX_BOOT_LINE_LENGTH)
                ?: return BootClassification.UNAVAILABLE
            // Matching is case-insensitive through the lowercasing, so "GREEN" and "green" both
            // give TRUSTED; no match gives UNAVAILABLE, and an unknown value gives UNRECOGNIZED.
            val value = pattern.find(line)
                ?.groupValues
                ?.getOrNull(1)
                ?.trim()
                ?.lowercase(Locale.ROOT)
                ?.ifEmpty { null }
                ?: return BootClassification.UNAVAILABLE
            return when (value) {
                "green" -> BootClassification.TRUSTED
                "orange", "red" -> BootClassification.UNTRUSTED
                else -> BootClassification.UNRECOGNIZED
            }
        }

        /**
         * use closes the reader even when read throws; a failure inside open propagates to the
         * caller's catch.
         */
        internal fun <T> withReader(open: () -> BufferedReader, read: (BufferedReader) -> T): T =
            open().use(read)

        private fun readBounded(reader: Reader, maximum: Int): String? {
            val result = StringBuilder()
            while (true) {
                val codeUnit = reader.read()
                if (codeUnit == -1) return result.toString()
                // The limit is checked after the end-of-stream test, so exactly maximum chars are
                // returned whole and only a further char gives null.
                if (result.length >= maximum) return null
                result.append(codeUnit.toChar())
            }
        }
    }
}
