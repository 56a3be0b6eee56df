/*
 * Sends configuration commands to a paired robot and turns its acknowledgements into user-facing
 * outcomes. Each command checks the shared pairing phase, builds a JSON payload and passes it to
 * sendDeviceControl. That method wraps the payload in a topic envelope and posts it to the worker
 * handler, where the current Session sends it and completes a deferred when a matching ack
 * arrives. Callers suspend on that deferred with a timeout, and a null result means either that no
 * session took the request or that no ack came in time. Session calls here always run inside
 * worker posts, which read current when they run.
 */
package com.evnevik.blackpanther

import android.os.Handler
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

class RobotPairing {
    /**
     * Volatile so that a replaced or cleared session is seen by whichever thread reads it next.
     */
    @Volatile private var current: Session? = null
    private val worker: Handler
    private val state: MutableStateFlow<PairingPhase>

    suspend fun updateApPassword(oldPassword: String, newPassword: String): DeviceCommandOutcome {
        // The link type is captured before sending because the ack branch below needs it after the
        // connection may already have dropped; any phase other than Connected fails without
        // sending.
        val viaLan = (state.value as? PairingPhase.Connected)?.isViaLan() ?: return DeviceCommandOutcome(
            false,
            "设备未连接，请先连接设备后再修改。",
        )

        val payload = JSONObject()
            .put("version", "0.1")
            .put("type", "set_ap_password")
            .put("old_psw", oldPassword)
            .put("psw", newPassword)

        val ack = sendDeviceControl(
            topic = "wifi_control",
            payload = payload,
            matchingCategories = setOf(DeviceControlAckCategory.ApPassword),
            timeoutMs = 10_000,
        )

        return when {
            // On a direct hotspot link, losing the connection without an ack counts as success.
            ack == null && !viaLan && state.value !is PairingPhase.Connected -> DeviceCommandOutcome(
                true,
                "热点密码已更新，请在系统 Wi-Fi 中使用新密码重新连接。",
            )
            // Any other missing ack counts as a timeout, for example on a LAN link or when the
            // hotspot link is still up.
            ack == null -> DeviceCommandOutcome(
                false,
                "修改热点密码超时，请核对原密码并重试。",
            )
            !ack.succeeded -> DeviceCommandOutcome(
                false,
                localizedControlError(ack.message, "修改失败，请核对原密码是否正确。"),
            )
            else -> DeviceCommandOutcome(
                true,
                "热点密码已更新，请在系统 Wi-Fi 中使用新密码重新连接。",
            )
        }
    }

    suspend fun syncPhoneTimezone(): DeviceCommandOutcome {
        val timezone = TimeZone.getDefault().id
        // An empty locale country becomes null, so no country_code is sent at all.
        val countryCode = Locale.getDefault().country.trim().ifEmpty { null }
        return setRobotTimezone(timezone, countryCode)
    }

    suspend fun setRobotTimezone(timezone: String, countryCode: String? = null): DeviceCommandOutcome {
        if (state.value !is PairingPhase.Connected) {
            return DeviceCommandOutcome(false, "设备未连接，请先连接设备后再设置时区。")
        }

        val normalizedTimezone = timezone.trim()
        if (normalizedTimezone.isEmpty()) return DeviceCommandOutcome(false, "无效的时区标识。")

        val payload = JSONObject()
            .put("version", 1)
            .put("type", "timezone")
            .put("timezone", normalizedTimezone)
            .put("timestamp_ms", System.currentTimeMillis())

        // A blank caller value such as " " trims to empty, becomes null and leaves the key out of
        // the payload.
        val normalizedCountry = countryCode?.trim()?.ifEmpty { null }
        if (normalizedCountry != null) payload.put("country_code", normalizedCountry)

        val ack = sendDeviceControl(
            topic = "system_config",
            payload = payload,
            matchingCategories = setOf(DeviceControlAckCategory.Timezone),
            timeoutMs = 8_000,
        ) ?: return DeviceCommandOutcome(
            false,
            "设置时区超时，请确认设备在线后重试。",
        )

        if (!ack.succeeded) {
            return DeviceCommandOutcome(
                false,
                localizedControlError(ack.message, "时区设置失败，请稍后重试。"),
            )
        }

        // The session's cached timezone is updated only after a successful ack, and the HTTP state
        // is refreshed after that on the worker thread.
        worker.post {
            current?.applyConfirmedTimezone(normalizedTimezone, normalizedCountry)
            current?.refreshHttpState(true)
        }

        return DeviceCommandOutcome(
            true,
            "已切换机器狗时区为 $normalizedTimezone",
        )
    }

    internal suspend fun refreshWifiHttpAsync(): RobotWifiStatusSnapshot? {
        val result = CompletableDeferred<RobotWifiStatusSnapshot?>()
        worker.post {
            val session = current
            // With no session the deferred completes with null at once, so the caller does not
            // wait out the 4000 ms timeout.
            if (session == null) {
                result.complete(null)
                return@post
            }
            session.refreshWifiHttpStatus(result)
        }
        return withTimeoutOrNull(4_000) { result.await() }
    }

    private suspend fun sendDeviceControl(
        topic: String,
        payload: JSONObject,
        matchingCategories: Set<DeviceControlAckCategory>,
        timeoutMs: Long,
    ): DeviceControlAck? {
        val result = CompletableDeferred<DeviceControlAck?>()
        val envelope = JSONObject()
            .put("topic", topic)
            .put("payload", payload)

        worker.post {
            // A false return, or a null one when there is no session, completes the deferred with
            // null right away instead of waiting out timeoutMs.
            val accepted = current?.sendDeviceControlRequest(envelope, matchingCategories, result) == true
            if (!accepted) result.complete(null)
        }

        val ack = withTimeoutOrNull(timeoutMs) { result.await() }
        if (ack == null) {
            // Drop the waiter so a late ack is not delivered to an abandoned request.
            worker.post { current?.removePendingWaiter(result) }
        }
        return ack
    }

}
