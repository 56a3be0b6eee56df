/*
 * Bridges OkHttp WebSocket callbacks for one probe into the session through session.dispatch. Once
 * probe.finished is set, open and message events for that probe are ignored, while failures and
 * closes always reach handleProbeFailure.
 */
package com.evnevik.blackpanther

import kotlin.random.Random
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Signaling WebSocket listener for one probe: sends HELLO on open and hands
 * incoming messages, failures and closes to the session.
 */
class SessionProbeListener(
    private val session: RobotPairing.Session,
    private val probe: RobotPairing.Session.Probe,
    private val host: String,
) : WebSocketListener() {
    override fun onOpen(webSocket: WebSocket, response: Response) {
        session.dispatch {
            if (probe.finished) return@dispatch
            probe.opened = true
            session.anySocketOpened = true
            // opened and anySocketOpened are set before sending. The HELLO carries a random number
            // from 0 up to 99,999,999, for example "HELLO 0-4271".
            session.send("HELLO 0-" + Random.nextInt(100_000_000), probe)
        }
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        session.dispatch { if (!probe.finished) session.receiveSignal(text, probe) }
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        session.dispatch {
            // The signaling service on port 8443 could not be reached.
            session.handleProbeFailure(probe, "无法连接到设备信令服务（$host:8443），请确认设备已开机，且手机已连接设备热点或同一局域网后重试。")
        }
    }

    /**
     * Because onClosing is handled rather than onClosed, the probe fails as soon as the peer
     * begins closing.
     */
    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        session.dispatch { session.handleProbeFailure(probe, "设备已关闭连接。") }
    }
}
