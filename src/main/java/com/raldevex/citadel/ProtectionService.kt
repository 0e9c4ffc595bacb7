/*
 * Turns START and STOP intents into tunnel-up and tunnel-down calls on one worker thread, so a
 * stop always runs after any start queued before it. A successful start hands over to a
 * main-looper poll that records byte totals every five seconds. Every outcome is written to
 * ProtectionStateStore, and each write replaces the last.
 */
package com.raldevex.citadel

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import java.util.concurrent.Executors

/**
 * Runs the WireGuard tunnel in the foreground and records its state and traffic as protection
 * evidence. Backend calls run on one worker thread, since bringing the tunnel up waits for the
 * VPN service, which starts on the main thread.
 */
class ProtectionService : Service() {
    private val worker = Executors.newSingleThreadExecutor()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Created on first use, which for either action is a task on the worker.
     */
    private val backend by lazy { GoBackend(applicationContext) }
    /**
     * The same instance goes to every backend call, so up, down, state and statistics all refer to
     * one tunnel.
     */
    private val tunnel = object : Tunnel {
        override fun getName(): String = TUNNEL_NAME
        // Each change this service makes is recorded by the service itself.
        override fun onStateChange(newState: Tunnel.State) {}
    }
    private val poll = object : Runnable {
        override fun run() {
            // Polling ends once the tunnel is down, including a stop that overtook the start.
            if (backend.getState(tunnel) != Tunnel.State.UP) return
            val statistics = backend.getStatistics(tunnel)
            // Replaces the tunnel_up record, so the evidence then shows traffic_statistics with
            // the latest totals.
            ProtectionStateStore.record(this@ProtectionService, "running", "traffic_statistics", statistics.totalRx(), statistics.totalTx())
            handler.postDelayed(this, POLL_INTERVAL_MS)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            START -> {
                // Called on the main thread before the work is queued, because a service started
                // with startForegroundService must enter the foreground promptly.
                enterForeground()
                worker.execute(::startTunnel)
            }
            STOP -> {
                // Drops a pending poll so that no statistics record lands after the stopped one.
                handler.removeCallbacks(poll)
                worker.execute {
                    backend.setState(tunnel, Tunnel.State.DOWN, null)
                    ProtectionStateStore.record(this, "stopped", "customer_requested")
                }
                // Runs before the queued tunnel-down finishes, so the stopped record is written
                // later by the worker.
                finish()
            }
        }
        // Not sticky: if the process is killed, the system does not restart the service with a
        // null intent. Restarting after a reboot is BootReceiver's job.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacks(poll)
        // Queued backend work still runs; nothing new is accepted.
        worker.shutdown()
        super.onDestroy()
    }

    /**
     * Runs on the worker. A missing configuration or any exception from bringing the tunnel up
     * leaves a stop reason and posts finish to the main thread.
     */
    private fun startTunnel() {
        val saved = ConfigStore.load(this)
        if (saved == null) {
            ProtectionStateStore.record(this, "stopped", "configuration_missing")
            handler.post(::finish)
            return
        }
        try {
            backend.setState(tunnel, Tunnel.State.UP, ConfigStore.parse(saved))
        } catch (ex: Exception) {
            // The reason is the exception's simple class name, such as BackendException when VPN
            // consent is not held.
            ProtectionStateStore.record(this, "failed", ex.javaClass.simpleName)
            handler.post(::finish)
            return
        }
        ProtectionStateStore.record(this, "running", "tunnel_up")
        handler.postDelayed(poll, POLL_INTERVAL_MS)
    }

    /**
     * Creating the channel on every start does no harm, because an existing channel with the same
     * ID is kept.
     */
    private fun enterForeground() {
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(NotificationChannel(CHANNEL_ID, "Protection", NotificationManager.IMPORTANCE_LOW))
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentTitle("Citadel protection")
            .setContentText("Protection is running")
            .setOngoing(true)
            .build()
        startForeground(NOTIFICATION_ID, notification)
    }

    private fun finish() {
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    companion object {
        const val START = "com.raldevex.citadel.START"
        const val STOP = "com.raldevex.citadel.STOP"
        private const val TUNNEL_NAME = "citadel"
        private const val CHANNEL_ID = "citadel_protection"
        private const val NOTIFICATION_ID = 1
        private const val POLL_INTERVAL_MS = 5_000L
    }
}
