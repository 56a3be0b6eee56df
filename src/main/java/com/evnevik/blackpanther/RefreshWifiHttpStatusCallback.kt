/*
 * Handles the reply to an HTTP WiFi status request. The decoded snapshot goes to the pairing, is
 * copied into the session's WiFi fields inside dispatch, and is delivered to an optional waiting
 * deferred.
 */
package com.evnevik.blackpanther

import java.io.IOException

import kotlinx.coroutines.CompletableDeferred

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class RefreshWifiHttpStatusCallback(
    private val deferred: CompletableDeferred<RobotWifiStatusSnapshot?>?,
    private val session: RobotPairing.Session,
    private val pairing: RobotPairing,
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        // A network failure completes the waiter with null and leaves session state untouched.
        deferred?.complete(null)
    }

    override fun onResponse(call: Call, response: Response) {
        val body = response.use { if (it.isSuccessful) it.body?.string() else null }
        val snapshot = body?.let {
            DeviceStatusFrame.decodeHttpWifiStatus(it, session.hotspotHost)
        }
        session.dispatch {
            snapshot?.let { wifi ->
                pairing.applyWifiStatusSnapshot(wifi)
                var infoChanged = false
                // connected is nullable. Only an explicit false clears fields, and an unknown
                // value takes the else branch, which only fills in values that are present.
                if (wifi.connected == false) {
                    if (session.wifiConnected != false) {
                        session.wifiConnected = false
                        infoChanged = true
                    }
                    if (session.wifiSsid != null) {
                        session.wifiSsid = null
                        infoChanged = true
                    }
                    // The stored LAN address is cleared only while the active host is the hotspot
                    // host.
                    if (session.activeHost == session.hotspotHost && session.discoveredLanIp != null) {
                        session.discoveredLanIp = null
                        infoChanged = true
                    }
                } else {
                    if (wifi.connected == true && session.wifiConnected != true) {
                        session.wifiConnected = true
                        infoChanged = true
                    }
                    if (wifi.lanIp != null && wifi.lanIp != session.discoveredLanIp) {
                        session.discoveredLanIp = wifi.lanIp
                        infoChanged = true
                    }
                    if (wifi.ssid != null && wifi.ssid != session.wifiSsid) {
                        session.wifiSsid = wifi.ssid
                        infoChanged = true
                    }
                }
                // Connection info is republished only if some field actually changed and the
                // session already has status.
                if (infoChanged && session.hasStatus) {
                    session.publishConnected(true)
                }
            }
            deferred?.complete(snapshot)
        }
        // Completing here as well covers a session that is no longer current. A second complete
        // call on a CompletableDeferred returns false and changes nothing.
        if (pairing.current !== session) {
            deferred?.complete(snapshot)
        }
    }
}
