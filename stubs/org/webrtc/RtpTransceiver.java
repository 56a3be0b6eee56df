// Stand-in replacement for org.webrtc on this machine: one negotiated media section (an m= line of
// the SDP) with its direction. Directions are negotiated for real in the SDP; no RTP flows.
package org.webrtc;

public class RtpTransceiver {
    public enum RtpTransceiverDirection {
        SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE;

        boolean sends() { return this == SEND_RECV || this == SEND_ONLY; }
        boolean receives() { return this == SEND_RECV || this == RECV_ONLY; }

        /** The direction as seen from the other side. */
        RtpTransceiverDirection reversed() {
            return this == SEND_ONLY ? RECV_ONLY : this == RECV_ONLY ? SEND_ONLY : this;
        }

        String sdp() { return name().replace("_", "").toLowerCase(); }

        static RtpTransceiverDirection of(boolean sends, boolean receives) {
            return sends ? (receives ? SEND_RECV : SEND_ONLY) : (receives ? RECV_ONLY : INACTIVE);
        }
    }

    public static final class RtpTransceiverInit {
        final RtpTransceiverDirection direction;

        public RtpTransceiverInit(RtpTransceiverDirection direction) {
            this.direction = direction;
        }
    }

    /** The direction asked for, the SDP mid once assigned, and the direction negotiated (null before). */
    final RtpTransceiverDirection direction;
    String mid;
    RtpTransceiverDirection current;
    boolean trackAnnounced;
    private final RtpReceiver receiver;

    RtpTransceiver(RtpTransceiverDirection direction, String trackId) {
        this.direction = direction;
        this.receiver = new RtpReceiver(new VideoTrack(trackId));
    }

    public RtpReceiver getReceiver() { return receiver; }
}
