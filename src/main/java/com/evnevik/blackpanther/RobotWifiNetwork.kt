/*
 * Holds one Wi-Fi network the robot reports, where signal quality may be absent.
 */
package com.evnevik.blackpanther

data class RobotWifiNetwork(
    val ssid: String,
    val signalQuality: Int? = null,
    val isSecured: Boolean = true,
    val isConnected: Boolean = false,
)
