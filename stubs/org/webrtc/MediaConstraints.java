// Stand-in replacement for org.webrtc on this machine: key/value constraints passed to createOffer
// and createAnswer. This package's PeerConnection accepts them and does not read them.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
    public static class KeyValuePair {
        public KeyValuePair(String key, String value) {}
    }

    public final List<KeyValuePair> mandatory = new ArrayList<>();
}
