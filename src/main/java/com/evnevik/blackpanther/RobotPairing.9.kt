/*
 * Tracks one pairing attempt with a robot and publishes its progress to the injected state flows.
 * A Session gathers robot status from WebSocket probes, WebRTC data channels and HTTP polling of
 * /api/state and /api/wifi-status on port 8080, and merges it into its own fields.
 * publishConnected turns those fields into a PairingPhase.Connected, which also updates the Wi-Fi
 * state and the remembered target serial and IP. fail calls dispose to stop the worker timers,
 * HTTP calls, sockets, ack waiters and peer. It then moves to Reconnecting, a silent reconnect,
 * Idle or Failed. The outer fields outlive any single session and carry state from one session to
 * the next.
 */
package com.evnevik.blackpanther

import android.os.Handler
import android.os.SystemClock
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlin.math.roundToInt
import okhttp3.Call
import okhttp3.Request
import okhttp3.WebSocket
import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.VideoTrack

/**
 * Timers are Runnables posted on worker. Each Session removes its own Runnables from worker in
 * dispose, so the instances it receives must be the ones that were posted.
 */
internal class RobotPairing(
    val worker: Handler,
    private val state: MutableStateFlow<PairingPhase>,
    private val wifiMutableState: MutableStateFlow<RobotWifiState>,
    val videoTrackState: MutableStateFlow<VideoTrack?>,
    private val videoMetricsState: MutableStateFlow<RobotVideoStreamMetrics>,
    val diagnosticsStore: RobotDiagnosticsStore,
) {
    /**
     * dispose uses signal("sys", "hangup", "") to build the hangup message, a JSON object with
     * step sys, type hangup and empty data.
     */
    private companion object {
        // 信令消息：{"step": ..., "type": ..., "data": ...}
        fun signal(step: String, type: String, data: Any): String =
            JSONObject().put("step", step).put("type", type).put("data", data).toString()
    }

    /**
     * Holds one attempt for serial. The lists passed in belong to this session and are emptied by
     * dispose.
     */
    inner class Session(
        val serial: String,
        // 静默重连会话沿用的上一次 Connected 状态；普通配对为 null。
        private val silentPrevious: PairingPhase.Connected?,
        private val probes: MutableList<Probe>,
        private val channels: MutableList<DataChannel>,
        private val pendingAckWaiters: MutableList<Pair<Set<DeviceControlAckCategory>, CompletableDeferred<DeviceControlAck?>>>,
        private val fallbackProbe: Runnable,
        private val offerFallback: Runnable,
        val timeout: Runnable,
        // 数据通道断开后的宽限期 runnable。
        val disconnectGrace: Runnable,
    ) {
        /**
         * A non-null peer at dispose time is what decides whether a hangup is sent before the
         * socket closes.
         */
        private var peer: PeerConnection? = null
        private var factory: PeerConnectionFactory? = null
        /**
         * Used as the host in both HTTP URLs and published as lanIp.
         */
        var activeHost: String? = null
        /**
         * sendActive goes through this probe. On dispose, only this probe gets the hangup and a
         * graceful close, and only if it is not finished.
         */
        private var activeProbe: Probe? = null
        var model: String? = null
        var statusText: String? = null
        /**
         * Status fields stay null until the robot reports them. A snapshot with a null value
         * leaves the stored value unchanged.
         */
        var battery: Int? = null
        var temperature: Int? = null
        var batteryTemp: Double? = null
        var motorMaxTemp: Double? = null
        var driverMaxTemp: Double? = null
        var hardEstop: Boolean? = null
        var controlLocked: Boolean? = null
        var chargerConnected: Boolean? = null
        var chargingState: String? = null
        var chargingErrorCode: String? = null
        var wifiSsid: String? = null
        var wifiConnected: Boolean? = null
        var discoveredLanIp: String? = null
        private var hotspotSuffix: String? = null
        private var robotCountryCode: String? = null
        // 机器人时区；null 表示尚未上报。
        private var robotTimezone: String? = null
        private var robotTimezoneText: String? = null
        /**
         * Monotonic time of the last status change. applyHttpStateSnapshot bumps it when a
         * snapshot changes something.
         */
        var lastStatusElapsedMs = 0L
        private var lanHttpCall: okhttp3.Call? = null
        // 进行中的 /api/state 请求；非空时不再发起新请求。
        var stateHttpCall: okhttp3.Call? = null
        // 上次发起 /api/state 请求的时间（elapsedRealtime），用于节流。
        private var lastStateHttpElapsedMs = 0L
        var skillId: Int? = null
        var compositeGait: Int? = null
        var rawGait: Int? = null
        var posturePitch: Double? = null
        var postureHeight: Double? = null
        var faultCount = 0
        var activeFaultCodes: List<String>? = null
        /**
         * Gates both refreshHttpState and republishing from HTTP snapshots.
         */
        var hasStatus = false
        /**
         * Together with lastPublishedWallMs, used for the 1-second dedup in publishConnected,
         * measured on the wall clock.
         */
        private var lastPublishedInfo: PairingPhase.Connected? = null
        private var lastPublishedWallMs: Long = 0L
        /**
         * dispose clears it.
         */
        private var sessionClaimedProbe: Probe? = null

        /**
         * If the socket is missing or send returns false, the probe is handed to
         * handleProbeFailure. Finished probes are skipped silently.
         */
        fun send(message: String, probe: Probe) {
            if (probe.finished) return
            if (probe.socket?.send(message) != true) handleProbeFailure(probe, "设备信令连接已中断。")
        }

        private fun sendActive(message: String) {
            activeProbe?.let { send(message, it) }
        }

        /**
         * No throttle applies here. The call is stored in lanHttpCall so dispose can cancel it,
         * and the callback receives the deferred to complete.
         */
        fun refreshWifiHttpStatus(deferred: CompletableDeferred<RobotWifiStatusSnapshot>) {
            val request = Request.Builder()
                .url("http://$activeHost:8080/api/wifi-status")
                .header("Cache-Control", "no-cache, no-store")
                .build()
            val newHttpCall = wifiBoundClient().newCall(request)
            lanHttpCall = newHttpCall
            newHttpCall.enqueue(WifiHttpStatusCallback(deferred, this, this@RobotPairing))
        }

        // 通过 Wi-Fi 绑定的客户端请求 /api/state。
        // 仅在已收到状态且没有进行中的请求时发起；force=false 时 2 秒内最多一次。
        fun refreshHttpState(force: Boolean = false) {
            if (!hasStatus || stateHttpCall != null) return
            // Example: last request at 10_000 ms, now 11_500 → skipped; now 12_000 → sent. force
            // skips only this check, not the in-flight guard.
            val now = SystemClock.elapsedRealtime()
            if (!force && now - lastStateHttpElapsedMs < 2_000L) return
            // The timestamp is recorded before the request, so a request that fails still counts
            // toward the throttle.
            lastStateHttpElapsedMs = now
            val request = Request.Builder()
                .url("http://$activeHost:8080/api/state")
                .header("Cache-Control", "no-cache, no-store")
                .build()
            val newCall = wifiBoundClient().newCall(request)
            // Assigned before enqueue so the in-flight guard at the top applies immediately.
            stateHttpCall = newCall
            newCall.enqueue(HttpStateCallback(this))
        }

        // 合并 /api/state 快照：只写入存在且有变化的字段；有变化且已收到状态时重新发布 Connected。
        fun applyHttpStateSnapshot(snapshot: HttpRobotStateSnapshot) {
            var hasChanged = false
            // Example: battery 80 stored, snapshot battery null → stays 80; snapshot 75 → becomes
            // 75 and marks a change.
            if (snapshot.battery != null && snapshot.battery != battery) {
                battery = snapshot.battery
                hasChanged = true
            }
            if (snapshot.batteryTemp != null && snapshot.batteryTemp != batteryTemp) {
                batteryTemp = snapshot.batteryTemp
                hasChanged = true
            }
            // 电机/驱动温度按字段是否出现来写入，缺失时保留上一次的值。
            if (snapshot.motorTempPresent && snapshot.motorMaxTemp != motorMaxTemp) {
                motorMaxTemp = snapshot.motorMaxTemp
                hasChanged = true
            }
            if (snapshot.driverTempPresent && snapshot.driverMaxTemp != driverMaxTemp) {
                driverMaxTemp = snapshot.driverMaxTemp
                hasChanged = true
            }
            if (snapshot.chargerConnected != null && snapshot.chargerConnected != chargerConnected) {
                chargerConnected = snapshot.chargerConnected
                hasChanged = true
            }
            if (snapshot.hardEstop != null && snapshot.hardEstop != hardEstop) {
                hardEstop = snapshot.hardEstop
                hasChanged = true
            }
            if (snapshot.controlLocked != null && snapshot.controlLocked != controlLocked) {
                controlLocked = snapshot.controlLocked
                hasChanged = true
            }
            if (snapshot.skillId != null && snapshot.skillId != skillId) {
                skillId = snapshot.skillId
                hasChanged = true
            }
            if (snapshot.compositeGait != null && snapshot.compositeGait != compositeGait) {
                compositeGait = snapshot.compositeGait
                hasChanged = true
            }
            if (snapshot.posturePitch != null && snapshot.posturePitch != posturePitch) {
                posturePitch = snapshot.posturePitch
                hasChanged = true
            }
            if (snapshot.timezoneId != null && snapshot.timezoneId != robotTimezone) {
                robotTimezone = snapshot.timezoneId
                hasChanged = true
            }
            if (snapshot.timezoneText != null && snapshot.timezoneText != robotTimezoneText) {
                robotTimezoneText = snapshot.timezoneText
                hasChanged = true
            }
            if (snapshot.countryCode != null && snapshot.countryCode != robotCountryCode) {
                robotCountryCode = snapshot.countryCode
                hasChanged = true
            }
            if (snapshot.hotspotSuffix != null && snapshot.hotspotSuffix != hotspotSuffix) {
                hotspotSuffix = snapshot.hotspotSuffix
                hasChanged = true
            }
            // 只统计未清除的故障；code 缺失时退用非空的 displayLabel。
            val records = snapshot.faultRecords
            if (records != null) {
                val newActiveFaults = records.filter { !it.isCleared }
                // Example: records E1 (active), a record with null code and label "Overheat"
                // (active), and one cleared record → ["E1", "Overheat"] with a count of 2. A
                // record with no code and an empty label counts but adds no code.
                val withCode = newActiveFaults.mapNotNull { it.code ?: it.displayLabel.takeIf { l -> l.isNotEmpty() } }
                // List equality is used here, so the same codes in a different order also count as
                // a change.
                if (withCode != activeFaultCodes || newActiveFaults.size != faultCount) {
                    activeFaultCodes = withCode
                    faultCount = newActiveFaults.size
                    hasChanged = true
                }
            }
            // 温度依次取电池温度、电机最高温度、驱动最高温度。
            val motorTempCandidate = batteryTemp ?: motorMaxTemp ?: driverMaxTemp
            // Example: batteryTemp null and motorMaxTemp 41.6 → temperature 42.
            val newTemperature = motorTempCandidate?.roundToInt()
            if (newTemperature != temperature) {
                temperature = newTemperature
                hasChanged = true
            }
            // HTTP 快照里的急停和故障记录也交给诊断缓存。
            if (snapshot.hardEstop != null || records != null) {
                // faultRecordsPresent lets the store tell an absent list apart from an empty one.
                diagnosticsStore.ingest(
                    DiagnosticSample(
                        serial = serial,
                        hardEstop = snapshot.hardEstop,
                        faultRecords = records,
                        faultRecordsPresent = records != null,
                    ),
                )
            }
            // Changes that arrive before the first status are stored but not published. force=true
            // bypasses the 1-second dedup.
            if (hasChanged && hasStatus) {
                lastStatusElapsedMs = SystemClock.elapsedRealtime()
                publishConnected(force = true)
            }
        }

        /**
         * force defaults to true, so only callers that pass false get the dedup. updatedAtMillis
         * uses the wall clock.
         */
        fun publishConnected(force: Boolean = true) {
            val now = System.currentTimeMillis()
            val newInfo = PairingPhase.Connected(
                serial = serial,
                model = model,
                battery = battery,
                batteryTemperature = batteryTemp,
                motorTemperature = motorMaxTemp,
                driverTemperature = driverMaxTemp,
                status = statusText,
                temperature = temperature,
                faultCount = faultCount,
                activeFaultCodes = activeFaultCodes,
                hardEstop = hardEstop,
                controlLocked = controlLocked,
                chargerConnected = chargerConnected,
                chargingState = chargingState,
                chargingErrorCode = chargingErrorCode,
                updatedAtMillis = now,
                lanIp = activeHost,
                discoveredLanIp = discoveredLanIp,
                ssid = wifiSsid,
                hotspotConnected = wifiConnected,
                timezone = robotTimezone,
                timezoneText = robotTimezoneText,
                countryCode = robotCountryCode,
                hotspotSuffix = hotspotSuffix,
                skillId = skillId,
                compositeGait = compositeGait,
                rawGait = rawGait,
                posturePitch = posturePitch,
                postureHeight = postureHeight,
            )
            // 非强制发布时，语义未变且距上次发布不足 1 秒则跳过，减少 StateFlow 频繁发射。
            val previous = lastPublishedInfo
            // Example: force false, same semantics, 600 ms since the last publish → return. Wi-Fi
            // state, desiredSerial and state are all left untouched.
            if (
                !force &&
                previous != null &&
                newInfo.matchesSemantics(previous) &&
                now - lastPublishedWallMs < 1_000L
            ) {
                return
            }
            lastPublishedInfo = newInfo
            lastPublishedWallMs = now
            // fail reads these outer fields to aim a silent reconnect. A null discoveredLanIp
            // keeps the earlier desiredLanIp.
            desiredSerial = serial
            discoveredLanIp?.let { desiredLanIp = it }
            wifiMutableState.update { current ->
                if (wifiConnected == false) {
                    // 机器人 Wi-Fi 断开：清空前三个字段（含已连接的 SSID 和 IP），其余保持不变。
                    current.copy(connectedSsid = null, null, connectedIp = null)
                } else {
                    // Null session values keep what the Wi-Fi state already holds.
                    current.copy(
                        connectedSsid = wifiSsid ?: current.connectedSsid,
                        connectedIp = discoveredLanIp ?: current.connectedIp,
                    )
                }
            }
            // lastConnected is written before the emission, and fail compares it by serial to
            // decide whether to reconnect.
            lastConnected = newInfo
            state.value = newInfo
        }

        /**
         * The channel is kept in channels, which belongs to this session.
         */
        fun attach(channel: DataChannel) {
            channels += channel
            channel.registerObserver(ChannelObserver(channel, this@RobotPairing))
            // 通道在挂上观察者前可能已经打开，补一次打开处理。
            if (channel.state() == DataChannel.State.OPEN) handleChannelOpen(channel)
        }

        /**
         * Clears the outer current session, the video track, the metrics and both frame counters
         * before dispose, so observers stop seeing video from this session first.
         */
        fun fail(reason: String) {
            val currentPhase = state.value
            // 失败 stage 取决于当前阶段：Syncing 失败归为 WaitingForStatus，
            // 已连接/重连中归为 Disconnected，其余归为 Connecting。
            val stage = when {
                currentPhase is PairingPhase.Syncing -> FailureStage.WaitingForStatus
                currentPhase is PairingPhase.Connected || currentPhase is PairingPhase.Reconnecting ->
                    FailureStage.Disconnected
                else -> FailureStage.Connecting
            }
            current = null
            videoTrackState.value = null
            videoMetricsState.value = RobotVideoStreamMetrics()
            lastKnownFramesDecoded = 0
            videoStreamBaselineDecoded = 0
            dispose()
            // Only a Connected record for this same serial qualifies; a record from another robot
            // yields null.
            val previous = lastConnected?.takeIf { it.serial == serial }
            // 同一设备连接后断开：APP 在后台则转 Reconnecting；
            // 在前台且不是静默重连会话则立即发起静默重连。
            if (previous != null && stage == FailureStage.Disconnected) {
                if (isInBackground) {
                    state.value = PairingPhase.Reconnecting(previous)
                    return
                }
                // A silent reconnect session never starts another one. In the foreground its
                // Disconnected failure falls through to Idle. The target IP prefers desiredLanIp,
                // otherwise the last published lanIp.
                if (silentPrevious == null) {
                    beginSilentReconnect(serial, desiredLanIp ?: previous.lanIp, previous)
                    return
                }
            }
            // 静默重连会话失败回到 Idle；其余失败转 Failed 让用户感知。
            if (silentPrevious != null) {
                desiredSerial = null
                lastConnected = null
                state.value = PairingPhase.Idle
            } else {
                desiredSerial = null
                lastConnected = null
                state.value = PairingPhase.Failed(serial, reason, stage)
            }
        }

        /**
         * Pending timers are removed first so none of them runs against a torn-down session.
         */
        fun dispose() {
            worker.removeCallbacks(timeout)
            worker.removeCallbacks(fallbackProbe)
            worker.removeCallbacks(offerFallback)
            worker.removeCallbacks(disconnectGrace)
            sessionClaimedProbe = null
            lanHttpCall?.cancel()
            lanHttpCall = null
            stateHttpCall?.cancel()
            stateHttpCall = null
            // Close code 1000 is the normal WebSocket closure. If close returns false, the socket
            // is cancelled instead.
            activeProbe?.takeUnless { it.finished }?.let { probe ->
                if (peer != null) probe.socket?.send(signal("sys", "hangup", ""))
                if (probe.socket?.close(1000, null) != true) probe.socket?.cancel()
            }
            // Every probe is marked finished, so later send calls become no-ops.
            probes.forEach { probe ->
                probe.finished = true
                probe.socket?.cancel()
                probe.socket = null
            }
            probes.clear()
            activeProbe = null
            pendingAckWaiters.forEach { (_, deferred) -> deferred.complete(null) }
            pendingAckWaiters.clear()
            // The peer is released before its factory is disposed.
            resetPeer()
            factory?.dispose()
            factory = null
        }

        /**
         * Handshake flags for one candidate host. finished makes send ignore the probe.
         */
        inner class Probe(val host: String) {
            var socket: WebSocket? = null
            var opened = false
            var sessionRequested = false
            var sessionAccepted = false
            var finished = false
        }
    }

    @Volatile
    var current: Session? = null

    /**
     * Remembered target IP and serial, kept across sessions for silent reconnects. fail clears
     * desiredSerial on a final failure.
     */
    private var desiredLanIp: String? = null
    private var desiredSerial: String? = null
    /**
     * In fail, true means a dropped connection goes to Reconnecting instead of an immediate silent
     * reconnect.
     */
    private var isInBackground = false
    private var lastConnected: PairingPhase.Connected? = null

    /**
     * fail resets this counter and videoStreamBaselineDecoded to 0 along with the video track.
     */
    @Volatile
    private var lastKnownFramesDecoded = 0

    @Volatile
    private var videoStreamBaselineDecoded = 0
}
