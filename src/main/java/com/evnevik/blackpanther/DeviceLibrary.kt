/*
 * View model that keeps the remembered devices as Compose state, stored in shared preferences as a
 * JSON array, and passes connection, diagnostics, video and control calls to one RobotPairing. The
 * init block watches the pairing phase and saves every device that connects, so save is reached
 * both by callers and by phase updates. Both save and remove replace the whole list and then
 * persist it. readDevices restores the list at construction, and onCleared closes the pairing.
 */
package com.evnevik.blackpanther

import android.app.Application
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Remembered devices, persisted in shared preferences, plus forwarders to the active [RobotPairing].
 */
class DeviceLibrary(application: Application) : AndroidViewModel(application) {
    private val preferences = application.getSharedPreferences("devices", Context.MODE_PRIVATE)
    /**
     * readDevices reads preferences, so preferences must stay declared above this property,
     * because initializers run in declaration order.
     */
    var saved by mutableStateOf(readDevices())
        private set
    val connection = RobotPairing(application)
    /** App-wide settings. */
    val settings = AppSettingsStore(application)

    init {
        // Remember every device that reaches the connected phase.
        viewModelScope.launch {
            connection.phase.collect { phase ->
                if (phase is PairingPhase.Connected) {
                    // The stored SSID is cleared only when wifiConnected is exactly false. A null
                    // value keeps the earlier SSID.
                    save(phase.serial, phase.model, phase.lanIp, phase.wifiSsid, clearWifiSsid = phase.wifiConnected == false)
                }
            }
        }
    }

    /**
     * The saved LAN IP is passed as a hint, or null when the serial is not saved.
     */
    fun connect(serial: String, replacingSerial: String? = null) =
        connection.start(serial, saved.firstOrNull { it.serial == serial }?.lanIp, replacingSerial)
    fun disconnect() = connection.disconnect()
    fun onBackground() = connection.onBackground()
    /**
     * A lookup from serial to saved LAN IP is passed instead of a fixed address.
     */
    fun onForeground() = connection.onForeground { serial -> saved.firstOrNull { it.serial == serial }?.lanIp }
    fun save(
        serial: String,
        model: String? = null,
        lanIp: String? = null,
        wifiSsid: String? = null,
        clearWifiSsid: Boolean = false,
    ) {
        // Null or blank fields fall back to the stored entry, and clearWifiSsid overrides any
        // given SSID. For example, saving model "" over a stored model "X" keeps "X".
        val existing = saved.firstOrNull { it.serial == serial }
        val updated = SavedDevice(
            serial = serial,
            model = model?.takeIf { it.isNotBlank() } ?: existing?.model,
            lanIp = lanIp?.takeIf { it.isNotBlank() } ?: existing?.lanIp,
            wifiSsid = if (clearWifiSsid) null else wifiSsid?.takeIf { it.isNotBlank() } ?: existing?.wifiSsid,
        )
        // When the merged entry equals the stored one, both the state update and the preferences
        // write are skipped.
        if (existing == updated) return
        // A new serial is appended at the end, and a known serial is replaced in place, so the
        // list order holds.
        saved = if (existing == null) saved + updated else saved.map { if (it.serial == serial) updated else it }
        persist()
    }
    fun clearDiagnosticHistory(serial: String) = connection.clearHistory(serial)

    // --- Diagnostics and video forwarders. ---
    fun refreshDiagnosticsState() = connection.refreshDiagnosticsState()
    fun setVideoStreamEnabled(enabled: Boolean) = connection.setVideoStreamEnabled(enabled)
    fun reportFirstVideoFrame() = connection.reportFirstVideoFrame()
    fun reportRenderedVideoSize(width: Int, height: Int) = connection.reportRenderedVideoSize(width, height)
    fun refreshVideoStats() = connection.refreshVideoStats()

    /**
     * Forwards joystick axes to the robot. Unlike the diagnostics forwarders above, this drives the robot.
     */
    fun sendJoystickAxes(x: Float, y: Float, z: Float, r: Float) = connection.sendJoystickAxes(x, y, z, r)
    fun sendControlButton(button: RobotControlBit): Boolean = connection.sendControlButton(button)
    fun sendControlReset() = connection.sendControlReset()
    fun sendAutoCharging(command: RobotAutoChargingCommand): Boolean = connection.sendAutoCharging(command)

    /** Forgets a saved device, disconnecting first if it is the current one, and clears its history. */
    fun remove(serial: String) {
        if (saved.none { it.serial == serial }) return
        // The pairing is disconnected before its history is cleared and the entry is dropped.
        if (connection.phase.value.serial == serial) disconnect()
        connection.clearHistory(serial, forgetDismissed = true)
        saved = saved.filterNot { it.serial == serial }
        persist()
    }

    private fun persist() {
        val json = JSONArray()
        // org.json's put with a null value removes the key, so null fields are simply left out of
        // the entry.
        saved.forEach { device ->
            json.put(JSONObject()
                .put("serial", device.serial)
                .put("model", device.model)
                .put("lanIp", device.lanIp)
                .put("wifiSsid", device.wifiSsid))
        }
        // The whole list is rewritten under one key on every change.
        preferences.edit { putString("saved_serials", json.toString()) }
    }

    private fun readDevices(): List<SavedDevice> {
        // A missing key yields an empty list.
        val json = JSONArray(preferences.getString("saved_serials", "[]") ?: "[]")
        val devices = mutableListOf<SavedDevice>()
        for (index in 0 until json.length()) {
            // An object without a serial is dropped. Missing fields read as "" through optString
            // and become null. A bare string entry becomes a serial-only device, and any other
            // type is ignored.
            when (val value = json.opt(index)) {
                is JSONObject -> value.optString("serial").takeIf { it.isNotBlank() }?.let { serial ->
                    devices += SavedDevice(
                        serial = serial,
                        model = value.optString("model").takeIf { it.isNotBlank() },
                        lanIp = value.optString("lanIp").takeIf { it.isNotBlank() },
                        wifiSsid = value.optString("wifiSsid").takeIf { it.isNotBlank() },
                    )
                }
                is String -> devices += SavedDevice(value, null)
            }
        }
        return devices
    }

    override fun onCleared() = connection.close()
}
