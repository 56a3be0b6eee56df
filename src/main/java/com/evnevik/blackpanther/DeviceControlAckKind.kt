/*
 * Closed set of acknowledgement payloads. The Wi-Fi variants carry a status snapshot, a network
 * list or a nullable SSID. The AP password and timezone acks carry no data and are singleton
 * objects.
 */
package com.evnevik.blackpanther

sealed interface DeviceControlAckKind {
    data class WifiStatus(val snapshot: RobotWifiStatusSnapshot) : DeviceControlAckKind
    data class WifiScan(val networks: List<RobotWifiNetwork>) : DeviceControlAckKind
    data class WifiSaved(val networks: List<RobotWifiNetwork>) : DeviceControlAckKind
    data class WifiConnect(val ssid: String?) : DeviceControlAckKind
    data class WifiDisconnect(val ssid: String?) : DeviceControlAckKind
    data class WifiForget(val ssid: String?) : DeviceControlAckKind
    data object ApPassword : DeviceControlAckKind
    data object Timezone : DeviceControlAckKind
}
