/*
 * Sends Wi-Fi commands to a paired robot as JSON payloads on the wifi_control topic and turns each
 * acknowledgement into a DeviceCommandOutcome with a user-facing message. Every command first
 * checks that the pairing phase is Connected, then waits for an ack of one matching category
 * within a timeout. A null result means no ack arrived in time. On success, disconnect and forget
 * patch the local Wi-Fi state before calling refreshRobotWifi, so the UI shows the change before
 * the robot's next report.
 */
package com.evnevik.blackpanther

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

// Coroutine commands that connect, disconnect and forget a robot's Wi-Fi network.
// Members used here but declared elsewhere in the class:
//   suspend fun refreshRobotWifi(includeScan: Boolean)
//   suspend fun sendDeviceControl(topic: String, payload: JSONObject, matchingCategories: Set<DeviceControlAckCategory>, timeoutMs: Long): DeviceControlAck?
//   private fun localizedControlError(raw: String, fallback: String): String
class RobotPairing {

    /**
     * Gates every command: only a Connected phase lets a command through, and disconnect also
     * reads its isViaLan flag.
     */
    private val state = MutableStateFlow<PairingPhase>(PairingPhase.Idle)
    /**
     * Local mirror of the robot's Wi-Fi details, changed through update so each edit is an atomic
     * compare-and-set on the current value.
     */
    private val wifiMutableState = MutableStateFlow(RobotWifiState())

    /**
     * 让机器人回连一个已保存的 SSID。
     *
     * 条件：只有已配对连接状态才能执行。成功后延迟 900ms 再刷新状态。
     */
    suspend fun connectSavedRobotWifi(ssid: String): DeviceCommandOutcome {
        if (state.value !is PairingPhase.Connected) {
            return DeviceCommandOutcome(false, "设备未连接，请先连接设备后再操作。")
        }
        val payload = JSONObject()
            .put("version", "0.1")
            .put("type", "connect_saved")
            .put("ssid", ssid)
        // Joining a network gets 15000 ms, nearly twice the 8000 ms used by disconnect and forget;
        // a null ack returns a timeout outcome before any state changes.
        val ack = sendDeviceControl(
            topic = "wifi_control",
            payload = payload,
            matchingCategories = setOf(DeviceControlAckCategory.WifiConnect),
            timeoutMs = 15_000L,
        ) ?: return DeviceCommandOutcome(false, "回连「$ssid」超时，请确认该网络在附近后重试。")
        if (ack.succeeded) {
            // 等待机器人切换网络后再拉取刷新。
            delay(900L)
            refreshRobotWifi(includeScan = false)
            return DeviceCommandOutcome(true, "机器人已回连「$ssid」")
        }
        // On a rejected ack, the robot's raw message goes through localizedControlError, with a
        // fallback that names the SSID.
        return DeviceCommandOutcome(false, localizedControlError(ack.message, "未能回连「$ssid」，请检查网络后重试。"))
    }

    /**
     * 让机器人断开指定的 SSID。已连接状态下才能执行。
     */
    suspend fun disconnectRobotWifi(ssid: String): DeviceCommandOutcome {
        val connected = state.value as? PairingPhase.Connected
            ?: return DeviceCommandOutcome(false, "设备未连接。")
        // Read before sending, because it decides below whether a timeout counts as success.
        val viaLan = connected.isViaLan
        val payload = JSONObject()
            .put("version", "0.1")
            .put("type", "disconnect")
            .put("ssid", ssid)
        val ack = sendDeviceControl(
            topic = "wifi_control",
            payload = payload,
            matchingCategories = setOf(DeviceControlAckCategory.WifiDisconnect),
            timeoutMs = 8_000L,
        )
        // A successful outcome on this path only means the command was sent, not that the robot
        // confirmed the disconnect.
        if (ack == null) {
            // 经局域网连接时，超时视为断开指令已发出。
            return if (viaLan) {
                DeviceCommandOutcome(true, "已发送断开指令，请切换至设备热点重新连接。")
            } else {
                DeviceCommandOutcome(false, "断开「$ssid」超时，请稍后重试。")
            }
        }
        if (ack.succeeded) {
            // 先在本地清除当前连接信息，再刷新。
            wifiMutableState.update { s ->
                s.copy(connectedSsid = null, connectedSignal = null, connectedIp = null)
            }
            // Waits 600 ms, shorter than the 900 ms used after a connect, before pulling fresh
            // status.
            delay(600L)
            refreshRobotWifi(includeScan = false)
            return DeviceCommandOutcome(true, "已断开「$ssid」")
        }
        return DeviceCommandOutcome(false, localizedControlError(ack.message, "断开「$ssid」失败。"))
    }

    /**
     * 从机器人端已保存的 WiFi 列表中移除此 SSID。
     * 若目标 SSID 是当前连接网络，本地同时清除连接信息。
     */
    suspend fun forgetRobotWifi(ssid: String): DeviceCommandOutcome {
        if (state.value !is PairingPhase.Connected) {
            return DeviceCommandOutcome(false, "设备未连接。")
        }
        val payload = JSONObject()
            .put("version", "0.1")
            .put("type", "forget")
            .put("ssid", ssid)
        val ack = sendDeviceControl(
            topic = "wifi_control",
            payload = payload,
            matchingCategories = setOf(DeviceControlAckCategory.WifiForget),
            timeoutMs = 8_000L,
        ) ?: return DeviceCommandOutcome(false, "忘记「$ssid」超时，请稍后重试。")
        if (ack.succeeded) {
            // 立即在本地列表中移除该网络，再刷新。
            wifiMutableState.update { s ->
                val updated = s.savedNetworks.filter { it.ssid != ssid }
                s.copy(
                    savedNetworks = updated,
                    connectedSsid = if (s.connectedSsid == ssid) null else s.connectedSsid,
                    connectedSignal = if (s.connectedSsid == ssid) null else s.connectedSignal,
                    connectedIp = if (s.connectedSsid == ssid) null else s.connectedIp,
                )
            }
            // Refreshes immediately, with no delay, unlike connect and disconnect.
            refreshRobotWifi(includeScan = false)
            return DeviceCommandOutcome(true, "已忘记「$ssid」")
        }
        return DeviceCommandOutcome(false, localizedControlError(ack.message, "未能从机身移除「$ssid」。"))
    }
}
