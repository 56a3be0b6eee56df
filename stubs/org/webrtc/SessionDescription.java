// Stand-in replacement for org.webrtc on this machine: an offer or answer as SDP text. The text is
// written and read by this package's PeerConnection (loopback TCP transport, see PeerConnection).
package org.webrtc;

public class SessionDescription {
    public enum Type { OFFER, ANSWER }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
