/*
 * Forwards to the device connection's robot Wi-Fi refresh, always passing true.
 */
package com.evnevik.blackpanther

suspend fun refreshWifiList(devices: DeviceLibrary) {
    devices.connection.refreshRobotWifi(true)
}
