/*
 * Immutable snapshot of the robot's Wi-Fi: the current link, saved and nearby networks, and flags
 * for loads in progress or done.
 */
package com.evnevik.blackpanther

data class RobotWifiState(
    val connectedSsid: String? = null,
    val connectedSignal: Int? = null,
    val connectedIp: String? = null,
    val savedNetworks: List<RobotWifiNetwork> = emptyList(),
    val nearbyNetworks: List<RobotWifiNetwork> = emptyList(),
    val isRefreshing: Boolean = false,
    val isScanning: Boolean = false,
    val hasLoadedSaved: Boolean = false,
    val hasLoadedScan: Boolean = false
)
