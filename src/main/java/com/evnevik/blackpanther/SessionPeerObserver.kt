/*
 * Feeds WebRTC peer-connection events for one session back into it. Local ICE candidates are
 * either sent or queued, the remote video track is published to pairing.videoTrackState, and
 * incoming data channels are attached. Connection state drives the disconnect-grace timer or fails
 * the session outright.
 */
package com.evnevik.blackpanther

import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpTransceiver
import org.webrtc.VideoTrack

/**
 * Handles ICE candidate trickling and end-to-end connection state. Locally
 * gathered ICE candidates are buffered until this phone's own description
 * has been sent (`localDescriptionSent`).
 */
class SessionPeerObserver(
    private val session: RobotPairing.Session,
    private val pairing: RobotPairing,
) : PeerConnection.Observer {
    override fun onSignalingChange(state: PeerConnection.SignalingState) {}

    override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {}

    override fun onIceConnectionReceivingChange(receiving: Boolean) {}

    override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {}

    override fun onIceCandidate(candidate: IceCandidate) {
        session.dispatch {
            if (session.localDescriptionSent) {
                session.sendCandidate(candidate)
            } else if (session.pendingLocalIce.size < 256) {
                session.pendingLocalIce.add(candidate)
            }
        }
    }

    override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {}

    override fun onAddStream(stream: MediaStream) {
        session.dispatch {
            // Only the stream's first video track is considered, and a stream without one is
            // ignored.
            val track = stream.videoTracks.firstOrNull() ?: return@dispatch
            // Keep the first video track received.
            if (session.remoteVideoTrackRef == null) {
                session.remoteVideoTrackRef = track
                pairing.videoTrackState.value = track
                if (pairing.videoEnabledState.value) session.setVideoStreamEnabled(true)
            }
        }
    }

    override fun onTrack(transceiver: RtpTransceiver) {
        session.dispatch {
            // Unlike onAddStream, every video track seen here replaces the stored one.
            val track = transceiver.receiver.track() as? VideoTrack ?: return@dispatch
            session.remoteVideoTrackRef = track
            pairing.videoTrackState.value = track
            if (pairing.videoEnabledState.value) session.setVideoStreamEnabled(true)
        }
    }

    override fun onRemoveStream(stream: MediaStream) {}

    override fun onDataChannel(channel: DataChannel) {
        // This callback posts to pairing.worker directly instead of going through
        // session.dispatch. A channel that arrives after pairing.current has moved to another
        // session is disposed instead of attached.
        pairing.worker.post {
            if (pairing.current === session) {
                session.attach(channel)
            } else {
                channel.dispose()
            }
        }
    }

    override fun onRenegotiationNeeded() {}

    override fun onConnectionChange(value: PeerConnection.PeerConnectionState) {
        session.dispatch {
            when (value) {
                PeerConnection.PeerConnectionState.CONNECTED -> {
                    pairing.worker.removeCallbacks(session.disconnectGrace)
                }
                PeerConnection.PeerConnectionState.DISCONNECTED -> {
                    // Give the connection a three-second grace period before
                    // the disconnect handler runs.
                    pairing.worker.removeCallbacks(session.disconnectGrace)
                    // For example, DISCONNECTED at time t followed by CONNECTED at t plus 2 s
                    // cancels the callback. Without CONNECTED, disconnectGrace runs at t plus 3 s.
                    // Removing it first keeps only one copy pending across repeated DISCONNECTED
                    // events.
                    pairing.worker.postDelayed(session.disconnectGrace, 3_000)
                }
                PeerConnection.PeerConnectionState.FAILED, PeerConnection.PeerConnectionState.CLOSED -> {
                    // FAILED and CLOSED skip the grace period and fail the session at once.
                    pairing.worker.removeCallbacks(session.disconnectGrace)
                    session.fail("设备 WebRTC 连接已断开。")
                }
                else -> {}
            }
        }
    }
}
