// Stand-in replacement for org.webrtc on this machine (the native library can't load here): there
// is nothing native to load, so initialize accepts any context (null too) and the codec factories are
// only carried along; createPeerConnection makes a loopback peer (see PeerConnection).
package org.webrtc;

import android.content.Context;

public class PeerConnectionFactory {
    public static class InitializationOptions {
        private InitializationOptions() {}

        public static Builder builder(Context applicationContext) { return new Builder(); }

        public static class Builder {
            private Builder() {}

            public InitializationOptions createInitializationOptions() { return new InitializationOptions(); }
        }
    }

    public static class Builder {
        private Builder() {}

        public Builder setVideoEncoderFactory(DefaultVideoEncoderFactory factory) { return this; }

        public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory factory) { return this; }

        public PeerConnectionFactory createPeerConnectionFactory() { return new PeerConnectionFactory(); }
    }

    private PeerConnectionFactory() {}

    public static void initialize(InitializationOptions options) {}

    public static Builder builder() { return new Builder(); }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration, PeerConnection.Observer observer) {
        return new PeerConnection(observer);
    }

    public void dispose() {}
}
