package com.raldevex.citadel

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.VpnService

/**
 * Restarts protection after a reboot when "Restart protection after reboot" was saved, a
 * configuration is stored and VPN consent is still held; otherwise it starts nothing.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other broadcast delivered here starts nothing.
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        // VpnService.prepare returns null only while consent is still held; a consent screen
        // cannot be answered at boot.
        if (!ConfigStore.persistent(context) || ConfigStore.load(context) == null || VpnService.prepare(context) != null) return
        // The service must post its foreground notification soon after this call.
        context.startForegroundService(Intent(context, ProtectionService::class.java).setAction(ProtectionService.START))
        ProtectionStateStore.record(context, "start_requested", "boot_completed")
    }
}
