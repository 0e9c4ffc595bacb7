/*
 * Stand-in for wireguard-go and the tun device, which exist only on a device: a Robolectric shadow
 * of GoBackend (registered in robolectric.properties) that loads nothing native. Bringing a tunnel
 * up needs VPN consent and a config, as on a device; the running tunnel's statistics list its
 * config's peers, with byte counts that start at 0 and that addTraffic raises to stand for
 * traffic through the device.
 */
package com.raldevex.citadel.stubs

import android.content.Context
import android.net.VpnService
import com.wireguard.android.backend.BackendException
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Statistics
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import com.wireguard.crypto.Key
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(GoBackend::class)
class ShadowGoBackend {
    private lateinit var context: Context
    private var currentTunnel: Tunnel? = null
    private var currentConfig: Config? = null

    @Implementation
    fun __constructor__(context: Context) {
        this.context = context
    }

    @Implementation
    fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        val original = getState(tunnel)
        val wanted = if (state == Tunnel.State.TOGGLE) (if (original == Tunnel.State.UP) Tunnel.State.DOWN else Tunnel.State.UP) else state
        if (wanted == original && config == currentConfig) return original
        if (wanted == Tunnel.State.UP) {
            if (config == null) throw BackendException(BackendException.Reason.TUNNEL_MISSING_CONFIG)
            if (VpnService.prepare(context) != null) throw BackendException(BackendException.Reason.VPN_NOT_AUTHORIZED)
            currentTunnel?.onStateChange(Tunnel.State.DOWN)
            currentTunnel = tunnel
            currentConfig = config
        } else {
            currentTunnel = null
            currentConfig = null
        }
        tunnel.onStateChange(wanted)
        return wanted
    }

    @Implementation
    fun getState(tunnel: Tunnel): Tunnel.State = if (tunnel == currentTunnel) Tunnel.State.UP else Tunnel.State.DOWN

    @Implementation
    fun getRunningTunnelNames(): Set<String> = setOfNotNull(currentTunnel?.name)

    @Implementation
    fun getStatistics(tunnel: Tunnel): Statistics {
        // Each peer's last handshake time is always 0 here, unlike GoBackend, which reports the
        // time it reads from wireguard-go.
        val statistics = ReflectionHelpers.callConstructor(Statistics::class.java)
        val peers = if (tunnel == currentTunnel) currentConfig?.peers.orEmpty() else emptyList()
        // The device's traffic goes through the first peer.
        peers.forEachIndexed { index, peer ->
            ReflectionHelpers.callInstanceMethod<Unit>(
                statistics, "add",
                ClassParameter.from(Key::class.java, peer.publicKey),
                ClassParameter.from(Long::class.javaPrimitiveType, if (index == 0) rxBytes else 0L),
                ClassParameter.from(Long::class.javaPrimitiveType, if (index == 0) txBytes else 0L),
                ClassParameter.from(Long::class.javaPrimitiveType, 0L),
            )
        }
        return statistics
    }

    companion object {
        @Volatile private var rxBytes = 0L
        @Volatile private var txBytes = 0L

        /** Stands for traffic through the device: raises the running tunnel's byte counts. */
        @JvmStatic
        fun addTraffic(received: Long, sent: Long) {
            rxBytes += received
            txBytes += sent
        }

        @Resetter
        @JvmStatic
        fun reset() {
            rxBytes = 0
            txBytes = 0
        }
    }
}
