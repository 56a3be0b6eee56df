package com.evnevik.blackpanther

/** 单个 Wi‑Fi 网络的检查结果。 */
internal data class InspectedWifiDetail(
    val ssid: String,
    val isConnected: Boolean,
    val isSaved: Boolean,
    val isSecured: Boolean,
    val signalQuality: Int?,
    val lanIp: String?
)
