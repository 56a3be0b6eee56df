// Stand-in replacement for org.webrtc on this machine: a stream of tracks. Streams are a Plan B
// notion; this package negotiates Unified Plan only and never reports one (no onAddStream).
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaStream {
    public final List<VideoTrack> videoTracks = new ArrayList<>();

    private MediaStream() {}
}
