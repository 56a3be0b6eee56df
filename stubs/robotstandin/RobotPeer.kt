/*
 * Stand-in for the robot (a device that isn't here): the robot's WebRTC peer, over the org.webrtc
 * package. It makes the offer (a send-only video transceiver and the "channel" data channel, on
 * which status frames go out), or answers the app's offer, trades ICE candidates through the
 * signalling link, and hands every data-channel message to RobotStandIn, sending back its replies
 * on the channel they came from. All of its work runs on the stand-in's worker thread.
 */
package robotstandin

import java.nio.ByteBuffer
import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

internal class RobotPeer(
    private val robot: RobotStandIn,
    /** Sends one signalling text to the app. */
    private val signal: (String) -> Unit,
) {
    private val factory: PeerConnectionFactory
    private val peer: PeerConnection
    private val channels = mutableMapOf<String, DataChannel>()
    private val pendingRemoteIce = mutableListOf<IceCandidate>()
    private val pendingLocalIce = mutableListOf<IceCandidate>()
    private var remoteDescriptionSet = false
    private var localDescriptionSent = false
    /** True from the robot's own offer until its answer is set. */
    var offering = false
        private set
    @Volatile var connected = false
        private set
    @Volatile var closed = false
        private set

    init {
        // The robot is no Android device: it has no Context to give.
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(null).createInitializationOptions()
        )
        factory = PeerConnectionFactory.builder().createPeerConnectionFactory()
        peer = factory.createPeerConnection(PeerConnection.RTCConfiguration(emptyList()), Observer())
            ?: error("PeerConnection")
    }

    fun offer() {
        offering = true
        peer.addTransceiver(
            MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO,
            RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_ONLY),
        )
        attach(peer.createDataChannel(STATUS_LABEL, DataChannel.Init()))
        peer.createOffer(Sdp(onCreate = { offer ->
            peer.setLocalDescription(Sdp(onSet = { sendLocal("offer", offer) }), offer)
        }), MediaConstraints())
    }

    fun answer(offerSdp: String) {
        peer.setRemoteDescription(Sdp(onSet = {
            remoteSet()
            peer.createAnswer(Sdp(onCreate = { answer ->
                peer.setLocalDescription(Sdp(onSet = { sendLocal("answer", answer) }), answer)
            }), MediaConstraints())
        }), SessionDescription(SessionDescription.Type.OFFER, offerSdp))
    }

    fun acceptAnswer(answerSdp: String) {
        if (!offering) return
        offering = false
        peer.setRemoteDescription(Sdp(onSet = ::remoteSet), SessionDescription(SessionDescription.Type.ANSWER, answerSdp))
    }

    /** The app's candidate: {"sdpMid", "sdpMLineIndex", "sdp"} ("candidate" is read too). */
    fun addCandidate(data: JSONObject) {
        val sdp = data.optString("sdp").ifEmpty { data.optString("candidate") }
        if (sdp.isEmpty()) return
        val candidate = IceCandidate(data.optString("sdpMid", "0"), data.optInt("sdpMLineIndex", 0), sdp)
        if (remoteDescriptionSet) peer.addIceCandidate(candidate) else pendingRemoteIce += candidate
    }

    /** Sends framed JSON on the channel with this label, if it is open. */
    fun send(label: String, json: JSONObject): Boolean {
        val channel = channels[label]?.takeIf { it.state() == DataChannel.State.OPEN } ?: return false
        return channel.send(DataChannel.Buffer(RobotFrames.frame(json), true))
    }

    fun close() {
        if (closed) return
        closed = true
        connected = false
        channels.values.forEach { it.unregisterObserver(); it.dispose() }
        channels.clear()
        peer.dispose()
        factory.dispose()
    }

    private fun remoteSet() {
        remoteDescriptionSet = true
        pendingRemoteIce.forEach(peer::addIceCandidate)
        pendingRemoteIce.clear()
    }

    private fun sendLocal(type: String, description: SessionDescription) {
        signal(signalText("sdp", type, description.description))
        localDescriptionSent = true
        pendingLocalIce.forEach(::sendCandidate)
        pendingLocalIce.clear()
    }

    private fun sendCandidate(candidate: IceCandidate) {
        signal(signalText("ice", "candidate", JSONObject()
            .put("sdpMid", candidate.sdpMid)
            .put("sdpMLineIndex", candidate.sdpMLineIndex)
            .put("candidate", candidate.sdp)))
    }

    private fun attach(channel: DataChannel) {
        val label = channel.label()
        channels[label] = channel
        channel.registerObserver(object : DataChannel.Observer {
            override fun onBufferedAmountChange(previousAmount: Long) {}

            override fun onStateChange() {
                robot.post { if (!closed && channel.state() == DataChannel.State.OPEN) robot.onChannelOpen(this@RobotPeer, label) }
            }

            override fun onMessage(buffer: DataChannel.Buffer) {
                // The buffer is only valid during this call, so its bytes are copied first.
                val data = buffer.data.duplicate()
                val bytes = ByteArray(data.remaining()).also { data.get(it) }
                val binary = buffer.binary
                robot.post {
                    if (closed) return@post
                    robot.onChannelMessage(label, bytes, binary)?.let { reply ->
                        channel.send(DataChannel.Buffer(RobotFrames.frame(reply), true))
                    }
                }
            }
        })
        if (channel.state() == DataChannel.State.OPEN) robot.onChannelOpen(this, label)
    }

    /** Runs each SDP result on the worker, and ends the session when a step fails. */
    private inner class Sdp(
        private val onCreate: (SessionDescription) -> Unit = {},
        private val onSet: () -> Unit = {},
    ) : SdpObserver {
        override fun onCreateSuccess(description: SessionDescription) = robot.post { if (!closed) onCreate(description) }
        override fun onSetSuccess() = robot.post { if (!closed) onSet() }
        override fun onCreateFailure(error: String) = failed(error)
        override fun onSetFailure(error: String) = failed(error)
        private fun failed(error: String) = robot.post { robot.peerEnded(this@RobotPeer, "SDP: $error") }
    }

    private inner class Observer : PeerConnection.Observer {
        override fun onSignalingChange(state: PeerConnection.SignalingState) {}
        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {}
        override fun onIceConnectionReceivingChange(receiving: Boolean) {}
        override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {}
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {}
        override fun onAddStream(stream: MediaStream) {}
        override fun onRemoveStream(stream: MediaStream) {}
        override fun onRenegotiationNeeded() {}

        override fun onIceCandidate(candidate: IceCandidate) = robot.post {
            if (closed) return@post
            if (localDescriptionSent) sendCandidate(candidate) else pendingLocalIce += candidate
        }

        override fun onDataChannel(channel: DataChannel) = robot.post { if (closed) channel.dispose() else attach(channel) }

        override fun onConnectionChange(state: PeerConnection.PeerConnectionState) = robot.post {
            if (closed) return@post
            when (state) {
                PeerConnection.PeerConnectionState.CONNECTED -> connected = true
                PeerConnection.PeerConnectionState.DISCONNECTED,
                PeerConnection.PeerConnectionState.FAILED,
                PeerConnection.PeerConnectionState.CLOSED -> robot.peerEnded(this@RobotPeer, "peer $state")
                else -> {}
            }
        }
    }

    companion object {
        /** The data channel the robot makes and sends its status frames on. */
        const val STATUS_LABEL = "channel"

        fun signalText(step: String, type: String, data: Any): String =
            JSONObject().put("step", step).put("type", type).put("data", data).toString()
    }
}
