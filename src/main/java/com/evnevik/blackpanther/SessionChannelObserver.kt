/*
 * Reacts to one WebRTC data channel of a pairing session, with every reaction running inside
 * session.dispatch. State changes update the per-label open flags or fail the session. Each buffer
 * is decoded by DeviceStatusFrame.decode and then follows one of three paths: a control
 * acknowledgement, a fault-only update, or a full status frame. Only a full frame makes this
 * channel the status channel, cancels the timeout and grace callbacks on pairing.worker, and
 * republishes.
 */
package com.evnevik.blackpanther

import android.os.SystemClock
import kotlin.math.roundToInt
import org.webrtc.DataChannel

/**
 * Attaches to one device data channel and translates its lifecycle/messages
 * into session state. Only a close of the status channel tears down the
 * session; remote_control and device_control closing just update their
 * open flags.
 */
class SessionChannelObserver(
    private val session: RobotPairing.Session,
    private val channel: DataChannel,
    private val pairing: RobotPairing,
) : DataChannel.Observer {
    override fun onBufferedAmountChange(previousAmount: Long) {}

    override fun onStateChange() {
        session.dispatch {
            if (channel.state() == DataChannel.State.OPEN) {
                session.handleChannelOpen(channel)
            } else {
                // Only fail the whole session when the status channel itself
                // closed.
                if (channel.label() == "remote_control") {
                    // The flag is recomputed through activeChannel instead of being cleared
                    // outright, so it reflects whatever that lookup still returns for the label.
                    session.isRemoteControlOpen = session.activeChannel("remote_control", null) != null
                } else if (channel.label() == "device_control") {
                    session.isDeviceControlOpen = session.activeChannel("device_control", null) != null
                }
                // This is an identity check. statusChannel is only assigned when a full status
                // frame arrives, so a channel that never delivered one cannot end the session
                // here.
                if (channel === session.statusChannel) {
                    session.fail("与设备的状态通道已断开。")
                }
            }
        }
    }

    override fun onMessage(buffer: DataChannel.Buffer) {
        // When decode returns null, the frame is dropped before dispatch and the session is left
        // untouched.
        val update = DeviceStatusFrame.decode(buffer, session.hotspotHost) ?: return

        session.dispatch {
            // An acknowledgement ends processing of the frame, so no status or fault fields it may
            // carry are applied.
            update.controlAck?.let { ack ->
                when (val kind = ack.kind) {
                    is DeviceControlAckKind.WifiStatus -> {
                        val snapshot = kind.snapshot
                        var changed = false
                        // connected is nullable. A null value falls to the else branch, where only
                        // non-null snapshot values are written.
                        if (snapshot.connected == false) {
                            if (session.wifiConnected != false) {
                                session.wifiConnected = false
                                changed = true
                            }
                            if (session.wifiSsid != null) {
                                session.wifiSsid = null
                                changed = true
                            }
                            // The LAN IP is forgotten only while activeHost is the hotspot host.
                            // Otherwise it stays cached.
                            if (session.activeHost == session.hotspotHost &&
                                session.discoveredLanIp != null
                            ) {
                                session.discoveredLanIp = null
                                changed = true
                            }
                        } else {
                            if (snapshot.connected == true && session.wifiConnected != true) {
                                session.wifiConnected = true
                                changed = true
                            }
                            if (snapshot.lanIp != null && snapshot.lanIp != session.discoveredLanIp) {
                                session.discoveredLanIp = snapshot.lanIp
                                changed = true
                            }
                            if (snapshot.ssid != null && snapshot.ssid != session.wifiSsid) {
                                session.wifiSsid = snapshot.ssid
                                changed = true
                            }
                        }
                        // Only republish when the wifi state actually changed.
                        if (changed && session.hasStatus) session.publishConnected(true)
                    }
                    else -> Unit
                }
                // Every acknowledgement, wifi or not, reaches applyControlAck and then resolves
                // pending waiters, after the wifi fields above are updated.
                pairing.applyControlAck(ack)
                session.resolvePendingWaiters(ack)
                return@dispatch
            }

            if (update.isFaultOnly) {
                var changed = false
                // A record list takes precedence over a bare count. The let block ends in Unit, so
                // the ?: fallback runs only when faultRecords is null. For example, three records
                // with one cleared give a faultCount of 2.
                update.faultRecords?.let { faults ->
                    val filtered = faults.filter { !it.isCleared }
                    // A record with a null code and an empty label yields no entry in
                    // activeFaultCodes, but it is still counted in faultCount.
                    session.activeFaultCodes = filtered.mapNotNull { it.code ?: it.displayLabel.ifEmpty { null } }
                    session.faultCount = filtered.size
                    changed = true
                    pairing.diagnosticsStore.ingest(
                        DiagnosticSample(
                            serial = session.serial,
                            faultRecords = faults,
                            faultSnapshotComplete = update.faultSnapshotComplete,
                        ),
                    )
                    if (faults.any { !it.hasLocalizedDetails }) {
                        session.refreshHttpState(false)
                    }
                } ?: update.faultCount?.let {
                    session.faultCount = it
                    // Only a count of zero clears the cached codes. A nonzero count leaves the
                    // previous codes in place.
                    if (session.faultCount == 0) session.activeFaultCodes = emptyList()
                    changed = true
                }
                // Publishing requires hasStatus, so fault frames that arrive before the first full
                // status frame are stored but not announced.
                if (changed && session.hasStatus) {
                    session.lastStatusElapsedMs = SystemClock.elapsedRealtime()
                    session.publishConnected(true)
                }
                return@dispatch
            }

            session.statusChannel = channel
            session.hasStatus = true
            session.lastStatusElapsedMs = SystemClock.elapsedRealtime()
            // Cancelling disconnectGrace here undoes any grace callback that SessionPeerObserver
            // posted on DISCONNECTED, as long as status frames keep arriving.
            pairing.worker.removeCallbacks(session.timeout)
            pairing.worker.removeCallbacks(session.disconnectGrace)

            session.model = update.model ?: session.model
            session.battery = update.battery ?: session.battery
            update.batteryTemp?.let { session.batteryTemp = it }
            // Here the presence flag, not the value, decides whether the cached field is
            // overwritten.
            if (update.motorTempPresent) session.motorMaxTemp = update.motorMaxTemp
            if (update.driverTempPresent) session.driverMaxTemp = update.driverMaxTemp
            session.statusText = update.status ?: session.statusText
            update.hardEstop?.let { session.hardEstop = it }
            update.controlLocked?.let { session.controlLocked = it }
            update.skillId?.let { session.skillId = it }
            // Absent fields keep their last cached value.
            update.compositeGait?.let { session.compositeGait = it }
            update.rawGait?.let { session.rawGait = it }
            update.posturePitch?.let { session.posturePitch = it }
            update.postureHeight?.let { session.postureHeight = it }
            update.chargerConnected?.let { session.chargerConnected = it }
            update.chargingState?.let { session.chargingState = it }
            if (update.chargingErrorPresent) {
                session.chargingErrorCode = update.chargingErrorCode
            }
            update.faultRecords?.let { faults ->
                val activeFaultRecords = faults.filter { !it.isCleared }
                session.activeFaultCodes = activeFaultRecords.mapNotNull { it.code ?: it.displayLabel.ifEmpty { null } }
                session.faultCount = activeFaultRecords.size
            } ?: update.faultCount?.let {
                session.faultCount = it
                if (it == 0) session.activeFaultCodes = emptyList()
            }
            // The battery, motor and driver temperatures are checked in that order, and the first
            // non-null one wins. For example, a null battery temperature and a motor temperature
            // of 41.6 give 42 via roundToInt.
            val temperatureValues = listOfNotNull(session.batteryTemp, session.motorMaxTemp, session.driverMaxTemp)
            session.temperature = temperatureValues.firstOrNull()?.let { it.roundToInt() }

            // A status frame without wifi fields leaves the cached values
            // untouched.
            if (update.wifiConnected == false) {
                session.wifiConnected = false
                session.wifiSsid = null
                if (session.activeHost == session.hotspotHost) {
                    session.discoveredLanIp = null
                }
            } else {
                // Unlike the acknowledgement path, this branch overwrites without comparing, and
                // it can only set the LAN IP and SSID, never clear them.
                if (update.wifiConnected == true) session.wifiConnected = true
                update.lanIp?.let { session.discoveredLanIp = it }
                update.wifiSsid?.let { session.wifiSsid = it }
            }
            // A null diagnostic sample is skipped. The LAN HTTP query and the publish still run
            // for every full status frame.
            update.toDiagnosticSample(session.serial)?.let(pairing.diagnosticsStore::ingest)
            session.queryLanHttpIfNeeded()
            session.publishConnected(false)
        }
    }
}
