// Stand-in replacement for org.webrtc on this machine: no video is decoded here (no frames flow);
// the factory only carries its settings into PeerConnectionFactory.Builder.
package org.webrtc;

public class DefaultVideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {}
}
