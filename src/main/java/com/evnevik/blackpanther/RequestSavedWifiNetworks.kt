/*
 * Asks the device for its saved WiFi networks with a wifi_control "saved" command, expecting a
 * WifiSaved acknowledgement within a 6 second timeout.
 */
package com.evnevik.blackpanther

import kotlin.collections.setOf

import org.json.JSONObject

/** wifi_control{type:"saved"} — saved networks. */
suspend fun RobotPairing.requestSavedWifiNetworks(): DeviceControlAck? {
    val payload = JSONObject()
        .put("version", "0.1")
        .put("type", "saved")
    return sendDeviceControl(
        topic = "wifi_control",
        payload = payload,
        matchingCategories = setOf(DeviceControlAckCategory.WifiSaved),
        timeoutMs = 6_000L,
    )
}
