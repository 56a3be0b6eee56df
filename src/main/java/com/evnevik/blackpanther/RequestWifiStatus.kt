package com.evnevik.blackpanther

import kotlin.collections.setOf

import org.json.JSONObject

/** Refresh — wifi_control{type:"status"}. */
suspend fun RobotPairing.requestWifiStatus(): DeviceControlAck? =
    sendDeviceControl(
        topic = "wifi_control",
        payload = JSONObject().put("version", "0.1").put("type", "status"),
        matchingCategories = setOf(DeviceControlAckCategory.WifiStatus),
        timeoutMs = 5_000L,
    )
