// Stand-in replacement for org.webrtc on this machine: the stats of one PeerConnection by id, counted
// from what its loopback link really carried (see PeerConnection.getStats).
package org.webrtc;

import java.util.Map;

public class RTCStatsReport {
    private final Map<String, RTCStats> statsMap;

    RTCStatsReport(Map<String, RTCStats> statsMap) {
        this.statsMap = statsMap;
    }

    public Map<String, RTCStats> getStatsMap() { return statsMap; }
}
