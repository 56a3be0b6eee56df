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
import android.os.Handler
import android.os.HandlerThread
import java.net.Proxy
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import org.json.JSONObject
import org.webrtc.EglBase
import org.webrtc.VideoTrack

class RobotPairing(context: Context) {
    private val appContext = context.applicationContext
    private val diagnosticsStore = RobotDiagnosticsStore(appContext)
    /**
     * Started as soon as the object is built; every posted session and diagnostics task runs in
     * order on this looper.
     */
    private val thread = HandlerThread("RobotPairing").apply { start() }
    private val worker = Handler(thread.looper)
    private val state = MutableStateFlow<PairingPhase>(PairingPhase.Idle)
    private var desiredSerial: String? = null
    private var desiredLanIp: String? = null
    // Most recent Connected state.
    private var lastConnected: PairingPhase.Connected? = null
    val phase: StateFlow<PairingPhase> = state.asStateFlow()
    val diagnosticHistory: StateFlow<Map<String, List<DiagnosticEvent>>> = diagnosticsStore.diagnosticHistory
    private val wifiMutableState = MutableStateFlow(RobotWifiState())
    val wifiState: StateFlow<RobotWifiState> = wifiMutableState.asStateFlow()
    /**
     * Volatile because caller threads read it directly when computing send results, while posted
     * tasks read it again on the worker.
     */
    @Volatile private var current: Session? = null

    // Video stream lifecycle: toggling this flow is forwarded to the current
    // session via `setVideoStreamEnabled`.
    val eglBase: EglBase = EglBase.create()
    private val videoTrackState = MutableStateFlow<VideoTrack?>(null)
    val remoteVideoTrack: StateFlow<VideoTrack?> = videoTrackState.asStateFlow()
    private val videoEnabledState = MutableStateFlow(false)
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
     */
    @Volatile private var lastKnownFramesDecoded: Int = 0
    private var isInBackground = false
    private var didEnterBackground = false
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
        val sent = session != null && state.value is PairingPhase.Connected && session.isRemoteControlOpen()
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
        val sent = session != null && state.value is PairingPhase.Connected && session.isDeviceControlOpen()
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

    private companion object {
        /**
         * One client shared by all instances: it uses no proxy, does not follow redirects, and
         * never retries. With a 5-second connect timeout and a 3-second read timeout, an
         * unreachable host fails quickly.
         */
        val http: OkHttpClient = OkHttpClient.Builder()
            .proxy(Proxy.NO_PROXY)
            .followRedirects(false)
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(3, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .build()

        /**
         * Builds a JSON object with the keys step, type and data and returns it as a string; data
         * can be any value that JSONObject.put accepts.
         */
        fun signal(step: String, type: String, data: Any): String =
            JSONObject().put("step", step).put("type", type).put("data", data).toString()
    }

}
