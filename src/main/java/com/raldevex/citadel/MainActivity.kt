/*
 * Builds a single scrolling screen in code for saving a pasted configuration, preparing the lab
 * test peer, applying a DNS address, restoring the previous configuration, and starting or
 * stopping ProtectionService. Each action calls ConfigStore or LabRouteProvisioner inside a try
 * block and reports failures in the status line. Most successes record a state in
 * ProtectionStateStore and redraw the status from it. Starting asks for VPN consent under request
 * code 41 before the foreground service is launched. An ObscuraRuntimeCoordinator is evaluated
 * once at creation and closed in onDestroy.
 */
package com.raldevex.citadel

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager.LayoutParams.FLAG_SECURE
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.raldevex.citadel.obscura.ObscuraRuntimeCoordinator
import com.raldevex.citadel.obscura.ObscuraRuntimeSnapshot
import com.raldevex.citadel.obscura.ScreenPrivacy
import com.raldevex.citadel.obscura.ScreenPrivacyStatus

class MainActivity : Activity() {
    /**
     * Shows either the stored protection state, written by refresh, or the last error. The next
     * refresh overwrites any error.
     */
    private lateinit var status: TextView
    private lateinit var obscuraStatus: TextView
    private lateinit var config: EditText
    private lateinit var persistent: CheckBox
    private lateinit var protectedDns: EditText
    /**
     * The save and lab listeners use this field although they are created before it is assigned.
     * This works because listeners only run on a click, after onCreate has finished.
     */
    private lateinit var restoreConfiguration: Button
    private lateinit var screenPrivacyStatus: ScreenPrivacyStatus
    /**
     * Held only so onDestroy can close it; it is null until the end of onCreate and again after
     * destroy.
     */
    private var obscuraRuntimeCoordinator: ObscuraRuntimeCoordinator? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before any view is set, with lambdas that read and add FLAG_SECURE on this
        // activity's window.
        screenPrivacyStatus = ScreenPrivacy.apply(
            activityType = "MainActivity",
            readSecure = { window.attributes.flags and FLAG_SECURE != 0 },
            requestSecure = { window.addFlags(FLAG_SECURE) }
        )
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 32, 32, 32) }
        status = TextView(this)
        obscuraStatus = TextView(this).apply { text = ObscuraRuntimeCoordinator.evaluatingText() }
        config = EditText(this).apply { hint = "Paste provisioned WireGuard configuration"; minLines = 8 }
        protectedDns = EditText(this).apply { hint = "Protected DNS numeric address"; isSingleLine = true }
        // Starts from the stored flag. Toggling it stores nothing by itself; only save or lab
        // provisioning passes isChecked on.
        persistent = CheckBox(this).apply { text = "Restart protection after reboot"; isChecked = ConfigStore.persistent(this@MainActivity) }
        val save = Button(this).apply { text = "Save encrypted configuration"; setOnClickListener {
            // Restore is disabled because save removed the backup. Errors show only the exception
            // class, never its message.
            try { ConfigStore.save(this@MainActivity, config.text.toString(), persistent.isChecked); config.text.clear(); restoreConfiguration.isEnabled = false; ProtectionStateStore.record(this@MainActivity, "configured", "validated_configuration_saved"); refresh() } catch (ex: Exception) { status.text = "Configuration rejected: ${ex.javaClass.simpleName}" }
        }}
        val labProvision = Button(this).apply { text = "Prepare configured test peer"; setOnClickListener {
            // Unlike save, this does not call refresh, so the prepared message stays until the
            // next refresh, for example onResume. The provisioner records its own state.
            try { LabRouteProvisioner.prepare(this@MainActivity, persistent.isChecked); config.text.clear(); restoreConfiguration.isEnabled = false; status.text = "Test peer prepared securely. Waiting for server registration." }
            catch (ex: Exception) { status.text = "Test peer preparation failed: ${ex.javaClass.simpleName}" }
        }}
        val applyDns = Button(this).apply { text = "Apply protected DNS to saved configuration"; setOnClickListener {
            try {
                // This is the one action that shows the exception message on failure.
                ConfigStore.updateDns(this@MainActivity, protectedDns.text.toString())
                protectedDns.text.clear()
                // Enabled because updateDns has just stored the replaced configuration as the
                // backup.
                restoreConfiguration.isEnabled = true
                ProtectionStateStore.record(this@MainActivity, "configured", "protected_dns_saved_restart_required")
                refresh()
            } catch (ex: Exception) { status.text = "Protected DNS rejected: ${ex.message ?: ex.javaClass.simpleName}" }
        }}
        // The initial enabled state comes from the stored backup, so it survives activity
        // recreation.
        restoreConfiguration = Button(this).apply { text = "Restore previous encrypted configuration"; isEnabled = ConfigStore.hasBackup(this@MainActivity); setOnClickListener {
            try {
                ConfigStore.restoreBackup(this@MainActivity)
                // Inside apply, isEnabled refers to this button itself.
                isEnabled = false
                ProtectionStateStore.record(this@MainActivity, "configured", "previous_configuration_restored_restart_required")
                refresh()
            } catch (ex: Exception) { status.text = "Configuration restore failed: ${ex.javaClass.simpleName}" }
        }}
        val start = Button(this).apply { text = "Start protection"; setOnClickListener {
            // Refuses to ask for VPN consent while no non-blank configuration is stored.
            if (ConfigStore.load(this@MainActivity) == null) { status.text = "Save a validated configuration before requesting VPN consent"; return@setOnClickListener }
            // VpnService.prepare returns null when consent is already held; otherwise its intent
            // is launched with code 41 and the answer arrives in onActivityResult.
            val request = VpnService.prepare(this@MainActivity)
            if (request != null) this@MainActivity.startActivityForResult(request, 41) else startProtection()
        }}
        // Sends the STOP action with a plain startService; nothing is recorded and the status is
        // not refreshed here.
        val stop = Button(this).apply { text = "Stop protection"; setOnClickListener { startService(Intent(this@MainActivity, ProtectionService::class.java).setAction(ProtectionService.STOP)) } }
        val check = Button(this).apply { text = "Refresh protection evidence"; setOnClickListener { refresh() } }
        // The order of this list is the order on screen, top to bottom.
        listOf<View>(status, obscuraStatus, config, persistent, save, labProvision, protectedDns, applyDns, restoreConfiguration, start, stop, check).forEach { root.addView(it, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)) }
        val scroll = ScrollView(this); scroll.addView(root, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); setContentView(scroll)
        refresh()

        val coordinator = ObscuraRuntimeCoordinator(applicationContext)
        // NotStarted and Running both show the evaluating text; only Complete and Failed replace
        // it.
        coordinator.evaluateOnce { runtimeSnapshot ->
            obscuraStatus.text = when (runtimeSnapshot) {
                is ObscuraRuntimeSnapshot.Complete -> runtimeSnapshot.summary.displayText()
                is ObscuraRuntimeSnapshot.Failed -> ObscuraRuntimeCoordinator.unavailableText(runtimeSnapshot.reason)
                ObscuraRuntimeSnapshot.NotStarted,
                ObscuraRuntimeSnapshot.Running -> ObscuraRuntimeCoordinator.evaluatingText()
            }
        }
        obscuraRuntimeCoordinator = coordinator
    }

    /**
     * Redraws on every return to the screen, so states written while the activity was in the
     * background appear.
     */
    override fun onResume() { super.onResume(); refresh() }
    override fun onDestroy() {
        // Closed before super.onDestroy, and the field is cleared so the coordinator is not closed
        // twice.
        obscuraRuntimeCoordinator?.close()
        obscuraRuntimeCoordinator = null
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The consent result is handled only for code 41; other request codes are ignored.
        if (requestCode == 41 && resultCode == RESULT_OK) startProtection() else if (requestCode == 41) status.text = "VPN consent not granted"
    }

    private fun startProtection() {
        // The check is repeated here because the consent result path reaches this method without
        // going through the click check.
        if (ConfigStore.load(this) == null) { status.text = "Save a configuration first"; return }
        // The start request is recorded only after the foreground service intent has been sent.
        startForegroundService(Intent(this, ProtectionService::class.java).setAction(ProtectionService.START))
        ProtectionStateStore.record(this, "start_requested", "customer_requested")
        refresh()
    }

    private fun refresh() {
        val state = ProtectionStateStore.load(this)
        // Redraws the status from the stored state, including the traffic counters and the
        // absolute path of the evidence file.
        status.text = "State: ${state.state}\nReason: ${state.reason}\nRX: ${state.rxBytes} bytes\nTX: ${state.txBytes} bytes\nTraffic confirmed: ${state.trafficConfirmed}\nUpdated: ${state.updatedAt}\nEvidence: ${ProtectionStateStore.evidenceFile(this).absolutePath}"
    }
}
