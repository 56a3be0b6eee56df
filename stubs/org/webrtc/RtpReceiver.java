// Stand-in replacement for org.webrtc on this machine: the receiving half of a transceiver, which
// holds the remote track (no RTP packets flow here).
package org.webrtc;

public class RtpReceiver {
    private final MediaStreamTrack track;

    RtpReceiver(MediaStreamTrack track) {
        this.track = track;
    }

    public MediaStreamTrack track() { return track; }
}
