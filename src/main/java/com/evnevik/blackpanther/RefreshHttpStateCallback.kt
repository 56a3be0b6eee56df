/*
 * Handles the reply to an HTTP state request, decoding the body on the network thread and then
 * clearing the tracked call and applying any snapshot inside the session's dispatch.
 */
package com.evnevik.blackpanther

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class RefreshHttpStateCallback(
    private val session: RobotPairing.Session,
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        session.dispatch {
            // The identity check clears the field only while this call is still the tracked one,
            // so a newer request stays tracked.
            if (session.stateHttpCall === call) {
                session.stateHttpCall = null
            }
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // A failed status or missing body yields null, so nothing is applied.
        val body = response.use { if (it.isSuccessful) it.body?.string() else null }
        val snapshot = body?.let { DeviceStatusFrame.decodeHttpState(it) }
        session.dispatch {
            if (session.stateHttpCall === call) {
                session.stateHttpCall = null
            }
            snapshot?.let { session.applyHttpStateSnapshot(it) }
        }
    }
}
