/*
 * Robot record keyed by serial, with optional model and network details.
 */
package com.evnevik.blackpanther

data class SavedDevice(
    val serial: String,
    val model: String?,
    val lanIp: String? = null,
    val wifiSsid: String? = null
)
