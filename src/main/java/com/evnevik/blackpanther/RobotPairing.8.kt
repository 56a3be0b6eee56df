/*
 * Drives one WebRTC link to a robot. A Session wraps a PeerConnection and completes the SDP
 * offer/answer exchange, holding ICE candidates on both sides until the descriptions they depend
 * on exist. When labelled data channels open, handleChannelOpen caches them and sends a one-time
 * opening request per label. Commands then go out through sendFramedJson's length-prefixed frames.
 * Device-control requests register a waiter keyed by ack categories, and resolvePendingWaiters
 * completes the oldest matching one.
 */
package com.evnevik.blackpanther

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.Pair
import kotlin.Unit
import kotlin.math.roundToInt
import kotlinx.coroutines.CompletableDeferred
import okhttp3.OkHttpClient
import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

public class RobotPairing {

    /**
     * peer is mutable and nullable, so each method reads it once into a local and returns early
     * when it is null; SDP callbacks compare that local against peer to drop results from a
     * replaced connection.
     */
    private inner class Session(private var peer: PeerConnection?) {

        var statusChannel: DataChannel? = null
        private var deviceControlChannel: DataChannel? = null
        /**
         * Volatile so these open flags can be read from other threads without locking; in this
         * class they are only ever set to true, in handleChannelOpen.
         */
        @Volatile var isDeviceControlOpen = false
        private var remoteControlChannel: DataChannel? = null
        @Volatile var isRemoteControlOpen = false
        private var mediaDataChannel: DataChannel? = null
        /**
         * Fallback searched by activeChannel when a cached channel reference is closed or carries
         * the wrong label.
         */
        private val channels: MutableList<DataChannel> = mutableListOf()
        var hasStatus = false
        private var robotTimezone: String? = null
        private var robotCountryCode: String? = null
        /**
         * Labels whose opening request has already been sent, so a channel that opens again does
         * not repeat it.
         */
        private val openedLabels = mutableSetOf<String>()
        /**
         * Kept in registration order; resolvePendingWaiters completes the first entry whose
         * category set matches, so waiters sharing categories are served first-in, first-out.
         */
        private val pendingAckWaiters = mutableListOf<Pair<Set<DeviceControlAckCategory>, CompletableDeferred<DeviceControlAck>>>()
        private var didQueryLanHttp = false
        private var desiredVideoEnabled = false

        var localDescriptionSent = false
        /**
         * Remote candidates wait here until remoteDescriptionSet, then both SDP handlers add them
         * in arrival order.
         */
        private val pendingRemoteIce = mutableListOf<IceCandidate>()
        val pendingLocalIce = mutableListOf<IceCandidate>()
        private var remoteDescriptionSet = false
        private var awaitingAnswer = false


        /**
         * Chain for an offer from the robot: set remote description, flush queued remote ICE,
         * create an answer that requests video, set it locally, send it, flush queued local ICE,
         * then markSyncing. A blank offer is ignored.
         */
        private fun handleRemoteOffer(offerSdp: String) {
            val pc = peer ?: return
            if (offerSdp.isBlank()) return
            awaitingAnswer = false
            pc.setRemoteDescription(SdpResult(this@Session, {
                // Each step of the chain runs only while the connection it started on is still the
                // current peer.
                if (peer !== pc) return@SdpResult
                remoteDescriptionSet = true
                pendingRemoteIce.forEach { pc.addIceCandidate(it) }; pendingRemoteIce.clear()
                pc.createAnswer(SdpResult(this@Session) { answer ->
                    if (peer !== pc) return@SdpResult
                    pc.setLocalDescription(SdpResult(this@Session, {
                        if (peer !== pc) return@SdpResult
                        sendActive(signal("sdp", "answer", answer.description))
                        // The answer is sent before any queued local candidate so the robot
                        // receives the description first; clearing afterwards keeps a candidate
                        // from going out twice.
                        localDescriptionSent = true; pendingLocalIce.forEach { sendCandidate(it) }; pendingLocalIce.clear()
                        markSyncing()
                    }), answer)
                }, MediaConstraints().apply { mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true")) })
            }), SessionDescription(SessionDescription.Type.OFFER, offerSdp))
        }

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
            deferred: CompletableDeferred<DeviceControlAck>
        ): Boolean {
            val channel = activeDeviceControlChannel() ?: return false
            // The waiter is registered before the frame is sent so an ack that arrives quickly
            // still finds it. Returns false only when no open device_control channel exists.
            pendingAckWaiters += matchingCategories to deferred
            sendFramedJson(channel, envelope)
            return true
        }

        fun removePendingWaiter(deferred: CompletableDeferred<DeviceControlAck>) {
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

    }

    private companion object {
        const val TOPIC_VERSION = "0.1"
        /**
         * One client instance shared by every RobotPairing.
         */
        val http = OkHttpClient()

        /**
         * Builds the signalling envelope {"step","type","data"} and returns it as a JSON string;
         * data may be a plain string or a nested JSONObject.
         */
        fun signal(step: String, type: String, data: Any) =
            JSONObject().put("step", step).put("type", type).put("data", data).toString()
    }
}
