/*
 * Holds the app-side state of a robot connection and turns UI calls into work for the active
 * session. Each public method first updates its state flows on the caller's thread, then posts the
 * session call to one worker HandlerThread, so session work runs one item at a time in posting
 * order. Posted blocks read `current` when they run, not when they were posted, so commands go to
 * whichever session exists at that moment. Video metrics can be written from several threads, so
 * each writer uses a compare-and-set retry loop and never overwrites another writer's update.
 */
package com.evnevik.blackpanther

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import java.net.Inet4Address
import java.net.Proxy
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import org.json.JSONException
import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.VideoTrack

class RobotPairing(context: Context) {
    private val appContext = context.applicationContext
    internal val diagnosticsStore = RobotDiagnosticsStore(appContext)
    /**
     * Started as soon as the object is built; every posted session and diagnostics task runs in
     * order on this looper.
     */
    private val thread = HandlerThread("RobotPairing").apply { start() }
    internal val worker = Handler(thread.looper)
    /**
     * Gates every command: only a Connected phase lets a command through, and disconnect also
     * reads its isViaLan flag.
     */
    private val state = MutableStateFlow<PairingPhase>(PairingPhase.Idle)
    /**
     * Remembered target IP and serial, kept across sessions for silent reconnects. fail clears
     * desiredSerial on a final failure.
     */
    private var desiredSerial: String? = null
    private var desiredLanIp: String? = null
    // Most recent Connected state.
    private var lastConnected: PairingPhase.Connected? = null
    val phase: StateFlow<PairingPhase> = state.asStateFlow()
    val diagnosticHistory: StateFlow<Map<String, List<DiagnosticEvent>>> = diagnosticsStore.diagnosticHistory
    /**
     * Local mirror of the robot's Wi-Fi details, changed through update so each edit is an atomic
     * compare-and-set on the current value.
     */
    private val wifiMutableState = MutableStateFlow(RobotWifiState())
    val wifiState: StateFlow<RobotWifiState> = wifiMutableState.asStateFlow()
    /**
     * Volatile because caller threads read it directly when computing send results, while posted
     * tasks read it again on the worker.
     * Volatile so that a replaced or cleared session is seen by whichever thread reads it next.
     */
    @Volatile
    internal var current: Session? = null

    // Video stream lifecycle: toggling this flow is forwarded to the current
    // session via `setVideoStreamEnabled`.
    val eglBase: EglBase = EglBase.create()
    val videoTrackState = MutableStateFlow<VideoTrack?>(null)
    val remoteVideoTrack: StateFlow<VideoTrack?> = videoTrackState.asStateFlow()
    val videoEnabledState = MutableStateFlow(false)
    val isVideoStreamEnabled: StateFlow<Boolean> = videoEnabledState.asStateFlow()
    private val videoMetricsState = MutableStateFlow(RobotVideoStreamMetrics())
    /** Inbound video stats ferried from the WebRTC stats poll. */
    val videoMetrics: StateFlow<RobotVideoStreamMetrics> = videoMetricsState.asStateFlow()
    // Baseline value captured when the user most recently enables the
    // stream. The per-track `stats.framesDecoded` only ever grows, so
    // comparing it to this baseline gives us "a new frame has been
    // decoded since the stream was enabled".
    @Volatile private var videoStreamBaselineDecoded: Int = 0
    /**
     * Highest framesDecoded seen by any stats poll; it only ever grows.
     * fail resets this counter and videoStreamBaselineDecoded to 0 along with the video track.
     */
    @Volatile private var lastKnownFramesDecoded: Int = 0
    /**
     * In fail, true means a dropped connection goes to Reconnecting instead of an immediate silent
     * reconnect.
     */
    private var isInBackground = false
    private var didEnterBackground = false
    /**
     * Holds the pending delayed foreground check so that a later background or foreground call can
     * cancel it with removeCallbacks.
     */
    private var foregroundVerify: Runnable? = null

    /**
     * Example: if the last poll saw 500 decoded frames, the baseline becomes 500, so a later poll
     * reporting 500 is not fresh, but one reporting 501 is.
     */
    fun setVideoStreamEnabled(enabled: Boolean) {
        videoEnabledState.value = enabled
        // Reset the baseline on every transition so that only fresh frame
        // progress counts as rendering, and clear the previous metrics
        // (including the fresh-frame latch) while the stream reconnects.
        videoStreamBaselineDecoded = lastKnownFramesDecoded
        videoMetricsState.value = RobotVideoStreamMetrics()
        worker.post { current?.setVideoStreamEnabled(enabled) }
    }

    /**
     * Called when a first video frame has been seen. Sets [hasFreshFrame]
     * so rendering counts as active even before the stats poll catches up.
     */
    fun reportFirstVideoFrame() {
        // A frame callback that arrives after the stream is disabled is ignored, so it cannot set
        // the latch on cleared metrics.
        if (!videoEnabledState.value) return
        // Retries if another thread replaced the metrics between the read and the write; returns
        // at once when the latch is already set.
        while (true) {
            val current = videoMetricsState.value
            if (current.hasFreshFrame) return
            if (videoMetricsState.compareAndSet(
                    current,
                    current.copy(hasFreshFrame = true),
                )
            ) return
        }
    }

    /**
     * Called when the video track reports its decoded dimensions; also marks
     * that a fresh frame has been seen.
     */
    fun reportRenderedVideoSize(width: Int, height: Int) {
        // Non-positive sizes are dropped, so a zero reading never overwrites known dimensions.
        if (!videoEnabledState.value || width <= 0 || height <= 0) return
        while (true) {
            val current = videoMetricsState.value
            // Nothing is written when size and latch already match, which avoids a needless write
            // and retry.
            if (current.width == width && current.height == height && current.hasFreshFrame) return
            val next = current.copy(
                width = width,
                height = height,
                hasFreshFrame = true,
            )
            if (videoMetricsState.compareAndSet(current, next)) return
        }
    }

    /**
     * Requests a fresh inbound video stats read from the current session and
     * merges it into [videoMetrics].
     */
    fun refreshVideoStats() {
        if (!videoEnabledState.value) return
        worker.post {
            // The stats callback can arrive after the stream has been turned off, so the enabled
            // flag is checked again inside it.
            current?.queryInboundVideoStats { metrics ->
                if (!videoEnabledState.value) return@queryInboundVideoStats
                // Track the highest decoded frame count seen so far; it seeds
                // the baseline the next time the stream is enabled.
                if (metrics.framesDecoded > lastKnownFramesDecoded) {
                    lastKnownFramesDecoded = metrics.framesDecoded
                }
                // Counts as moving only when decoding has advanced past the baseline taken at the
                // last toggle; equal counts do not qualify.
                val isMoving = metrics.framesDecoded > videoStreamBaselineDecoded
                while (true) {
                    val current = videoMetricsState.value
                    // hasFreshFrame is a latch — once set, it stays set until
                    // the stream is toggled off/on.
                    val nextHasFreshFrame = current.hasFreshFrame || isMoving
                    // Only update width/height when there is a non-zero
                    // reading; otherwise keep the last known dimensions.
                    val nextWidth = if (nextHasFreshFrame && metrics.width > 0) metrics.width else current.width
                    val nextHeight = if (nextHasFreshFrame && metrics.height > 0) metrics.height else current.height
                    // While frames are fresh, trust the fps just read (even 0);
                    // otherwise report 0.
                    val nextFps = if (nextHasFreshFrame) metrics.fps else 0
                    val next = current.copy(
                        width = nextWidth,
                        height = nextHeight,
                        fps = nextFps,
                        framesDecoded = metrics.framesDecoded,
                        hasFreshFrame = nextHasFreshFrame,
                    )
                    // The lambda returns only after a successful swap; if the swap fails, the
                    // merge is recomputed against the newer value.
                    if (videoMetricsState.compareAndSet(current, next)) return@queryInboundVideoStats
                }
            }
        }
    }

    /** Sends the joystick axes; each axis is quantized by
     * [RobotJoystickMath.quantize] before encoding. */
    fun sendJoystickAxes(x: Float, y: Float, z: Float, r: Float) {
        // Quantizing and encoding happen on the caller's thread, so the posted task only has to
        // send the finished frame.
        val qx = RobotJoystickMath.quantize(x)
        val qy = RobotJoystickMath.quantize(y)
        val qz = RobotJoystickMath.quantize(z)
        val qr = RobotJoystickMath.quantize(r)
        val frame = ManualControlEncoder.encodeJoystick(qx, qy, qz, qr)
        worker.post {
            current?.sendManualControl(frame)
        }
    }

    /** Sends a button frame. Returns whether the session was connected with
     * its remote control channel open at the time of the call. */
    fun sendControlButton(button: RobotControlBit): Boolean {
        val session = current
        // The result reflects state at call time only; the frame is posted either way and may
        // still be sent, or dropped, later.
        val sent = session != null && state.value is PairingPhase.Connected && session.isRemoteControlOpen
        val frame = ManualControlEncoder.encodeButton(button.bitIndex, button.isButtons2)
        worker.post {
            current?.sendManualControl(frame)
        }
        return sent
    }

    /** Sends a zeroed joystick frame followed by the reset frame. */
    fun sendControlReset() {
        // Both frames go in one task, so the zeroed axes are always sent just before the reset,
        // with no other posted work between them.
        val cleared = ManualControlEncoder.encodeJoystick(0, 0, 0, 0)
        val resetBtn = ManualControlEncoder.encodeReset()
        worker.post {
            current?.sendManualControl(cleared)
            current?.sendManualControl(resetBtn)
        }
    }

    fun sendAutoCharging(command: RobotAutoChargingCommand): Boolean {
        val session = current
        // Like sendControlButton, the result checks the device control channel only at call time,
        // and the command is posted regardless.
        val sent = session != null && state.value is PairingPhase.Connected && session.isDeviceControlOpen
        worker.post { current?.sendAutoCharging(command) }
        return sent
    }

    fun clearHistory(serial: String, forgetDismissed: Boolean = false) {
        // Diagnostics store state is only mutated from the worker thread.
        worker.post { diagnosticsStore.clearHistory(serial, forgetDismissed) }
    }

    fun refreshDiagnosticsState() {
        // Passes force = true on the worker; if there is no session, nothing happens.
        worker.post { current?.refreshHttpState(force = true) }
    }

    /*
     * Tracks the pairing lifecycle with one robot and mirrors its Wi-Fi state from control
     * acknowledgements. Public entry points post their work onto a Handler, so phase changes run one
     * after another in the order they were posted. State is published through MutableStateFlows: the
     * pairing phase, Wi-Fi details, whether video is enabled, and video metrics. Going to the
     * background turns video off and sends neutral manual-control commands. Returning to the
     * foreground may start a delayed check or an immediate silent reconnect through
     * beginSilentReconnect.
     */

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
                    val statusBaselineMs = current?.lastStatusElapsedMs ?: 0L
                    // Reconnect silently if no new status arrived shortly after returning.
                    val verify = Runnable {
                        // Skips the check if the app went back to the background or the target
                        // changed during the delay.
                        if (isInBackground || desiredSerial != target) return@Runnable
                        val latest = state.value as? PairingPhase.Connected ?: return@Runnable
                        val session = current
                        if (session == null || session.lastStatusElapsedMs <= statusBaselineMs) {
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

    /*
     * Manages a robot's Wi-Fi setup over a device control channel, holding a pairing phase and a Wi-Fi
     * view state in two state flows. refreshRobotWifi runs an HTTP probe and two status reads in
     * parallel, folds their acks into the Wi-Fi state, and can then request a scan. connectRobotWifi
     * works only in the Connected phase, sends the credentials, and on success refreshes status
     * without scanning.
     */
    suspend fun refreshRobotWifi(includeScan: Boolean) {
        // OR-ing with the current flag keeps isScanning true if an earlier scanning refresh is
        // still running.
        wifiMutableState.update { current ->
            current.copy(
                isRefreshing = true,
                isScanning = includeScan || current.isScanning,
            )
        }

        try {
            // coroutineScope returns only after all three children finish; if one fails, the
            // others are cancelled and the error reaches the finally below.
            coroutineScope {
                val httpStatus = async { fetchWifiHttpStatus() }
                val wifiStatus = async { requestWifiStatus() }
                val savedNetworks = async { requestSavedWifiNetworks() }

                httpStatus.await()
                wifiStatus.await()?.let(::applyControlAck)
                savedNetworks.await()?.let { ack ->
                    applyControlAck(ack)
                    wifiMutableState.update { it.copy(hasLoadedSaved = true) }
                }
            }
            // The scan is sent only after the parallel reads finish, so its ack is applied last.
            if (includeScan) {
                sendDeviceControl(
                    topic = "wifi_control",
                    payload = JSONObject().put("version", TOPIC_VERSION).put("type", "scan"),
                    matchingCategories = setOf(DeviceControlAckCategory.WifiScan),
                    timeoutMs = 12_000L,
                )?.let { ack ->
                    applyControlAck(ack)
                    wifiMutableState.update { it.copy(hasLoadedScan = true) }
                }
            }
        } finally {
            // This runs even on failure or cancellation. A refresh clears isScanning only if it
            // asked for a scan, so a plain refresh leaves a concurrent scan's flag alone.
            wifiMutableState.update {
                it.copy(
                    isRefreshing = false,
                    isScanning = if (includeScan) false else it.isScanning,
                )
            }
        }
    }

    suspend fun connectRobotWifi(ssid: String, password: String): DeviceCommandOutcome {
        // Returns before anything is sent unless the phase is Connected.
        if (state.value !is PairingPhase.Connected) {
            return DeviceCommandOutcome(false, "设备未连接，请先连接设备后再操作。")
        }

        val payload = JSONObject()
            .put("version", TOPIC_VERSION)
            .put("type", "connect")
            .put("ssid", ssid)
            .put("psw", password)
        // A null ack, after up to 15 000 ms, is reported as a timeout.
        val ack = sendDeviceControl(
            topic = "wifi_control",
            payload = payload,
            matchingCategories = setOf(DeviceControlAckCategory.WifiConnect),
            timeoutMs = 15_000L,
        ) ?: return DeviceCommandOutcome(false, "连接「$ssid」超时，请确认密码正确且信号稳定后重试。")

        if (!ack.succeeded) {
            return DeviceCommandOutcome(
                false,
                localizedControlError(ack.message, "无法连接到「$ssid」，请检查密码后重试。"),
            )
        }

        // Waits 900 ms, then re-reads status without a scan before reporting success.
        delay(900)
        refreshRobotWifi(includeScan = false)
        return DeviceCommandOutcome(true, "机器人已连入「$ssid」")
    }
    /*
     * Sends Wi-Fi commands to a paired robot as JSON payloads on the wifi_control topic and turns each
     * acknowledgement into a DeviceCommandOutcome with a user-facing message. Every command first
     * checks that the pairing phase is Connected, then waits for an ack of one matching category
     * within a timeout. A null result means no ack arrived in time. On success, disconnect and forget
     * patch the local Wi-Fi state before calling refreshRobotWifi, so the UI shows the change before
     * the robot's next report.
     */

    /**
     * 让机器人回连一个已保存的 SSID。
     *
     * 条件：只有已配对连接状态才能执行。成功后延迟 900ms 再刷新状态。
     */
    suspend fun connectSavedRobotWifi(ssid: String): DeviceCommandOutcome {
        if (state.value !is PairingPhase.Connected) {
            return DeviceCommandOutcome(false, "设备未连接，请先连接设备后再操作。")
        }
        val payload = JSONObject()
            .put("version", TOPIC_VERSION)
            .put("type", "connect_saved")
            .put("ssid", ssid)
        // Joining a network gets 15000 ms, nearly twice the 8000 ms used by disconnect and forget;
        // a null ack returns a timeout outcome before any state changes.
        val ack = sendDeviceControl(
            topic = "wifi_control",
            payload = payload,
            matchingCategories = setOf(DeviceControlAckCategory.WifiConnect),
            timeoutMs = 15_000L,
        ) ?: return DeviceCommandOutcome(false, "回连「$ssid」超时，请确认该网络在附近后重试。")
        if (ack.succeeded) {
            // 等待机器人切换网络后再拉取刷新。
            delay(900L)
            refreshRobotWifi(includeScan = false)
            return DeviceCommandOutcome(true, "机器人已回连「$ssid」")
        }
        // On a rejected ack, the robot's raw message goes through localizedControlError, with a
        // fallback that names the SSID.
        return DeviceCommandOutcome(false, localizedControlError(ack.message, "未能回连「$ssid」，请检查网络后重试。"))
    }

    /**
     * 让机器人断开指定的 SSID。已连接状态下才能执行。
     */
    suspend fun disconnectRobotWifi(ssid: String): DeviceCommandOutcome {
        val connected = state.value as? PairingPhase.Connected
            ?: return DeviceCommandOutcome(false, "设备未连接。")
        // Read before sending, because it decides below whether a timeout counts as success.
        val viaLan = connected.isViaLan
        val payload = JSONObject()
            .put("version", TOPIC_VERSION)
            .put("type", "disconnect")
            .put("ssid", ssid)
        val ack = sendDeviceControl(
            topic = "wifi_control",
            payload = payload,
            matchingCategories = setOf(DeviceControlAckCategory.WifiDisconnect),
            timeoutMs = 8_000L,
        )
        // A successful outcome on this path only means the command was sent, not that the robot
        // confirmed the disconnect.
        if (ack == null) {
            // 经局域网连接时，超时视为断开指令已发出。
            return if (viaLan) {
                DeviceCommandOutcome(true, "已发送断开指令，请切换至设备热点重新连接。")
            } else {
                DeviceCommandOutcome(false, "断开「$ssid」超时，请稍后重试。")
            }
        }
        if (ack.succeeded) {
            // 先在本地清除当前连接信息，再刷新。
            wifiMutableState.update { s ->
                s.copy(connectedSsid = null, connectedSignal = null, connectedIp = null)
            }
            // Waits 600 ms, shorter than the 900 ms used after a connect, before pulling fresh
            // status.
            delay(600L)
            refreshRobotWifi(includeScan = false)
            return DeviceCommandOutcome(true, "已断开「$ssid」")
        }
        return DeviceCommandOutcome(false, localizedControlError(ack.message, "断开「$ssid」失败。"))
    }

    /**
     * 从机器人端已保存的 WiFi 列表中移除此 SSID。
     * 若目标 SSID 是当前连接网络，本地同时清除连接信息。
     */
    suspend fun forgetRobotWifi(ssid: String): DeviceCommandOutcome {
        if (state.value !is PairingPhase.Connected) {
            return DeviceCommandOutcome(false, "设备未连接。")
        }
        val payload = JSONObject()
            .put("version", TOPIC_VERSION)
            .put("type", "forget")
            .put("ssid", ssid)
        val ack = sendDeviceControl(
            topic = "wifi_control",
            payload = payload,
            matchingCategories = setOf(DeviceControlAckCategory.WifiForget),
            timeoutMs = 8_000L,
        ) ?: return DeviceCommandOutcome(false, "忘记「$ssid」超时，请稍后重试。")
        if (ack.succeeded) {
            // 立即在本地列表中移除该网络，再刷新。
            wifiMutableState.update { s ->
                val updated = s.savedNetworks.filter { it.ssid != ssid }
                s.copy(
                    savedNetworks = updated,
                    connectedSsid = if (s.connectedSsid == ssid) null else s.connectedSsid,
                    connectedSignal = if (s.connectedSsid == ssid) null else s.connectedSignal,
                    connectedIp = if (s.connectedSsid == ssid) null else s.connectedIp,
                )
            }
            // Refreshes immediately, with no delay, unlike connect and disconnect.
            refreshRobotWifi(includeScan = false)
            return DeviceCommandOutcome(true, "已忘记「$ssid」")
        }
        return DeviceCommandOutcome(false, localizedControlError(ack.message, "未能从机身移除「$ssid」。"))
    }

    /*
     * Sends configuration commands to a paired robot and turns its acknowledgements into user-facing
     * outcomes. Each command checks the shared pairing phase, builds a JSON payload and passes it to
     * sendDeviceControl. That method wraps the payload in a topic envelope and posts it to the worker
     * handler, where the current Session sends it and completes a deferred when a matching ack
     * arrives. Callers suspend on that deferred with a timeout, and a null result means either that no
     * session took the request or that no ack came in time. Session calls here always run inside
     * worker posts, which read current when they run.
     */

    suspend fun updateApPassword(oldPassword: String, newPassword: String): DeviceCommandOutcome {
        // The link type is captured before sending because the ack branch below needs it after the
        // connection may already have dropped; any phase other than Connected fails without
        // sending.
        val viaLan = (state.value as? PairingPhase.Connected)?.isViaLan ?: return DeviceCommandOutcome(
            false,
            "设备未连接，请先连接设备后再修改。",
        )

        val payload = JSONObject()
            .put("version", TOPIC_VERSION)
            .put("type", "set_ap_password")
            .put("old_psw", oldPassword)
            .put("psw", newPassword)

        val ack = sendDeviceControl(
            topic = "wifi_control",
            payload = payload,
            matchingCategories = setOf(DeviceControlAckCategory.ApPassword),
            timeoutMs = 10_000,
        )

        return when {
            // On a direct hotspot link, losing the connection without an ack counts as success.
            ack == null && !viaLan && state.value !is PairingPhase.Connected -> DeviceCommandOutcome(
                true,
                "热点密码已更新，请在系统 Wi-Fi 中使用新密码重新连接。",
            )
            // Any other missing ack counts as a timeout, for example on a LAN link or when the
            // hotspot link is still up.
            ack == null -> DeviceCommandOutcome(
                false,
                "修改热点密码超时，请核对原密码并重试。",
            )
            !ack.succeeded -> DeviceCommandOutcome(
                false,
                localizedControlError(ack.message, "修改失败，请核对原密码是否正确。"),
            )
            else -> DeviceCommandOutcome(
                true,
                "热点密码已更新，请在系统 Wi-Fi 中使用新密码重新连接。",
            )
        }
    }

    suspend fun syncPhoneTimezone(): DeviceCommandOutcome {
        val timezone = TimeZone.getDefault().id
        // An empty locale country becomes null, so no country_code is sent at all.
        val countryCode = Locale.getDefault().country.trim().ifEmpty { null }
        return setRobotTimezone(timezone, countryCode)
    }

    suspend fun setRobotTimezone(timezone: String, countryCode: String? = null): DeviceCommandOutcome {
        if (state.value !is PairingPhase.Connected) {
            return DeviceCommandOutcome(false, "设备未连接，请先连接设备后再设置时区。")
        }

        val normalizedTimezone = timezone.trim()
        if (normalizedTimezone.isEmpty()) return DeviceCommandOutcome(false, "无效的时区标识。")

        val payload = JSONObject()
            .put("version", 1)
            .put("type", "timezone")
            .put("timezone", normalizedTimezone)
            .put("timestamp_ms", System.currentTimeMillis())

        // A blank caller value such as " " trims to empty, becomes null and leaves the key out of
        // the payload.
        val normalizedCountry = countryCode?.trim()?.ifEmpty { null }
        if (normalizedCountry != null) payload.put("country_code", normalizedCountry)

        val ack = sendDeviceControl(
            topic = "system_config",
            payload = payload,
            matchingCategories = setOf(DeviceControlAckCategory.Timezone),
            timeoutMs = 8_000,
        ) ?: return DeviceCommandOutcome(
            false,
            "设置时区超时，请确认设备在线后重试。",
        )

        if (!ack.succeeded) {
            return DeviceCommandOutcome(
                false,
                localizedControlError(ack.message, "时区设置失败，请稍后重试。"),
            )
        }

        // The session's cached timezone is updated only after a successful ack, and the HTTP state
        // is refreshed after that on the worker thread.
        worker.post {
            current?.applyConfirmedTimezone(normalizedTimezone, normalizedCountry)
            current?.refreshHttpState(true)
        }

        return DeviceCommandOutcome(
            true,
            "已切换机器狗时区为 $normalizedTimezone",
        )
    }

    internal suspend fun refreshWifiHttpAsync(): RobotWifiStatusSnapshot? {
        val result = CompletableDeferred<RobotWifiStatusSnapshot?>()
        worker.post {
            val session = current
            // With no session the deferred completes with null at once, so the caller does not
            // wait out the 4000 ms timeout.
            if (session == null) {
                result.complete(null)
                return@post
            }
            session.refreshWifiHttpStatus(result)
        }
        return withTimeoutOrNull(4_000) { result.await() }
    }

    internal suspend fun sendDeviceControl(
        topic: String,
        payload: JSONObject,
        matchingCategories: Set<DeviceControlAckCategory>,
        timeoutMs: Long,
    ): DeviceControlAck? {
        val result = CompletableDeferred<DeviceControlAck?>()
        val envelope = JSONObject()
            .put("topic", topic)
            .put("payload", payload)

        worker.post {
            // A false return, or a null one when there is no session, completes the deferred with
            // null right away instead of waiting out timeoutMs.
            val accepted = current?.sendDeviceControlRequest(envelope, matchingCategories, result) == true
            if (!accepted) result.complete(null)
        }

        val ack = withTimeoutOrNull(timeoutMs) { result.await() }
        if (ack == null) {
            // Drop the waiter so a late ack is not delivered to an abandoned request.
            worker.post { current?.removePendingWaiter(result) }
        }
        return ack
    }

    /*
     * Pairs with a robot identified by a serial over WebRTC, running all session work serially on one
     * dedicated HandlerThread. RobotPairing publishes phase, Wi-Fi, video and metrics flows, and swaps
     * Session objects: beginAttempt makes a new session current and posts its open, while stop
     * detaches it, disposes it and resets what was published. Session work goes through dispatch,
     * which drops any block whose session has been replaced, and SdpResult sends WebRTC callbacks back
     * along that same path. close must be the last call, because it releases the EGL context and ends
     * the thread.
     */

    /**
     * Posting lets already-queued work finish first; quitSafely then delivers only messages
     * already due, so delayed runnables such as the timeout never fire.
     */
    fun close() {
        worker.post {
            stop(clearDesired = true)
            eglBase.release()
            thread.quitSafely()
        }
    }

    /**
     * clearDesired = false keeps the video preference, the saved Wi-Fi state and the target across
     * the retry, and the new attempt publishes Reconnecting(previous) instead of Connecting.
     */
    private fun beginSilentReconnect(
        serial: String,
        lanIp: String?,
        previous: PairingPhase.Connected
    ) {
        stop(clearDesired = false)
        desiredSerial = serial
        desiredLanIp = lanIp
        lastConnected = previous
        beginAttempt(serial, lanIp, previous)
    }

    private fun beginAttempt(
        serial: String,
        lanIp: String?,
        silentPrevious: PairingPhase.Connected?
    ) {
        // A fresh attempt gets a 15 s timeout and a silent reconnect gets 8 s, so a lost link
        // reports failure sooner than a first pairing.
        val session = Session(
            serial = serial,
            savedLanIp = lanIp,
            silentPrevious = silentPrevious,
            timeoutMs = if (silentPrevious == null) 15_000L else 8_000L
        )
        // This must be assigned before the dispatch below, because dispatch skips any block whose
        // session is not current.
        current = session
        // This carries an enabled video stream over into the replacement session before it opens.
        if (videoEnabledState.value) session.setVideoStreamEnabled(true)
        state.value = silentPrevious?.let { PairingPhase.Reconnecting(it) }
            ?: PairingPhase.Connecting(serial)
        session.dispatch { session.open() }
    }

    /**
     * Clearing current before dispose turns pending dispatches and runnables of the old session
     * into no-ops. The video-off request is sent only on a full stop while video is on, and it is
     * sent before dispose.
     */
    private fun stop(clearDesired: Boolean) {
        foregroundVerify?.let(worker::removeCallbacks)
        foregroundVerify = null
        val session = current
        current = null
        if (clearDesired && videoEnabledState.value) {
            session?.setVideoStreamEnabled(false)
        }
        if (clearDesired) videoEnabledState.value = false
        videoTrackState.value = null
        videoMetricsState.value = RobotVideoStreamMetrics()
        lastKnownFramesDecoded = 0
        videoStreamBaselineDecoded = 0
        session?.dispose()
        if (clearDesired) {
            desiredSerial = null
            desiredLanIp = null
            lastConnected = null
            wifiMutableState.value = RobotWifiState()
        }
        // Every stop ends in Idle, even a silent reconnect, which then moves to Reconnecting right
        // away.
        state.value = PairingPhase.Idle
    }

    /**
     * Bridges SdpObserver callbacks, which arrive off the worker thread, back through
     * session.dispatch so they are ignored once the session is replaced. Both failure kinds drop
     * the error text and end in the same handshake failure.
     */
    private class SdpResult(
        private val session: Session,
        private val onSet: () -> Unit = {},
        private val onCreate: (SessionDescription) -> Unit = {}
    ) : SdpObserver {

        override fun onSetSuccess() {
            session.dispatch(onSet)
        }
        override fun onCreateSuccess(sdp: SessionDescription) {
            session.dispatch { onCreate(sdp) }
        }
        override fun onSetFailure(error: String) {
            failed()
        }
        override fun onCreateFailure(error: String) {
            failed()
        }
        private fun failed() {
            session.dispatch { session.fail("未能完成与设备的 WebRTC 握手。") }
        }
    }

    /**
     * Holds one connection attempt: the candidate hosts, the probes, the peer connection and its
     * channels, and the last reported robot status. Its timers and callbacks check current ===
     * this, so a replaced session goes inert without any help from its own state.
     */
    inner class Session(
        val serial: String,
        savedLanIp: String?,
        // 静默重连会话沿用的上一次 Connected 状态；普通配对为 null。
        private val silentPrevious: PairingPhase.Connected?,
        private val timeoutMs: Long
    ) {
        val hotspotHost = RobotNetwork.hotspotHost(serial)
        private val candidateHosts = RobotNetwork.candidateHosts(
            serial,
            savedLanIp,
            localWifiIPv4()
        )
        /**
         * The first candidate is the starting host, so candidateHosts must return at least one
         * entry.
         */
        var activeHost = candidateHosts.first()
        /**
         * A saved LAN IP is kept only if validPrivateIPv4 accepts it and it differs from the
         * hotspot host; otherwise this starts as null.
         */
        var discoveredLanIp = RobotNetwork.validPrivateIPv4(savedLanIp)
            ?.takeIf { it != hotspotHost }

        /**
         * Fallback searched by activeChannel when a cached channel reference is closed or carries
         * the wrong label.
         */
        private val channels = mutableListOf<DataChannel>()
        /**
         * Labels whose opening request has already been sent, so a channel that opens again does
         * not repeat it.
         */
        private val openedLabels = mutableSetOf<String>()
        /**
         * Each waiter pairs the ack categories it accepts with the deferred that completes on a
         * matching ack.
         * Kept in registration order; resolvePendingWaiters completes the first entry whose
         * category set matches, so waiters sharing categories are served first-in, first-out.
         */
        private val pendingAckWaiters =
            mutableListOf<Pair<Set<DeviceControlAckCategory>, CompletableDeferred<DeviceControlAck?>>>()
        /**
         * Remote candidates that arrive before the remote offer is set are buffered here (at most
         * 256) and flushed once it is set.
         * Remote candidates wait here until remoteDescriptionSet, then both SDP handlers add them
         * in arrival order.
         */
        private val pendingRemoteIce = mutableListOf<IceCandidate>()
        val pendingLocalIce = mutableListOf<IceCandidate>()
        /**
         * remoteDescriptionSet decides whether remote ICE is added or buffered, and
         * localDescriptionSent does the same for local ICE. awaitingAnswer is true only after this
         * side sent its own offer, so stray answers are ignored.
         */
        private var remoteDescriptionSet = false
        private var awaitingAnswer = false
        var localDescriptionSent = false
        private var factory: PeerConnectionFactory? = null
        /**
         * A non-null peer at dispose time is what decides whether a hangup is sent before the
         * socket closes.
         * peer is mutable and nullable, so each method reads it once into a local and returns early
         * when it is null; SDP callbacks compare that local against peer to drop results from a
         * replaced connection.
         */
        private var peer: PeerConnection? = null
        var statusChannel: DataChannel? = null
        private var mediaDataChannel: DataChannel? = null
        private var deviceControlChannel: DataChannel? = null
        private var remoteControlChannel: DataChannel? = null
        @Volatile var isDeviceControlOpen = false
        @Volatile var isRemoteControlOpen = false
        var remoteVideoTrackRef: VideoTrack? = null
        var anySocketOpened = false
        /**
         * activeProbe is the probe whose SESSION_OK was accepted and which carries SDP and ICE.
         * sessionClaimedProbe is the one that answered HELLO first and sent SESSION.
         * sendActive goes through this probe. On dispose, only this probe gets the hangup and a
         * graceful close, and only if it is not finished.
         */
        private var activeProbe: Probe? = null
        private val probes = mutableListOf<Probe>()
        /**
         * dispose clears it.
         */
        private var sessionClaimedProbe: Probe? = null
        /**
         * Only grows, so each candidate host is probed at most once per Session.
         */
        private var nextCandidateIndex = 0
        private var hotspotSuffix: String? = null
        private var didQueryLanHttp = false
        private var bestProbeFailure: String? = null
        private var desiredVideoEnabled = false
        /**
         * Together with lastPublishedWallMs, used for the 1-second dedup in publishConnected,
         * measured on the wall clock.
         */
        private var lastPublishedInfo: PairingPhase.Connected? = null
        private var lastPublishedWallMs = 0L
        // 上次发起 /api/state 请求的时间（elapsedRealtime），用于节流。
        private var lastStateHttpElapsedMs = 0L
        // 进行中的 /api/state 请求；非空时不再发起新请求。
        var stateHttpCall: Call? = null
        private var lanHttpCall: Call? = null

        /**
         * Takes the first network with Wi-Fi transport, then its first IPv4 link address that
         * validPrivateIPv4 accepts. Each missing step returns null, so a phone without Wi-Fi gives
         * no local hint.
         */
        private fun localWifiIPv4(): String? {
            val manager = appContext.getSystemService(ConnectivityManager::class.java) ?: return null
            val network = manager.allNetworks.firstOrNull {
                manager.getNetworkCapabilities(it)
                    ?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
            } ?: return null
            val properties = manager.getLinkProperties(network) ?: return null
            return properties.linkAddresses
                .mapNotNull { (it.address as? Inet4Address)?.hostAddress }
                .firstNotNullOfOrNull { RobotNetwork.validPrivateIPv4(it) }
        }
        /**
         * This reschedules itself through scheduleFallbackProbeIfNeeded and keeps launching probes
         * only while none is active or claimed and this session is still current.
         * Launches the next host only while no probe has claimed or won the session, so a silent
         * first host does not stall discovery.
         */
        private val fallbackProbe = Runnable {
            if (current === this && activeProbe == null && sessionClaimedProbe == null) {
                launchNextProbe()
                scheduleFallbackProbeIfNeeded()
            }
        }
        /**
         * This starts the offer only if the active probe's session was accepted and no peer
         * connection exists yet, so it cannot create a second peer.
         */
        private val offerFallback = Runnable {
            if (current === this && activeProbe?.sessionAccepted == true && peer == null) {
                initiateOffer()
            }
        }
        val timeout = Runnable {
            if (current === this) handleTimeout()
        }
        // 数据通道断开后的宽限期 runnable。
        /**
         * This fails the session only if it is still current when the grace delay ends.
         */
        val disconnectGrace = Runnable {
            if (current === this) fail("设备 WebRTC 连接已断开。")
        }
        /**
         * Status fields stay null until the robot reports them. A snapshot with a null value
         * leaves the stored value unchanged.
         */
        var statusText: String? = null
        var temperature: Int? = null
        var battery: Int? = null
        var batteryTemp: Double? = null
        var model: String? = null
        var skillId: Int? = null
        var rawGait: Int? = null
        var compositeGait: Int? = null
        var controlLocked: Boolean? = null
        var hardEstop: Boolean? = null
        var postureHeight: Double? = null
        var posturePitch: Double? = null
        var driverMaxTemp: Double? = null
        var motorMaxTemp: Double? = null
        var wifiConnected: Boolean? = null
        var wifiSsid: String? = null
        private var robotCountryCode: String? = null
        // 机器人时区；null 表示尚未上报。
        private var robotTimezone: String? = null
        private var robotTimezoneText: String? = null
        var faultCount = 0
        var chargerConnected: Boolean? = null
        var chargingState: String? = null
        var chargingErrorCode: String? = null
        /**
         * Monotonic time of the last status change. applyHttpStateSnapshot bumps it when a
         * snapshot changes something.
         */
        var lastStatusElapsedMs = 0L
        var activeFaultCodes: List<String> = emptyList()
        /**
         * Gates both refreshHttpState and republishing from HTTP snapshots.
         */
        var hasStatus = false
        /**
         * Every callback that touches Session state posts to worker first; the remaining callbacks
         * are ignored.
         */
        private val observer = SessionPeerObserver(this, this@RobotPairing)

        // Runs the block on the worker thread only while this session is still current.
        fun dispatch(block: () -> Unit) {
            worker.post {
                if (current !== this) return@post
                // JSON, runtime and native-library errors each become a user-facing failure; any
                // other Throwable propagates out of the handler.
                try {
                    block()
                } catch (error: JSONException) {
                    fail("设备返回的信令格式无法识别。")
                } catch (error: RuntimeException) {
                    fail("无法建立局域网连接，请检查设备与 Wi-Fi。")
                } catch (error: UnsatisfiedLinkError) {
                    fail("此设备无法加载 WebRTC 组件。")
                }
            }
        }

        /**
         * This copies the shared client's timeouts and binds sockets to the first Wi-Fi network,
         * so requests reach the robot over Wi-Fi even when another network is the default. Without
         * Wi-Fi it uses normal routing.
         */
        private fun wifiBoundClient(): OkHttpClient {
            val builder = http.newBuilder()
            val manager = appContext.getSystemService(ConnectivityManager::class.java) ?: return builder.build()
            val network = manager.allNetworks.firstOrNull {
                manager.getNetworkCapabilities(it)
                    ?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
            }
            if (network != null) {
                builder.socketFactory(network.socketFactory)
            }
            return builder.build()
        }

        /**
         * The message is chosen by progress. With no probe and no socket ever opened, it is a
         * reachability failure that lists all hosts when there are several, for example "a / b",
         * or else "host:8443". A socket without a probe points to a wrong serial, and an active
         * probe means the handshake finished but no status arrived.
         */
        private fun handleTimeout() {
            if (activeProbe == null && !anySocketOpened) {
                val endpoint =
                    if (candidateHosts.size > 1) candidateHosts.joinToString(" / ")
                    else "$activeHost:8443"
                fail("连接设备超时（$endpoint），请确认设备已开机，且手机已连接设备热点或同一局域网后重试。")
            } else if (activeProbe == null) {
                fail("设备未响应会话握手，请核对机身 SN 码（$serial）是否正确后重试。")
            } else {
                fail("WebRTC 握手已完成，但未收到设备状态。请确认设备在线后重试。")
            }
        }

        /**
         * The first probe launches immediately, and the overall deadline starts only after it.
         */
        fun open() {
            launchNextProbe()
            scheduleFallbackProbeIfNeeded()
            worker.postDelayed(timeout, timeoutMs)
        }

        /*
         * Drives a robot connection as a state machine published through phase. start validates the
         * serial, tears down any earlier Session and starts a new one. A Session races WebSocket probes
         * against candidate hosts on port 8443. The first probe to answer HELLO claims the session by
         * sending SESSION with the serial, and SESSION_OK makes it the active signalling link. JSON
         * messages on that link then carry SDP and ICE for a PeerConnection that receives video and data
         * channels. The shown socket and WebRTC callbacks post onto the worker Handler before
         * touching Session fields.
         */

        /**
         * Starts at most one new probe per call and does nothing while a probe has claimed or won
         * the session. Socket messages and failures are posted to worker together with their
         * probe, so handling can tell which host they came from.
         */
        private fun launchNextProbe() {
            if (activeProbe != null || sessionClaimedProbe != null || nextCandidateIndex >= candidateHosts.size) return
            val host = candidateHosts[nextCandidateIndex++]
            val client = wifiBoundClient()
            val probe = Probe(host)
            probes += probe
            // Signalling uses plain ws on port 8443 of the candidate host.
            val request = Request.Builder().url("ws://$host:8443").build()
            probe.socket = client.newWebSocket(request, SessionProbeListener(this, probe, host))
        }

        private fun scheduleFallbackProbeIfNeeded() {
            // Removing first keeps at most one fallback timer pending.
            worker.removeCallbacks(fallbackProbe)
            if (activeProbe == null && sessionClaimedProbe == null &&
                nextCandidateIndex < candidateHosts.size
            ) worker.postDelayed(fallbackProbe, 1_800L)
        }

        /**
         * Repeated failures for the same probe do nothing once finished is set. Before any probe
         * is accepted, a failure moves on to the next host; after that, only the loss of the
         * active probe matters.
         */
        fun handleProbeFailure(probe: Probe, reason: String) {
            if (probe.finished) return
            probe.finished = true
            probe.socket?.cancel(); probe.socket = null
            // A claimed probe that dies before SESSION_OK frees the claim, so another host may
            // still answer HELLO.
            if (sessionClaimedProbe === probe && activeProbe == null) sessionClaimedProbe = null
            if (activeProbe != null) {
                if (activeProbe === probe) {
                    // Losing the signalling socket is tolerated once status flows over an open status channel.
                    if (hasStatus && statusChannel?.state() == DataChannel.State.OPEN) {
                        activeProbe = null
                    } else fail(reason)
                }
                return
            }
            // Keep the first failure unless a later one mentions the SN or a rejection.
            if (bestProbeFailure == null || reason.contains("SN") || reason.contains("拒绝")) {
                bestProbeFailure = reason
            }
            // With hosts left, the next one starts at once and the fallback timer is rearmed. With
            // none left, fail is called only when every probe has finished. Example with two
            // hosts: the first fails with a timeout, so the second is launched. The second then
            // fails with a reason containing "SN", and that reason replaces the first and is the
            // one passed to fail.
            if (nextCandidateIndex < candidateHosts.size) { launchNextProbe(); scheduleFallbackProbeIfNeeded() }
            else if (probes.all(Probe::finished)) fail(bestProbeFailure ?: reason)
        }

        /**
         * Handles the handshake in order. ERROR or REJECT ends the probe, and HELLO lets the first
         * responder claim the session. SESSION_OK promotes that probe to active, and only then are
         * JSON messages from it accepted.
         */
        fun receiveSignal(raw: String, probe: Probe) {
            val text = raw.trim()
            if (text.isEmpty()) return
            when {
                // A reply containing "not found" (any case) becomes the unknown-SN message, and
                // anything else becomes the generic rejection. Both go through handleProbeFailure,
                // so other hosts can still be tried.
                text.startsWith("ERROR") || text.startsWith("REJECT") -> handleProbeFailure(
                    probe,
                    if (text.contains("not found", true)) {
                        "设备未识别该 SN 码（$serial），请核对机身铭牌编号。"
                    } else {
                        "设备拒绝了连接会话，请核对 SN 码及连接权限。"
                    }
                )
                text == "HELLO" && !probe.sessionRequested -> {
                    // Another probe already claimed the session, so this late responder is closed
                    // without requesting one.
                    if (sessionClaimedProbe?.let { it !== probe } == true) {
                        probe.finished = true
                        probe.socket?.cancel(); probe.socket = null
                        return
                    }
                    sessionClaimedProbe = probe
                    worker.removeCallbacks(fallbackProbe)
                    // Claiming cancels every other unfinished probe and the fallback timer, so
                    // only one host is asked for a session.
                    probes.forEach { sourceProbe ->
                        if (sourceProbe !== probe && !sourceProbe.finished) {
                            sourceProbe.finished = true
                            sourceProbe.socket?.cancel(); sourceProbe.socket = null
                        }
                    }
                    probe.sessionRequested = true
                    send("SESSION $serial", probe)
                }
                text == "SESSION_OK" && probe.sessionRequested && !probe.sessionAccepted -> {
                    // The first SESSION_OK wins, and a later one from another probe just closes
                    // that probe. A repeat from the winner is filtered out by sessionAccepted.
                    if (activeProbe == null) acceptProbe(probe)
                    else if (activeProbe !== probe) {
                        probe.finished = true
                        probe.socket?.cancel(); probe.socket = null
                    }
                }
                text.startsWith("{") && activeProbe === probe && probe.sessionAccepted -> {
                    val message = JSONObject(text)
                    // hangup or reject from the device goes to fail before any step handling.
                    if (message.optString("type") == "hangup" || message.optString("type") == "reject") {
                        fail(if (message.optString("type") == "hangup") "设备已结束本次连接。" else "设备拒绝了本次连接。")
                        return
                    }
                    // An answer is used only when this side sent the offer. An offer is always
                    // handled, which lets the device take over negotiation.
                    when (message.optString("step")) {
                        "sdp" -> when (message.optString("type")) {
                            "offer" -> handleRemoteOffer(message.optString("data"))
                            "answer" -> if (awaitingAnswer) handleRemoteAnswer(message.optString("data"))
                        }
                        "ice" -> if (message.optString("type") == "candidate") {
                            val data = message.optJSONObject("data") ?: return
                            // The candidate string comes from "sdp", falling back to "candidate".
                            // If both are empty, the message is dropped.
                            val candidateSdp = data.optString("sdp").ifEmpty { data.optString("candidate") }
                            if (candidateSdp.isEmpty()) return
                            // sdpMid becomes "" when explicitly null and "0" when absent, and
                            // sdpMLineIndex becomes 0 when absent or null. For example,
                            // {"candidate":"…"} yields mid "0" and index 0.
                            val candidate = IceCandidate(
                                if (data.isNull("sdpMid")) "" else data.optString("sdpMid", "0"),
                                if (data.has("sdpMLineIndex") && !data.isNull("sdpMLineIndex")) {
                                    data.optInt("sdpMLineIndex", 0)
                                } else 0,
                                candidateSdp
                            )
                            // Candidates are buffered until the remote description exists, because
                            // addIceCandidate needs it. Any beyond 256 buffered are dropped.
                            if (remoteDescriptionSet) peer?.addIceCandidate(candidate)
                            else if (pendingRemoteIce.size < 256) pendingRemoteIce += candidate
                        }
                    }
                }
            }
        }

        /**
         * Marks the probe as the signalling link and stores its host as activeHost, which openPeer
         * uses for the STUN server address.
         */
        private fun acceptProbe(winner: Probe) {
            activeProbe = winner
            activeHost = winner.host
            winner.sessionAccepted = true
            // A winner other than the hotspot host is the robot's LAN address.
            if (winner.host != hotspotHost) discoveredLanIp = winner.host
            probes.forEach { candidate ->
                if (candidate !== winner && !candidate.finished) {
                    candidate.finished = true
                    candidate.socket?.cancel(); candidate.socket = null
                }
            }
            // Gives the device 800 ms to send its own offer before offerFallback makes this side
            // offer.
            worker.postDelayed(offerFallback, 800L)
        }

        /**
         * Builds a fresh PeerConnection on each call but reuses one factory per Session, created
         * lazily with EGL-backed video codecs. Audio playout and recording are switched off.
         */
        private fun openPeer(deviceOffered: Boolean): PeerConnection {
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(appContext).createInitializationOptions()
            )
            val connectionFactory = factory ?: PeerConnectionFactory.builder()
                .setVideoEncoderFactory(
                    DefaultVideoEncoderFactory(eglBase.eglBaseContext, true, true)
                )
                .setVideoDecoderFactory(
                    DefaultVideoDecoderFactory(eglBase.eglBaseContext)
                )
                .createPeerConnectionFactory().also { factory = it }
            // The only ICE server is STUN on the active host's port 3478. activeHost is set in
            // acceptProbe, so this must run after a probe is accepted.
            val rtcConfig = PeerConnection.RTCConfiguration(
                listOf(
                    PeerConnection.IceServer.builder("stun:$activeHost:3478").createIceServer()
                )
            ).apply {
                sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
                bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
                rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE
                continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
                keyType = PeerConnection.KeyType.ECDSA
            }
            val connection = connectionFactory.createPeerConnection(rtcConfig, observer)
                ?: error("PeerConnection")
            peer = connection
            connection.setAudioPlayout(false)
            connection.setAudioRecording(false)
            // When offering, a receive-only video transceiver makes the offer request video
            // without sending any. When answering, the device's offer supplies the media lines.
            if (!deviceOffered) connection.addTransceiver(
                MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO,
                RtpTransceiver.RtpTransceiverInit(
                    RtpTransceiver.RtpTransceiverDirection.RECV_ONLY
                )
            )
            // The label lists and their order differ between the two roles, and only the answering
            // role makes channels unordered. Each created channel goes through attach, like those
            // announced by onDataChannel.
            val labels = if (deviceOffered) {
                listOf("MMWebRTCData", "remote_control", "device_control")
            } else {
                listOf("remote_control", "MMWebRTCData", "device_control", "channel")
            }
            labels.forEach { label ->
                val init = DataChannel.Init().apply { if (deviceOffered) ordered = false }
                attach(connection.createDataChannel(label, init))
            }
            return connection
        }

        /**
         * Returns the Session to a no-peer state so negotiation can start over. Channels are
         * disposed first, then the peer, and then the negotiation flags are cleared. The factory
         * is kept for reuse.
         */
        private fun resetPeer() {
            channels.forEach { channel -> channel.unregisterObserver(); channel.dispose() }
            channels.clear(); openedLabels.clear()
            statusChannel = null; deviceControlChannel = null; remoteControlChannel = null; mediaDataChannel = null
            isRemoteControlOpen = false; isDeviceControlOpen = false
            if (remoteVideoTrackRef != null) { remoteVideoTrackRef = null; videoTrackState.value = null }
            peer?.dispose(); peer = null
            remoteDescriptionSet = false; localDescriptionSent = false; awaitingAnswer = false
            pendingLocalIce.clear()
        }

        /**
         * Moves Connecting to Syncing once local SDP is sent. It is skipped when silentPrevious is
         * set or the phase has already moved on, so it never overrides another phase.
         */
        private fun markSyncing() {
            if (silentPrevious == null && state.value is PairingPhase.Connecting) {
                state.value = PairingPhase.Syncing(serial)
            }
        }

        /**
         * Offering path: open a peer, create an offer and set it locally. Then send it, set
         * awaitingAnswer and flush held-back local candidates. Each callback checks peer identity,
         * so results from a peer replaced by resetPeer are ignored.
         */
        private fun initiateOffer() {
            val connection = openPeer(false)
            connection.createOffer(SdpResult(
                this,
                onCreate = { offer ->
                    if (peer !== connection) return@SdpResult
                    connection.setLocalDescription(SdpResult(this, onSet = {
                        if (peer !== connection) return@SdpResult
                        sendActive(signal("sdp", "offer", offer.description))
                        localDescriptionSent = true; awaitingAnswer = true
                        pendingLocalIce.forEach(::sendCandidate); pendingLocalIce.clear()
                        markSyncing()
                    }), offer)
                }
            ), MediaConstraints().apply {
                mandatory += MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true")
            })
        }

        /**
         * Answering path: set the device's offer, flush buffered remote ICE, then create and set
         * an answer. Finally send the answer and flush held-back local candidates, with the same
         * stale-peer checks as initiateOffer.
         */
        private fun handleRemoteOffer(offer: String) {
            if (offer.isBlank()) return
            worker.removeCallbacks(offerFallback)
            // A peer without a remote description can only be this side's unanswered offer, so it
            // is dropped and the device's offer wins.
            if (peer != null && !remoteDescriptionSet) resetPeer()
            val connection = peer ?: openPeer(true)
            // Clearing the flags first keeps ICE buffered in both directions until each
            // description is set.
            remoteDescriptionSet = false
            localDescriptionSent = false
            awaitingAnswer = false
            connection.setRemoteDescription(
                SdpResult(this, onSet = {
                    // Each step of the chain runs only while the connection it started on is still the
                    // current peer.
                    if (peer !== connection) return@SdpResult
                    remoteDescriptionSet = true; pendingRemoteIce.forEach(connection::addIceCandidate)
                    pendingRemoteIce.clear()
                    connection.createAnswer(SdpResult(this, onCreate = { answer ->
                        if (peer !== connection) return@SdpResult
                        connection.setLocalDescription(SdpResult(this, onSet = {
                            if (peer !== connection) return@SdpResult
                            sendActive(signal("sdp", "answer", answer.description))
                            localDescriptionSent = true
                            // The answer is sent before any queued local candidate so the robot
                            // receives the description first; clearing afterwards keeps a candidate
                            // from going out twice.
                            pendingLocalIce.forEach(::sendCandidate); pendingLocalIce.clear()
                            markSyncing()
                        }), answer)
                    }), MediaConstraints())
                }),
                SessionDescription(SessionDescription.Type.OFFER, offer)
            )
        }

        /*
         * Drives one WebRTC link to a robot. A Session wraps a PeerConnection and completes the SDP
         * offer/answer exchange, holding ICE candidates on both sides until the descriptions they depend
         * on exist. When labelled data channels open, handleChannelOpen caches them and sends a one-time
         * opening request per label. Commands then go out through sendFramedJson's length-prefixed frames.
         * Device-control requests register a waiter keyed by ack categories, and resolvePendingWaiters
         * completes the oldest matching one.
         */

        /**
         * Path for an answer to an offer made on this side: no local description is created here,
         * only the remote one is applied and queued remote ICE flushed.
         */
        private fun handleRemoteAnswer(answerSdp: String) {
            val pc = peer ?: return
            if (answerSdp.isBlank()) return
            awaitingAnswer = false
            pc.setRemoteDescription(SdpResult(this@Session, {
                if (peer !== pc) return@SdpResult
                remoteDescriptionSet = true
                pendingRemoteIce.forEach { pc.addIceCandidate(it) }; pendingRemoteIce.clear()
                markSyncing()
            }), SessionDescription(SessionDescription.Type.ANSWER, answerSdp))
        }


        /**
         * Sent through signal as {"step":"ice","type":"candidate","data":{sdpMid, sdpMLineIndex,
         * sdp}}.
         */
        fun sendCandidate(candidate: IceCandidate) {
            sendActive(signal("ice", "candidate", JSONObject()
                .put("sdpMid", candidate.sdpMid).put("sdpMLineIndex", candidate.sdpMLineIndex).put("sdp", candidate.sdp)))
        }


        /** Robot data-channel framing: [4-byte BE JSON length][JSON body][optional binary]. */
        private fun sendFramedJson(channel: DataChannel, objectBody: JSONObject, binaryData: ByteArray? = null): Boolean {
            // Returns false without sending when the channel is not OPEN or the backpressure limit
            // is exceeded; otherwise returns channel.send's result.
            if (channel.state() != DataChannel.State.OPEN) return false
            // Backpressure: drop the frame while more than 256 KiB is still buffered.
            if (channel.bufferedAmount() > 256 * 1024) return false
            val body = objectBody.toString().toByteArray(Charsets.UTF_8)
            val extra = binaryData?.size ?: 0
            // Example: a 2-byte JSON body with 3 trailing bytes allocates 9 bytes, namely the
            // length 00 00 00 02, the body, then the binary part.
            val buffer = ByteBuffer.allocate(4 + body.size + extra).order(ByteOrder.BIG_ENDIAN)
                .putInt(body.size)
                .put(body)
            // An empty array adds 0 to the allocation, so skipping it keeps the buffer exactly
            // full.
            if (binaryData != null && binaryData.isNotEmpty()) buffer.put(binaryData)
            // flip sets the limit to the bytes written and rewinds, so send transmits the frame
            // from its start.
            buffer.flip()
            return channel.send(DataChannel.Buffer(buffer, true))
        }

        /**
         * A channel without a label is ignored. The "channel" label is not cached here, but it
         * still gets its opening list request.
         */
        fun handleChannelOpen(channel: DataChannel) {
            val label = channel.label() ?: return
            when (label) {
                "device_control" -> { deviceControlChannel = channel; isDeviceControlOpen = true }
                "remote_control" -> { remoteControlChannel = channel; isRemoteControlOpen = true }
                "MMWebRTCData" -> mediaDataChannel = channel
                else -> {}
            }
            // add returns false for a label already seen, so each opening message is sent once per
            // session.
            if (openedLabels.add(label)) {
                when (label) {
                    "device_control" -> sendFramedJson(channel, JSONObject()
                        .put("topic", "wifi_control")
                        .put("payload", JSONObject().put("version", TOPIC_VERSION).put("type", "status")))
                    "channel" -> sendFramedJson(channel, JSONObject()
                        .put("topic", "camera_control")
                        .put("payload", JSONObject()
                            .put("version", 2)
                            .put("type", "list")
                            .put("request_id", "list-all-1")
                            .put("params", JSONObject())))
                    // Announce readiness with a text "READY" frame once remote_control opens.
                    "remote_control" -> {
                        // A plain text frame (binary flag false) and not a length-prefixed one,
                        // unlike every other message here.
                        channel.send(DataChannel.Buffer(ByteBuffer.wrap("READY".toByteArray(Charsets.UTF_8)), false))
                        markSyncing()
                    }
                }
            }
            // Re-request the video stream once a video-capable channel opens.
            if (desiredVideoEnabled && (label == "MMWebRTCData" || label == "channel")) {
                // Replays the last requested video state, since setVideoStreamEnabled may have run
                // before any video channel was open.
                setVideoStreamEnabled(true)
            }
        }

        /**
         * Prefers the cached reference when it is open and has the right label, else the first
         * open match in channels, else null.
         */
        fun activeChannel(label: String, cached: DataChannel?): DataChannel? =
            cached?.takeIf { it.label() == label && it.state() == DataChannel.State.OPEN }
                ?: channels.firstOrNull { it.label() == label && it.state() == DataChannel.State.OPEN }

        /**
         * Stores the lookup result back, which clears the cache to null when no open
         * device_control channel exists.
         */
        private fun activeDeviceControlChannel(): DataChannel? {
            val ch = activeChannel("device_control", deviceControlChannel)
            deviceControlChannel = ch
            return ch
        }

        /** remote_control manual-control payload: protobuf bytes as trailing binary. */
        fun sendManualControl(protobuf: ByteArray): Boolean {
            if (protobuf.isEmpty()) return false
            val ch = activeChannel("remote_control", remoteControlChannel) ?: return false
            remoteControlChannel = ch
            // data_size equals the trailing byte count; a 12-byte protobuf gives data_size 12 and
            // a frame of 4 + JSON length + 12 bytes.
            return sendFramedJson(
                ch,
                JSONObject()
                    .put("topic", "remote_control")
                    .put("payload", JSONObject()
                        .put("version", TOPIC_VERSION)
                        .put("type", "app_control")
                        .put("data_size", protobuf.size)),
                protobuf
            )
        }

        fun sendAutoCharging(command: RobotAutoChargingCommand): Boolean {
            val channel = activeDeviceControlChannel() ?: return false
            return sendFramedJson(channel, JSONObject()
                .put("topic", "auto_charging")
                .put("payload", JSONObject().put("version", 1).put("type", command.wireValue)))
        }

        fun setVideoStreamEnabled(enabled: Boolean) {
            // Stored before any send so handleChannelOpen can re-apply it when a video channel
            // opens later.
            desiredVideoEnabled = enabled
            val dataChannel = activeChannel("MMWebRTCData", mediaDataChannel)
            if (dataChannel != null) {
                mediaDataChannel = dataChannel
                sendFramedJson(dataChannel, JSONObject()
                    .put("topic", "video_stream")
                    .put("payload", JSONObject().put("version", 1).put("type", if (enabled) "start" else "stop")))
                // Only one channel gets the request: MMWebRTCData with version 1 start/stop, or,
                // when it is not open, "channel" with version 2 open/close for the primary camera.
                return
            }
            val channel = activeChannel("channel", statusChannel) ?: return
            sendFramedJson(channel, JSONObject()
                .put("topic", "video_stream")
                .put("payload", JSONObject()
                    .put("version", 2)
                    .put("type", if (enabled) "open" else "close")
                    .put("request_id", if (enabled) "open-pri-1" else "close-pri-1")
                    .put("camera_id", "primary")
                    .put("params", JSONObject())))
        }

        /**
         * getStats is asynchronous, so onResult runs later, and never when there is no peer.
         * Values come from the first inbound-rtp entry whose kind (or mediaType) is video. Missing
         * fields stay 0, and framesPerSecond 29.6 rounds to 30.
         */
        fun queryInboundVideoStats(onResult: (RobotVideoStreamMetrics) -> Unit) {
            val activePeer = peer ?: return
            activePeer.getStats { report ->
                var width = 0
                var height = 0
                var fps = 0
                var framesDecoded = 0
                report.statsMap.values.firstOrNull { stat ->
                    stat.type == "inbound-rtp" &&
                        (stat.members["kind"] as? String ?: stat.members["mediaType"] as? String) == "video"
                }?.let { stat ->
                    width = (stat.members["frameWidth"] as? Number)?.toInt() ?: width
                    height = (stat.members["frameHeight"] as? Number)?.toInt() ?: height
                    fps = (stat.members["framesPerSecond"] as? Number)?.toDouble()?.roundToInt() ?: fps
                    framesDecoded = (stat.members["framesDecoded"] as? Number)?.toInt() ?: framesDecoded
                }
                onResult(RobotVideoStreamMetrics(width, height, fps, framesDecoded))
            }
        }

        fun sendDeviceControlRequest(
            envelope: JSONObject,
            matchingCategories: Set<DeviceControlAckCategory>,
            deferred: CompletableDeferred<DeviceControlAck?>
        ): Boolean {
            val channel = activeDeviceControlChannel() ?: return false
            // The waiter is registered before the frame is sent so an ack that arrives quickly
            // still finds it. Returns false only when no open device_control channel exists.
            pendingAckWaiters += matchingCategories to deferred
            sendFramedJson(channel, envelope)
            return true
        }

        fun removePendingWaiter(deferred: CompletableDeferred<DeviceControlAck?>) {
            // Matches by identity and removes every entry for that deferred, for a caller that
            // stops waiting.
            pendingAckWaiters.removeAll { it.second === deferred }
        }

        fun resolvePendingWaiters(ack: DeviceControlAck) {
            // Completes at most one waiter per ack; an ack that no waiter's category set contains
            // changes nothing.
            val index = pendingAckWaiters.indexOfFirst { ack.category in it.first }
            if (index >= 0) pendingAckWaiters.removeAt(index).second.complete(ack)
        }

        fun applyConfirmedTimezone(timezone: String, countryCode: String?) {
            var changed = false
            if (robotTimezone != timezone) {
                robotTimezone = timezone
                changed = true
            }
            // A null or blank country code keeps the stored one. publishConnected runs only when
            // something changed and status is already known; the same timezone with a null country
            // publishes nothing.
            if (!countryCode.isNullOrBlank() && robotCountryCode != countryCode) {
                robotCountryCode = countryCode
                changed = true
            }
            if (changed && hasStatus) publishConnected(true)
        }

        fun queryLanHttpIfNeeded() {
            if (didQueryLanHttp) return
            // Set before the refresh calls so a call made during them returns at once; the LAN
            // query runs once per session.
            didQueryLanHttp = true
            refreshWifiHttpStatus(null)
            refreshHttpState(true)
        }

        /*
         * Tracks one pairing attempt with a robot and publishes its progress to the pairing's state flows.
         * A Session gathers robot status from WebSocket probes, WebRTC data channels and HTTP polling of
         * /api/state and /api/wifi-status on port 8080, and merges it into its own fields.
         * publishConnected turns those fields into a PairingPhase.Connected, which also updates the Wi-Fi
         * state and the remembered target serial and IP. fail calls dispose to stop the worker timers,
         * HTTP calls, sockets, ack waiters and peer. It then moves to Reconnecting, a silent reconnect,
         * Idle or Failed. The outer fields outlive any single session and carry state from one session to
         * the next.
         */

        /**
         * If the socket is missing or send returns false, the probe is handed to
         * handleProbeFailure. Finished probes are skipped silently.
         */
        fun send(message: String, probe: Probe) {
            if (probe.finished) return
            if (probe.socket?.send(message) != true) handleProbeFailure(probe, "设备信令连接已中断。")
        }

        private fun sendActive(message: String) {
            activeProbe?.let { send(message, it) }
        }

        /**
         * No throttle applies here. The call is stored in lanHttpCall so dispose can cancel it,
         * and the callback receives the deferred to complete.
         */
        fun refreshWifiHttpStatus(deferred: CompletableDeferred<RobotWifiStatusSnapshot?>?) {
            val request = Request.Builder()
                .url("http://$activeHost:8080/api/wifi-status")
                .header("Cache-Control", "no-cache, no-store")
                .build()
            val newHttpCall = wifiBoundClient().newCall(request)
            lanHttpCall = newHttpCall
            newHttpCall.enqueue(RefreshWifiHttpStatusCallback(deferred, this, this@RobotPairing))
        }

        // 通过 Wi-Fi 绑定的客户端请求 /api/state。
        // 仅在已收到状态且没有进行中的请求时发起；force=false 时 2 秒内最多一次。
        fun refreshHttpState(force: Boolean = false) {
            if (!hasStatus || stateHttpCall != null) return
            // Example: last request at 10_000 ms, now 11_500 → skipped; now 12_000 → sent. force
            // skips only this check, not the in-flight guard.
            val now = SystemClock.elapsedRealtime()
            if (!force && now - lastStateHttpElapsedMs < 2_000L) return
            // The timestamp is recorded before the request, so a request that fails still counts
            // toward the throttle.
            lastStateHttpElapsedMs = now
            val request = Request.Builder()
                .url("http://$activeHost:8080/api/state")
                .header("Cache-Control", "no-cache, no-store")
                .build()
            val newCall = wifiBoundClient().newCall(request)
            // Assigned before enqueue so the in-flight guard at the top applies immediately.
            stateHttpCall = newCall
            newCall.enqueue(RefreshHttpStateCallback(this))
        }

        // 合并 /api/state 快照：只写入存在且有变化的字段；有变化且已收到状态时重新发布 Connected。
        fun applyHttpStateSnapshot(snapshot: HttpRobotStateSnapshot) {
            var hasChanged = false
            // Example: battery 80 stored, snapshot battery null → stays 80; snapshot 75 → becomes
            // 75 and marks a change.
            if (snapshot.battery != null && snapshot.battery != battery) {
                battery = snapshot.battery
                hasChanged = true
            }
            if (snapshot.batteryTemp != null && snapshot.batteryTemp != batteryTemp) {
                batteryTemp = snapshot.batteryTemp
                hasChanged = true
            }
            // 电机/驱动温度按字段是否出现来写入，缺失时保留上一次的值。
            if (snapshot.motorTempPresent && snapshot.motorMaxTemp != motorMaxTemp) {
                motorMaxTemp = snapshot.motorMaxTemp
                hasChanged = true
            }
            if (snapshot.driverTempPresent && snapshot.driverMaxTemp != driverMaxTemp) {
                driverMaxTemp = snapshot.driverMaxTemp
                hasChanged = true
            }
            if (snapshot.chargerConnected != null && snapshot.chargerConnected != chargerConnected) {
                chargerConnected = snapshot.chargerConnected
                hasChanged = true
            }
            if (snapshot.hardEstop != null && snapshot.hardEstop != hardEstop) {
                hardEstop = snapshot.hardEstop
                hasChanged = true
            }
            if (snapshot.controlLocked != null && snapshot.controlLocked != controlLocked) {
                controlLocked = snapshot.controlLocked
                hasChanged = true
            }
            if (snapshot.skillId != null && snapshot.skillId != skillId) {
                skillId = snapshot.skillId
                hasChanged = true
            }
            if (snapshot.compositeGait != null && snapshot.compositeGait != compositeGait) {
                compositeGait = snapshot.compositeGait
                hasChanged = true
            }
            if (snapshot.posturePitch != null && snapshot.posturePitch != posturePitch) {
                posturePitch = snapshot.posturePitch
                hasChanged = true
            }
            if (snapshot.timezoneId != null && snapshot.timezoneId != robotTimezone) {
                robotTimezone = snapshot.timezoneId
                hasChanged = true
            }
            if (snapshot.timezoneText != null && snapshot.timezoneText != robotTimezoneText) {
                robotTimezoneText = snapshot.timezoneText
                hasChanged = true
            }
            if (snapshot.countryCode != null && snapshot.countryCode != robotCountryCode) {
                robotCountryCode = snapshot.countryCode
                hasChanged = true
            }
            if (snapshot.hotspotSuffix != null && snapshot.hotspotSuffix != hotspotSuffix) {
                hotspotSuffix = snapshot.hotspotSuffix
                hasChanged = true
            }
            // 只统计未清除的故障；code 缺失时退用非空的 displayLabel。
            val records = snapshot.faultRecords
            if (records != null) {
                val newActiveFaults = records.filter { !it.isCleared }
                // Example: records E1 (active), a record with null code and label "Overheat"
                // (active), and one cleared record → ["E1", "Overheat"] with a count of 2. A
                // record with no code and an empty label counts but adds no code.
                val withCode = newActiveFaults.mapNotNull { it.code ?: it.displayLabel.takeIf { l -> l.isNotEmpty() } }
                // List equality is used here, so the same codes in a different order also count as
                // a change.
                if (withCode != activeFaultCodes || newActiveFaults.size != faultCount) {
                    activeFaultCodes = withCode
                    faultCount = newActiveFaults.size
                    hasChanged = true
                }
            }
            // 温度依次取电池温度、电机最高温度、驱动最高温度。
            val motorTempCandidate = batteryTemp ?: motorMaxTemp ?: driverMaxTemp
            // Example: batteryTemp null and motorMaxTemp 41.6 → temperature 42.
            val newTemperature = motorTempCandidate?.roundToInt()
            if (newTemperature != temperature) {
                temperature = newTemperature
                hasChanged = true
            }
            // HTTP 快照里的急停和故障记录也交给诊断缓存。
            if (snapshot.hardEstop != null || records != null) {
                // faultRecordsPresent lets the store tell an absent list apart from an empty one.
                diagnosticsStore.ingest(
                    DiagnosticSample(
                        serial = serial,
                        hardEstop = snapshot.hardEstop,
                        faultRecords = records,
                        faultRecordsPresent = records != null,
                    ),
                )
            }
            // Changes that arrive before the first status are stored but not published. force=true
            // bypasses the 1-second dedup.
            if (hasChanged && hasStatus) {
                lastStatusElapsedMs = SystemClock.elapsedRealtime()
                publishConnected(force = true)
            }
        }

        /**
         * force defaults to true, so only callers that pass false get the dedup. lastTelemetryAtMs
         * uses the wall clock.
         */
        fun publishConnected(force: Boolean = true) {
            val now = System.currentTimeMillis()
            val newInfo = PairingPhase.Connected(
                serial = serial,
                model = model,
                battery = battery,
                batteryTemp = batteryTemp,
                motorMaxTemp = motorMaxTemp,
                driverMaxTemp = driverMaxTemp,
                status = statusText,
                temperature = temperature,
                faultCount = faultCount,
                activeFaultCodes = activeFaultCodes,
                hardEstop = hardEstop,
                controlLocked = controlLocked,
                chargerConnected = chargerConnected,
                chargingState = chargingState,
                chargingErrorCode = chargingErrorCode,
                lastTelemetryAtMs = now,
                connectedHost = activeHost,
                lanIp = discoveredLanIp,
                wifiSsid = wifiSsid,
                wifiConnected = wifiConnected,
                robotTimezone = robotTimezone,
                robotTimezoneText = robotTimezoneText,
                robotCountryCode = robotCountryCode,
                hotspotSuffix = hotspotSuffix,
                skillId = skillId,
                compositeGait = compositeGait,
                rawGait = rawGait,
                posturePitch = posturePitch,
                postureHeight = postureHeight,
            )
            // 非强制发布时，语义未变且距上次发布不足 1 秒则跳过，减少 StateFlow 频繁发射。
            val previous = lastPublishedInfo
            // Example: force false, same semantics, 600 ms since the last publish → return. Wi-Fi
            // state, desiredSerial and state are all left untouched.
            if (
                !force &&
                previous != null &&
                newInfo.matchesSemantics(previous) &&
                now - lastPublishedWallMs < 1_000L
            ) {
                return
            }
            lastPublishedInfo = newInfo
            lastPublishedWallMs = now
            // fail reads these outer fields to aim a silent reconnect. A null discoveredLanIp
            // keeps the earlier desiredLanIp.
            desiredSerial = serial
            discoveredLanIp?.let { desiredLanIp = it }
            wifiMutableState.update { current ->
                if (wifiConnected == false) {
                    // 机器人 Wi-Fi 断开：清空前三个字段（含已连接的 SSID 和 IP），其余保持不变。
                    current.copy(connectedSsid = null, null, connectedIp = null)
                } else {
                    // Null session values keep what the Wi-Fi state already holds.
                    current.copy(
                        connectedSsid = wifiSsid ?: current.connectedSsid,
                        connectedIp = discoveredLanIp ?: current.connectedIp,
                    )
                }
            }
            // lastConnected is written before the emission, and fail compares it by serial to
            // decide whether to reconnect.
            lastConnected = newInfo
            state.value = newInfo
        }

        /**
         * The channel is kept in channels, which belongs to this session.
         */
        fun attach(channel: DataChannel) {
            channels += channel
            channel.registerObserver(SessionChannelObserver(this, channel, this@RobotPairing))
            // 通道在挂上观察者前可能已经打开，补一次打开处理。
            if (channel.state() == DataChannel.State.OPEN) handleChannelOpen(channel)
        }

        /**
         * Clears the outer current session, the video track, the metrics and both frame counters
         * before dispose, so observers stop seeing video from this session first.
         */
        fun fail(reason: String) {
            val currentPhase = state.value
            // 失败 stage 取决于当前阶段：Syncing 失败归为 WaitingForStatus，
            // 已连接/重连中归为 Disconnected，其余归为 Connecting。
            val stage = when {
                currentPhase is PairingPhase.Syncing -> FailureStage.WaitingForStatus
                currentPhase is PairingPhase.Connected || currentPhase is PairingPhase.Reconnecting ->
                    FailureStage.Disconnected
                else -> FailureStage.Connecting
            }
            current = null
            videoTrackState.value = null
            videoMetricsState.value = RobotVideoStreamMetrics()
            lastKnownFramesDecoded = 0
            videoStreamBaselineDecoded = 0
            dispose()
            // Only a Connected record for this same serial qualifies; a record from another robot
            // yields null.
            val previous = lastConnected?.takeIf { it.serial == serial }
            // 同一设备连接后断开：APP 在后台则转 Reconnecting；
            // 在前台且不是静默重连会话则立即发起静默重连。
            if (previous != null && stage == FailureStage.Disconnected) {
                if (isInBackground) {
                    state.value = PairingPhase.Reconnecting(previous)
                    return
                }
                // A silent reconnect session never starts another one. In the foreground its
                // Disconnected failure falls through to Idle. The target IP prefers desiredLanIp,
                // otherwise the last published lanIp.
                if (silentPrevious == null) {
                    beginSilentReconnect(serial, desiredLanIp ?: previous.lanIp, previous)
                    return
                }
            }
            // 静默重连会话失败回到 Idle；其余失败转 Failed 让用户感知。
            if (silentPrevious != null) {
                desiredSerial = null
                lastConnected = null
                state.value = PairingPhase.Idle
            } else {
                desiredSerial = null
                lastConnected = null
                state.value = PairingPhase.Failed(serial, reason, stage)
            }
        }

        /**
         * Pending timers are removed first so none of them runs against a torn-down session.
         */
        fun dispose() {
            worker.removeCallbacks(timeout)
            worker.removeCallbacks(fallbackProbe)
            worker.removeCallbacks(offerFallback)
            worker.removeCallbacks(disconnectGrace)
            sessionClaimedProbe = null
            lanHttpCall?.cancel()
            lanHttpCall = null
            stateHttpCall?.cancel()
            stateHttpCall = null
            // Close code 1000 is the normal WebSocket closure. If close returns false, the socket
            // is cancelled instead.
            activeProbe?.takeUnless { it.finished }?.let { probe ->
                if (peer != null) probe.socket?.send(signal("sys", "hangup", ""))
                if (probe.socket?.close(1000, null) != true) probe.socket?.cancel()
            }
            // Every probe is marked finished, so later send calls become no-ops.
            probes.forEach { probe ->
                probe.finished = true
                probe.socket?.cancel()
                probe.socket = null
            }
            probes.clear()
            activeProbe = null
            pendingAckWaiters.forEach { (_, deferred) -> deferred.complete(null) }
            pendingAckWaiters.clear()
            // The peer is released before its factory is disposed.
            resetPeer()
            factory?.dispose()
            factory = null
        }

        /**
         * Handshake flags for one candidate host. finished makes send ignore the probe.
         * One signalling attempt per host. finished marks it closed, and sessionRequested and
         * sessionAccepted record how far the handshake got.
         */
        inner class Probe(val host: String) {
            var socket: WebSocket? = null
            var opened = false
            var sessionRequested = false
            var sessionAccepted = false
            var finished = false
        }
    }

    private companion object {
        /**
         * One client shared by all instances: it uses no proxy, does not follow redirects, and
         * never retries. With a 5-second connect timeout and a 3-second read timeout, an
         * unreachable host fails quickly.
         * One client is shared by all sessions; wifiBoundClient derives per-network copies from it
         * with the same timeouts.
         */
        val http: OkHttpClient = OkHttpClient.Builder()
            .proxy(Proxy.NO_PROXY)
            .followRedirects(false)
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(3, TimeUnit.SECONDS)
            .writeTimeout(2, TimeUnit.SECONDS)
            .callTimeout(8, TimeUnit.SECONDS)
            .pingInterval(15, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .build()
        const val TOPIC_VERSION = "0.1"

        /**
         * Builds a JSON object with the keys step, type and data and returns it as a string; data
         * can be any value that JSONObject.put accepts.
         * dispose uses signal("sys", "hangup", "") to build the hangup message, a JSON object with
         * step sys, type hangup and empty data.
         * Builds the envelope that receiveSignal parses on the way in. For example, signal("sdp",
         * "offer", sdp) gives {"step":"sdp","type":"offer","data":"…"}.
         */
        // 信令消息：{"step": ..., "type": ..., "data": ...}
        fun signal(step: String, type: String, data: Any): String =
            JSONObject().put("step", step).put("type", type).put("data", data).toString()
    }

}
