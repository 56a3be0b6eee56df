// Stand-in replacement for org.webrtc on this machine: one ICE candidate line. The candidates this
// package makes are TCP host candidates on 127.0.0.1 (see PeerConnection).
package org.webrtc;

public class IceCandidate {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }
}
