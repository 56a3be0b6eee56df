// Stand-in replacement for org.webrtc on this machine: no video is encoded here (no frames flow);
// the factory only carries its settings into PeerConnectionFactory.Builder.
package org.webrtc;

public class DefaultVideoEncoderFactory {
    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {}
}
