/*
 * Pairs with a robot identified by a serial over WebRTC, running all session work serially on one
 * dedicated HandlerThread. RobotPairing publishes phase, Wi-Fi, video and metrics flows, and swaps
 * Session objects: beginAttempt makes a new session current and posts its open, while stop
 * detaches it, disposes it and resets what was published. Session work goes through dispatch,
 * which drops any block whose session has been replaced, and SdpResult sends WebRTC callbacks back
 * along that same path. close must be the last call, because it releases the EGL context and ends
 * the thread.
 */
package com.evnevik.blackpanther

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.HandlerThread
import java.net.Inet4Address
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.Call
import okhttp3.OkHttpClient
import org.json.JSONException
import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.VideoTrack

class RobotPairing(context: Context) {
    private val appContext = context.applicationContext
    /**
     * The thread starts at construction, and worker posts to its looper, so everything posted here
     * runs one item at a time and in order.
     */
    private val thread = HandlerThread("BlackPantherRobotPairing").apply { start() }
    private val worker = Handler(thread.looper)
    private val state = MutableStateFlow<PairingPhase>(PairingPhase.Idle)
    private val wifiMutableState = MutableStateFlow(RobotWifiState())
    private val eglBase = EglBase.create()
    val videoTrackState = MutableStateFlow<VideoTrack?>(null)
    val videoEnabledState = MutableStateFlow(false)
    private val videoMetricsState = MutableStateFlow(RobotVideoStreamMetrics())

    @Volatile private var current: Session? = null
    private var desiredSerial: String? = null
    private var desiredLanIp: String? = null
    private var lastConnected: PairingPhase.Connected? = null
    private var foregroundVerify: Runnable? = null
    @Volatile private var lastKnownFramesDecoded = 0
    @Volatile private var videoStreamBaselineDecoded = 0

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
    private inner class Session(
        val serial: String,
        savedLanIp: String?,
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

        private val channels = mutableListOf<DataChannel>()
        private val openedLabels = mutableSetOf<String>()
        /**
         * Each waiter pairs the ack categories it accepts with the deferred that completes on a
         * matching ack.
         */
        private val pendingAckWaiters =
            mutableListOf<Pair<Set<DeviceControlAckCategory>, CompletableDeferred<DeviceControlAck>>>()
        private val pendingRemoteIce = mutableListOf<IceCandidate>()
        val pendingLocalIce = mutableListOf<IceCandidate>()
        private var remoteDescriptionSet = false
        private var awaitingAnswer = false
        var localDescriptionSent = false
        private var factory: PeerConnectionFactory? = null
        private var peer: PeerConnection? = null
        var statusChannel: DataChannel? = null
        private var mediaDataChannel: DataChannel? = null
        private var deviceControlChannel: DataChannel? = null
        private var remoteControlChannel: DataChannel? = null
        @Volatile var isDeviceControlOpen = false
        @Volatile var isRemoteControlOpen = false
        var remoteVideoTrackRef: VideoTrack? = null
        var anySocketOpened = false
        private var activeProbe: Probe? = null
        private val probes = mutableListOf<Probe>()
        private var sessionClaimedProbe: Probe? = null
        private var nextCandidateIndex = 0
        private var hotspotSuffix: String? = null
        private var didQueryLanHttp = false
        private var bestProbeFailure: String? = null
        private var desiredVideoEnabled = false
        private var lastPublishedInfo: PairingPhase.Connected? = null
        private var lastPublishedWallMs = 0L
        private var lastStateHttpElapsedMs = 0L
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
        /**
         * This fails the session only if it is still current when the grace delay ends.
         */
        val disconnectGrace = Runnable {
            if (current === this) fail("设备 WebRTC 连接已断开。")
        }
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
        private var robotTimezone: String? = null
        private var robotTimezoneText: String? = null
        var faultCount = 0
        var chargerConnected: Boolean? = null
        var chargingState: String? = null
        var chargingErrorCode: String? = null
        var lastStatusElapsedMs = 0L
        var activeFaultCodes: List<String> = emptyList()
        var hasStatus = false
        private val observer = SessionObserver(this, this@RobotPairing)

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
            val manager = appContext.getSystemService(ConnectivityManager::class.java)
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
    }

    private companion object {
        /**
         * One client is shared by all sessions; wifiBoundClient derives per-network copies from it
         * with the same timeouts.
         */
        val http = OkHttpClient.Builder()
            .connectTimeout(6, TimeUnit.SECONDS)
            .writeTimeout(2, TimeUnit.SECONDS)
            .readTimeout(2, TimeUnit.SECONDS)
            .callTimeout(8, TimeUnit.SECONDS)
            .pingInterval(15, TimeUnit.SECONDS)
            .build()

        /**
         * Wraps a signaling step as JSON text, for example signal("offer", "sdp", x) yields an
         * object with the keys step "offer", type "sdp" and data x.
         */
        fun signal(step: String, type: String, data: Any): String =
            JSONObject()
                .put("step", step)
                .put("type", type)
                .put("data", data)
                .toString()
    }

}
