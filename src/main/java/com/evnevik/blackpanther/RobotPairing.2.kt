/*
 * Manages a robot's Wi-Fi setup over a device control channel, holding a pairing phase and a Wi-Fi
 * view state in two state flows. refreshRobotWifi runs an HTTP probe and two status reads in
 * parallel, folds their acks into the Wi-Fi state, and can then request a scan. connectRobotWifi
 * works only in the Connected phase, sends the credentials, and on success refreshes status
 * without scanning.
 */
package com.evnevik.blackpanther

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

class RobotPairing {
    private val state = MutableStateFlow<PairingPhase>(PairingPhase.Idle())
    private val wifiMutableState = MutableStateFlow(RobotWifiState())
    suspend fun refreshRobotWifi(includeScan: Boolean) {
        // OR-ing with the current flag keeps isScanning true if an earlier scanning refresh is
        // still running.
        wifiMutableState.update { current ->
            current.copy(
                refreshing = true,
                isScanning = includeScan || current.isScanning,
            )
        }

        try {
            // coroutineScope returns only after all three children finish; if one fails, the
            // others are cancelled and the error reaches the finally below.
            coroutineScope {
                val httpProbe = async { probeRobotHttp() }
                val savedStatus = async { readWifiStatusAck() }
                val savedNetworks = async { readSavedNetworkAck() }

                httpProbe.await()
                savedStatus.await()?.let(::applyControlAck)
                savedNetworks.await()?.let { ack ->
                    applyControlAck(ack)
                    wifiMutableState.update { it.copy(savedNetworksLoaded = true) }
                }
            }
            // The scan is sent only after the parallel reads finish, so its ack is applied last.
            if (includeScan) {
                sendDeviceControl(
                    topic = "wifi_control",
                    payload = JSONObject().put("version", "0.1").put("type", "scan"),
                    matchingCategories = setOf(DeviceControlAckCategory.WifiScan),
                    timeoutMs = 12_000L,
                )?.let { ack ->
                    applyControlAck(ack)
                    wifiMutableState.update { it.copy(scanCompleted = true) }
                }
            }
        } finally {
            // This runs even on failure or cancellation. A refresh clears isScanning only if it
            // asked for a scan, so a plain refresh leaves a concurrent scan's flag alone.
            wifiMutableState.update {
                it.copy(
                    refreshing = false,
                    isScanning = if (includeScan) false else it.isScanning,
                )
            }
        }
    }

    suspend fun connectRobotWifi(ssid: String, password: String): DeviceCommandOutcome {
        // Returns before anything is sent unless the phase is Connected.
        if (state.value !is PairingPhase.Connected) {
            return DeviceCommandOutcome(false, "设备未连接，请先连接设备后再操作。")
        }

        val payload = JSONObject()
            .put("version", "0.1")
            .put("type", "connect")
            .put("ssid", ssid)
            .put("psw", password)
        // A null ack, after up to 15 000 ms, is reported as a timeout.
        val ack = sendDeviceControl(
            topic = "wifi_control",
            payload = payload,
            matchingCategories = setOf(DeviceControlAckCategory.WifiConnect),
            timeoutMs = 15_000L,
        ) ?: return DeviceCommandOutcome(false, "连接「$ssid」超时，请确认密码正确且信号稳定后重试。")

        if (!ack.succeeded) {
            return DeviceCommandOutcome(
                false,
                localizedControlError(ack.message, "无法连接到「$ssid」，请检查密码后重试。"),
            )
        }

        // Waits 900 ms, then re-reads status without a scan before reporting success.
        delay(900)
        refreshRobotWifi(includeScan = false)
        return DeviceCommandOutcome(true, "机器人已连入「$ssid」")
    }

}
