/*
 * Drives a robot connection as a state machine published through phase. connect validates the
 * serial, tears down any earlier Session and starts a new one. A Session races WebSocket probes
 * against candidate hosts on port 8443. The first probe to answer HELLO claims the session by
 * sending SESSION with the serial, and SESSION_OK makes it the active signalling link. JSON
 * messages on that link then carry SDP and ICE for a PeerConnection that receives video and data
 * channels. The shown socket and WebRTC callbacks post onto the main-looper Handler before
 * touching Session fields.
 */
package com.evnevik.blackpanther

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpTransceiver
import org.webrtc.SessionDescription
import org.webrtc.VideoTrack

/**
 * connect sets Connecting and markSyncing moves it to Syncing once local SDP is out; the UI reads
 * these phases through phase.
 */
sealed interface PairingPhase {
    data class Form(val snInput: String = "") : PairingPhase
    data class Connecting(val sn: String, val message: String) : PairingPhase
    data class Syncing(val sn: String) : PairingPhase
    /** Link is up: decoded frames flow, status arrives on [RobotPairing.statusReadyTick]. */
    data class Connected(val sn: String) : PairingPhase
    /**
     * previous optionally carries a Connected phase alongside the failure message and defaults to
     * null.
     */
    data class Failure(val sn: String, val message: String, val previous: Connected? = null) : PairingPhase
}

/** Owns the signaling + WebRTC session with the selected robot. */
class RobotPairing(context: Context) {
    private val appContext = context.applicationContext
    val eglBase: EglBase = EglBase.create()
    val source = ControlSource(appContext)
    /**
     * Starts in Form with source.lastSerial prefilled; backToForm restores the same value.
     */
    private val state = MutableStateFlow<PairingPhase>(PairingPhase.Form(source.lastSerial))
    val phase: StateFlow<PairingPhase> = state.asStateFlow()
    /** Latest remote video track. */
    val videoTrackState = MutableStateFlow<VideoTrack?>(null)
    /** Emits once per received robot status message so the UI can drop placeholders. */
    val statusReadyTick = MutableStateFlow(0)

    /**
     * Despite the name, this posts to the main looper. Socket and PeerConnection observer
     * callbacks arrive on other threads and are funnelled here, so Session state is read and
     * written from one thread.
     */
    private val worker = Handler(Looper.getMainLooper())
    private var session: Session? = null

    /**
     * Returns true whenever a non-blank last serial exists and connect was called, even if connect
     * then takes a failure path. False means nothing was attempted.
     */
    fun reconnectLast(): Boolean = source.lastSerial.takeIf(String::isNotBlank)?.let { connect(it); true } ?: false

    /**
     * The serial check and the platform check both return before closeSession. A rejected request
     * therefore leaves any running session untouched. After that, the state becomes Connecting
     * before the new Session is built.
     */
    fun connect(rawSerial: String) {
        val serial = RobotIdentity.validSerial(rawSerial)
            ?: return fail("这不是有效的报警器 SN，请检查机身铭牌后重试。")
        // On API 29 and above with a blank networkPassword, a new connection is refused unless the
        // current phase is Connected or Syncing.
        if (Build.VERSION.SDK_INT >= 29 &&
            source.networkPassword.isBlank() &&
            state.value !is PairingPhase.Connected &&
            state.value !is PairingPhase.Syncing
        ) {
            return fail("Android 10+ 必须由系统选择热点；请先在「我的在线热点」的系统列表中选中机器人。")
        }
        closeSession()
        state.value = PairingPhase.Connecting(serial, "正在定位警报器")
        session = Session(serial, recover = false, source.hostFor(serial))
    }

    fun retry() {
        // Re-runs connect with the serial stored in the Failure phase. From any other phase the
        // serial is empty, and connect takes its invalid-serial path.
        val serial = RobotIdentity.validSerial((state.value as? PairingPhase.Failure)?.sn.orEmpty()).orEmpty()
        connect(serial)
    }

    fun backToForm() {
        closeSession()
        state.value = PairingPhase.Form(source.lastSerial)
    }

    fun release() {
        closeSession()
        // The EGL context is released last, after closeSession has released the session whose
        // codec factories were built on it.
        eglBase.release()
    }

    private fun closeSession() {
        session?.release()
        session = null
        // Clearing the track here keeps the renderer from holding a track of a disposed peer.
        videoTrackState.value = null
    }

    private inner class Session(
        val serial: String,
        recover: Boolean,
        val hotspotHost: String,
        private val silentPrevious: PairingPhase.Connected? = null
    ) {
        private val candidateHosts = buildList {
            add(hotspotHost)
            if ("10.0.0.1" !in this) add("10.0.0.1")
        }
        /**
         * Every probe launched stays here until release, so handleProbeFailure can tell when all
         * of them have finished.
         */
        private val probes = mutableListOf<Probe>()
        /**
         * activeProbe is the probe whose SESSION_OK was accepted and which carries SDP and ICE.
         * sessionClaimedProbe is the one that answered HELLO first and sent SESSION.
         */
        private var activeProbe: Probe? = null
        var activeHost: String? = null
        private var sessionClaimedProbe: Probe? = null
        /**
         * Only grows, so each candidate host is probed at most once per Session.
         */
        private var nextCandidateIndex = 0
        private var bestProbeFailure: String? = null
        var discoveredLanIp: String? = null

        private var peer: PeerConnection? = null
        private var factory: PeerConnectionFactory? = null
        var statusChannel: DataChannel? = null
        private var deviceControlChannel: DataChannel? = null
        private var remoteControlChannel: DataChannel? = null
        private var mediaDataChannel: DataChannel? = null
        var remoteVideoTrackRef: VideoTrack? = null
        private val channels = mutableListOf<DataChannel>()
        private val openedLabels = mutableSetOf<String>()
        /**
         * remoteDescriptionSet decides whether remote ICE is added or buffered, and
         * localDescriptionSent does the same for local ICE. awaitingAnswer is true only after this
         * side sent its own offer, so stray answers are ignored.
         */
        private var remoteDescriptionSet = false
        var localDescriptionSent = false
        private var awaitingAnswer = false
        var hasStatus = false
        @Volatile var isRemoteControlOpen = false
        @Volatile
        var isDeviceControlOpen = false
        /**
         * Remote candidates that arrive before the remote offer is set are buffered here (at most
         * 256) and flushed once it is set.
         */
        private val pendingRemoteIce = mutableListOf<IceCandidate>()
        val pendingLocalIce = mutableListOf<IceCandidate>()

        /**
         * Fires 800 ms after acceptProbe. If no local description has gone out by then, this side
         * creates the offer itself instead of waiting for the device.
         */
        private val offerFallback = Runnable { if (!localDescriptionSent) initiateOffer() }
        /**
         * Launches the next host only while no probe has claimed or won the session, so a silent
         * first host does not stall discovery.
         */
        private val fallbackProbe = Runnable {
            if (activeProbe == null && sessionClaimedProbe == null &&
                nextCandidateIndex < candidateHosts.size
            ) launchNextProbe()
        }

        /**
         * Every callback that touches Session state posts to worker first; the remaining callbacks
         * are ignored.
         */
        private val observer = object : PeerConnection.Observer {
            override fun onSignalingChange(newState: PeerConnection.SignalingState) = Unit
            override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) = Unit
            override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
            override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) = Unit
            override fun onIceCandidate(candidate: IceCandidate) {
                // Candidates found before the local description went out are held back.
                worker.post { if (localDescriptionSent) sendCandidate(candidate) else pendingLocalIce += candidate }
            }
            override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) = Unit
            override fun onAddStream(stream: MediaStream) = Unit
            override fun onRemoveStream(stream: MediaStream) = Unit
            override fun onDataChannel(channel: DataChannel) {
                worker.post { attach(channel) }
            }
            override fun onRenegotiationNeeded() = Unit
            // Only video tracks are kept. The track is published to videoTrackState for the
            // renderer and remembered so resetPeer can clear it.
            override fun onTrack(transceiver: RtpTransceiver) {
                val track = transceiver.receiver.track() as? VideoTrack ?: return
                worker.post {
                    remoteVideoTrackRef = track
                    videoTrackState.value = track
                }
            }
        }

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
            probe.socket = client.newWebSocket(request, object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) {
                    worker.post { receiveSignal(text, probe) }
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    worker.post { handleProbeFailure(probe, "$host：${t.message.orEmpty()}") }
                }
            })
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
                    if (peer !== connection) return@SdpResult
                    remoteDescriptionSet = true; pendingRemoteIce.forEach(connection::addIceCandidate)
                    pendingRemoteIce.clear()
                    connection.createAnswer(SdpResult(this, onCreate = { answer ->
                        if (peer !== connection) return@SdpResult
                        connection.setLocalDescription(SdpResult(this, onSet = {
                            if (peer !== connection) return@SdpResult
                            sendActive(signal("sdp", "answer", answer.description))
                            localDescriptionSent = true
                            pendingLocalIce.forEach(::sendCandidate); pendingLocalIce.clear()
                            markSyncing()
                        }), answer)
                    }), MediaConstraints())
                }),
                SessionDescription(SessionDescription.Type.OFFER, offer)
            )
        }

        /**
         * One signalling attempt per host. finished marks it closed, and sessionRequested and
         * sessionAccepted record how far the handshake got.
         */
        inner class Probe(val host: String) {
            var socket: WebSocket? = null
            var finished = false
            var sessionRequested = false
            var sessionAccepted = false
        }

        /**
         * Cancels both timers first so neither can launch a probe or an offer after teardown. It
         * then closes every probe, releases the hotspot, and disposes the peer before its factory.
         */
        fun release() {
            worker.removeCallbacks(offerFallback)
            worker.removeCallbacks(fallbackProbe)
            probes.forEach { probe ->
                probe.finished = true
                probe.socket?.cancel(); probe.socket = null
            }
            probes.clear()
            // runCatching keeps a failing hotspot release from skipping the peer and factory
            // cleanup.
            runCatching { source.releaseHotspot() }
            resetPeer()
            factory?.dispose(); factory = null
        }
    }

    private companion object {
        val http: OkHttpClient = OkHttpClient()

        /**
         * Builds the envelope that receiveSignal parses on the way in. For example, signal("sdp",
         * "offer", sdp) gives {"step":"sdp","type":"offer","data":"…"}.
         */
        fun signal(step: String, type: String, data: Any): String = JSONObject()
            .put("step", step).put("type", type).put("data", data).toString()
    }
}
