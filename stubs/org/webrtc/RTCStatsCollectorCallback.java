// Stand-in replacement for org.webrtc on this machine: receives a stats report from getStats.
package org.webrtc;

public interface RTCStatsCollectorCallback {
    void onStatsDelivered(RTCStatsReport report);
}
