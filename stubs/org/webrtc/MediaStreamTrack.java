// Stand-in replacement for org.webrtc on this machine: a media track; only video is negotiated.
package org.webrtc;

public class MediaStreamTrack {
    public enum MediaType { MEDIA_TYPE_VIDEO }

    private final String id;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public String id() { return id; }
}
