// Stand-in replacement for org.webrtc on this machine: something a VideoTrack feeds. No video frames
// exist here, so nothing is ever delivered to a sink.
package org.webrtc;

public interface VideoSink {}
