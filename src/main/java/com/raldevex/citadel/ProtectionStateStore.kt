package com.raldevex.citadel

import android.content.Context
import java.io.File
import java.time.Instant

/**
 * The protection evidence file is the store: each record rewrites it whole, and load reads it
 * back. Without a file the state is the initial one.
 */
object ProtectionStateStore {
    private const val EVIDENCE_FILE = "citadel-protection-evidence.txt"

    data class State(
        val state: String,
        val reason: String,
        val rxBytes: Long,
        val txBytes: Long,
        val updatedAt: String,
    ) {
        // Traffic is confirmed only once bytes have gone both ways through the tunnel.
        val trafficConfirmed: Boolean get() = rxBytes > 0 && txBytes > 0
    }

    fun evidenceFile(context: Context): File = File(context.filesDir, EVIDENCE_FILE)

    /**
     * record and load share one lock, so within this process a read never sees a half-written
     * file.
     */
    @Synchronized
    fun record(context: Context, state: String, reason: String, rxBytes: Long = 0, txBytes: Long = 0) {
        evidenceFile(context).writeText(
            "state=$state\nreason=$reason\nrx_bytes=$rxBytes\ntx_bytes=$txBytes\nupdated_at=${Instant.now()}\n",
            Charsets.US_ASCII,
        )
    }

    @Synchronized
    fun load(context: Context): State {
        val file = evidenceFile(context)
        // Initial state, used until the first record.
        if (!file.exists()) return State("not_started", "none", 0, 0, "never")
        // Each line splits at its first '=', so values may contain '='. A line without '=' maps
        // its whole text to itself, and a repeated key keeps its last value.
        val fields = file.readLines(Charsets.US_ASCII).associate { it.substringBefore('=') to it.substringAfter('=') }
        return State(
            state = fields["state"].orEmpty(),
            reason = fields["reason"].orEmpty(),
            rxBytes = fields["rx_bytes"]?.toLongOrNull() ?: 0,
            txBytes = fields["tx_bytes"]?.toLongOrNull() ?: 0,
            updatedAt = fields["updated_at"].orEmpty(),
        )
    }
}
