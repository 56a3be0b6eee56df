/*
 * Tracks the pairing lifecycle with one robot and mirrors its Wi-Fi state from control
 * acknowledgements. Public entry points post their work onto a Handler, so phase changes run one
 * after another in the order they were posted. State is published through MutableStateFlows: the
 * pairing phase, Wi-Fi details, whether video is enabled, and video metrics. Going to the
 * background turns video off and sends neutral manual-control commands. Returning to the
 * foreground may start a delayed check or an immediate silent reconnect through
 * beginSilentReconnect.
 */
package com.evnevik.blackpanther

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import java.util.Locale

class RobotPairing {
    /**
     * Backed by the main looper, so every posted block runs on the main thread. The plain var
     * fields below are only written from these blocks, which keeps them consistent without locks.
     */
    internal val worker = Handler(Looper.getMainLooper())
    private val state = MutableStateFlow<PairingPhase>(PairingPhase.Idle)
    private val wifiMutableState = MutableStateFlow(RobotWifiState())
    internal val videoEnabledState = MutableStateFlow(true)
    private val videoMetricsState = MutableStateFlow(RobotVideoStreamMetrics())

    @Volatile
    internal var current: Session? = null

    private var desiredSerial: String? = null
    private var desiredLanIp: String? = null
    private var lastConnected: PairingPhase.Connected? = null
    private var isInBackground = false
    private var didEnterBackground = false
    /**
     * Holds the pending delayed foreground check so that a later background or foreground call can
     * cancel it with removeCallbacks.
     */
    private var foregroundVerify: Runnable? = null

    internal fun applyControlAck(ack: DeviceControlAck) {
        when (val kind = ack.kind) {
            is DeviceControlAckKind.WifiStatus -> applyWifiStatusSnapshot(kind.snapshot)
            is DeviceControlAckKind.WifiScan -> {
                // A scan replaces nearbyNetworks wholesale and enriches saved entries by SSID. A
                // saved "Home" that was disconnected and is seen nearby as connected with signal
                // 70 becomes connected with signal 70. A null nearby signal keeps the saved value.
                wifiMutableState.update { previous ->
                    val nearbyBySsid = kind.networks.associateBy { it.ssid }
                    val saved = previous.savedNetworks.map { network ->
                        val nearby = nearbyBySsid[network.ssid]
                        if (nearby == null) {
                            network
                        } else {
                            network.copy(
                                signalQuality = nearby.signalQuality ?: network.signalQuality,
                                isSecured = nearby.isSecured,
                                isConnected = network.isConnected || nearby.isConnected,
                            )
                        }
                    }
                    // The connected SSID is resolved in this order: the previously connected SSID
                    // if it is still in the scan, then the first scanned network flagged as
                    // connected, and finally the previous value.
                    val connected = previous.connectedSsid?.let(nearbyBySsid::get)
                    val connectedAck = kind.networks.firstOrNull(RobotWifiNetwork::isConnected)
                    previous.copy(
                        connectedSsid = connected?.ssid ?: connectedAck?.ssid ?: previous.connectedSsid,
                        connectedSignal = connected?.signalQuality ?: connectedAck?.signalQuality ?: previous.connectedSignal,
                        nearbyNetworks = kind.networks,
                        savedNetworks = saved,
                    )
                }
            }
            is DeviceControlAckKind.WifiSaved -> {
                // The hotspot suffix comes from the Connected phase, or from the phase remembered
                // by Reconnecting. Matching saved profiles are dropped so the robot's own hotspot
                // is not listed as a saved network.
                val connectedPhase = state.value as? PairingPhase.Connected
                val activeSuffix = connectedPhase?.hotspotSuffix
                    ?: (state.value as? PairingPhase.Reconnecting)?.previous?.hotspotSuffix
                val safeSaved = kind.networks.filterNot {
                    RobotNetwork.isOwnHotspotProfile(it.ssid, activeSuffix)
                }
                // Saved entries are merged against the last scan's nearby list, using the same
                // rules as in the WifiScan branch.
                wifiMutableState.update { previous ->
                    val nearbyBySsid = previous.nearbyNetworks.associateBy { it.ssid }
                    previous.copy(
                        savedNetworks = safeSaved.map { network ->
                            val nearby = nearbyBySsid[network.ssid]
                            if (nearby == null) {
                                network
                            } else {
                                network.copy(
                                    signalQuality = nearby.signalQuality ?: network.signalQuality,
                                    isSecured = nearby.isSecured,
                                    isConnected = network.isConnected || nearby.isConnected,
                                )
                            }
                        },
                    )
                }
            }
            is DeviceControlAckKind.WifiConnect,
            is DeviceControlAckKind.WifiDisconnect,
            is DeviceControlAckKind.WifiForget,
            DeviceControlAckKind.ApPassword,
            DeviceControlAckKind.Timezone -> Unit
        }
    }

    internal fun applyWifiStatusSnapshot(snapshot: RobotWifiStatusSnapshot) {
        wifiMutableState.update { previous ->
            if (snapshot.connected == false) {
                previous.copy(
                    connectedSsid = null,
                    connectedSignal = null,
                    connectedIp = null,
                )
            } else {
                previous.copy(
                    connectedSsid = snapshot.ssid ?: previous.connectedSsid,
                    connectedSignal = snapshot.signalQuality ?: previous.connectedSignal,
                    connectedIp = snapshot.lanIp ?: previous.connectedIp,
                )
            }
        }
    }

    /**
     * Maps raw device error text to fixed messages by keyword, with the first match winning. "auth
     * timeout" gives the password message, not the timeout message. Blank or null input returns
     * fallback, and unmatched text is returned trimmed.
     */
    private fun localizedControlError(raw: String?, fallback: String): String {
        val message = raw?.trim().orEmpty()
        if (message.isEmpty()) return fallback
        val lower = message.lowercase(Locale.ROOT)
        return when {
            "wrong" in lower || "incorrect" in lower || "mismatch" in lower || "auth" in lower ->
                "密码校验未通过，请检查后重试。"
            "timeout" in lower ->
                "设备响应超时，请稍后重试。"
            "not found" in lower || "no such" in lower ->
                "未找到目标网络，请刷新列表后重试。"
            else ->
                message
        }
    }

    fun start(serial: String, lanIp: String? = null, replacingSerial: String? = null) {
        worker.post {
            val normalized = serial.trim()
            val previous = state.value
            // Worked example: while connected to "A", start("B", replacingSerial = "A") proceeds.
            // start("B") without replacingSerial returns, and start("A", replacingSerial = "A")
            // returns because the serial is already active.
            val activeSerial = when (previous) {
                is PairingPhase.Connected -> previous.serial
                is PairingPhase.Reconnecting -> previous.serial
                else -> null
            }
            // An active robot is only replaced when the caller names it as the one being replaced.
            if (
                activeSerial != null &&
                (activeSerial == normalized || activeSerial != replacingSerial)
            ) return@post
            // A repeated start for a serial that is already connecting or syncing is ignored
            // rather than restarting the attempt.
            if (
                previous.serial == normalized &&
                (previous is PairingPhase.Connecting || previous is PairingPhase.Syncing)
            ) return@post
            // stop runs before validation, so even a rejected serial tears down any previous
            // session and leaves the Failed phase as the result.
            stop(clearDesired = true)
            // The serial must be non-empty after trimming and contain no control or whitespace
            // characters.
            if (normalized.isEmpty() || normalized.any { it.isISOControl() || it.isWhitespace() }) {
                state.value = PairingPhase.Failed(
                    normalized,
                    "设备 SN 无效，请核对铭牌编号。",
                    FailureStage.Connecting,
                )
                return@post
            }
            // The checked address is stored as desiredLanIp so that later foreground reconnects
            // can reuse it.
            val lan = RobotNetwork.validPrivateIPv4(lanIp)
            desiredLanIp = lan
            beginAttempt(normalized, lan, silentPrevious = null)
        }
    }

    fun cancelPending(serial: String) {
        worker.post {
            val pending = state.value
            // Only a matching serial that is still connecting or syncing is cancelled. A Connected
            // or Reconnecting session for that serial is left alone.
            if (pending.serial == serial &&
                (pending is PairingPhase.Connecting || pending is PairingPhase.Syncing)
            ) {
                stop(clearDesired = true)
            }
        }
    }

    fun disconnect() {
        worker.post {
            stop(clearDesired = true)
        }
    }

    fun onBackground() {
        worker.post {
            // isInBackground blocks the delayed verify from running. didEnterBackground stays set
            // until the next onForeground, which reads it to decide whether to verify.
            isInBackground = true
            didEnterBackground = true
            foregroundVerify?.let(worker::removeCallbacks)
            foregroundVerify = null
            // Video is turned off only if it was on, and the metrics are reset to defaults at the
            // same time.
            if (videoEnabledState.value) {
                videoEnabledState.value = false
                videoMetricsState.value = RobotVideoStreamMetrics()
                current?.setVideoStreamEnabled(false)
            }
            // Sends a zeroed joystick command followed by a reset command to any current session.
            current?.sendManualControl(ManualControlEncoder.encodeJoystick(0, 0, 0, 0))
            current?.sendManualControl(ManualControlEncoder.encodeReset())
        }
    }

    fun onForeground(knownLanIp: (String) -> String?) {
        worker.post {
            // The flag is read before it is cleared. A foreground call that had no background call
            // before it therefore returns after cancelling any pending check.
            val shouldVerify = didEnterBackground
            isInBackground = false
            didEnterBackground = false
            foregroundVerify?.let(worker::removeCallbacks)
            foregroundVerify = null
            val target = desiredSerial ?: return@post
            if (!shouldVerify) return@post
            // Prefers the caller's known address for the target. If that is not a valid private
            // IPv4, it falls back to the stored one.
            val lan = RobotNetwork.validPrivateIPv4(knownLanIp(target)) ?: desiredLanIp
            desiredLanIp = lan
            when (val pending = state.value) {
                is PairingPhase.Connected -> {
                    // Baseline for the status clock, or 0 with no session. If after 2500 ms the
                    // session is gone or lastStatusElapsedMs is still at or below this value, no
                    // status arrived and a silent reconnect begins.
                    val beforeNs = current?.lastStatusElapsedMs ?: 0L
                    // Reconnect silently if no new status arrived shortly after returning.
                    val verify = Runnable {
                        // Skips the check if the app went back to the background or the target
                        // changed during the delay.
                        if (isInBackground || desiredSerial != target) return@Runnable
                        val latest = state.value as? PairingPhase.Connected ?: return@Runnable
                        val session = current
                        if (session == null || session.lastStatusElapsedMs <= beforeNs) {
                            beginSilentReconnect(target, lan, latest)
                        }
                    }
                    foregroundVerify = verify
                    worker.postDelayed(verify, 2500L)
                }
                is PairingPhase.Reconnecting -> {
                    // Reconnecting with no live session starts a silent reconnect at once, using
                    // the phase it remembers.
                    if (current == null) beginSilentReconnect(target, lan, pending.previous)
                }
                is PairingPhase.Idle,
                is PairingPhase.Failed -> {
                    // From Idle or Failed, a reconnect happens only when the last connected phase
                    // belongs to the same serial.
                    val fallback = lastConnected?.takeIf { it.serial == target }
                    if (fallback != null) beginSilentReconnect(target, lan, fallback)
                }
                is PairingPhase.Connecting,
                is PairingPhase.Syncing -> Unit
            }
        }
    }

}
