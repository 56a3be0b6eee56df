/*
 * One reading of the robot's Wi-Fi link; any field may be null.
 */
package com.evnevik.blackpanther

data class RobotWifiStatusSnapshot(
    val connected: Boolean?,
    val ssid: String?,
    val lanIp: String?,
    val signalQuality: Int?
)
