/*
 * Stand-in for the robot (a device that isn't here), listening on 127.0.0.1 only. It plays the
 * robot's side of what the app expects: WebSocket signalling on 8443 (HELLO, SESSION <serial>,
 * then JSON {step, type, data} for SDP, ICE and hangup), HTTP on 8080 (/api/state,
 * /api/wifi-status) and the data channels (status frames, acks, manual control). It keeps the
 * state that the app's commands set and reports it back; its serial, model, battery, visible
 * Wi-Fi networks, hotspot password and starting timezone are its settings. Start it from a test
 * with start()/stop(), or from the command line through main().
 */
package robotstandin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.json.JSONArray
import org.json.JSONObject

/** A network the robot can see; an empty password means an open network. */
data class VisibleNetwork(val ssid: String, val password: String, val signalQuality: Int)

class RobotStandIn(
    val serial: String = System.getProperty("robotstandin.serial", "STANDIN0001"),
    /** product_model_type as the robot reports it. */
    val model: Int = Integer.getInteger("robotstandin.model", 0),
    /** Battery level in percent; tests may change it. */
    @Volatile var battery: Int = Integer.getInteger("robotstandin.battery", 80),
    val visibleNetworks: List<VisibleNetwork> =
        parseNetworks(System.getProperty("robotstandin.networks", "Lab-WiFi:lab-pass-01:72,Office:office-pass-02:48,Guest::35")),
    apPassword: String = System.getProperty("robotstandin.apPassword", "12345678"),
    timezone: String = System.getProperty("robotstandin.timezone", "UTC"),
    /** Whether the robot offers right after SESSION_OK; otherwise it answers the app's offer. */
    private val offers: Boolean = System.getProperty("robotstandin.offers", "true").toBoolean(),
    /** How long auto-charging stays in "docking" before it reports "charging". */
    private val dockingMs: Long = java.lang.Long.getLong("robotstandin.dockingMs", 2_000L),
    private val statusIntervalMs: Long = java.lang.Long.getLong("robotstandin.statusIntervalMs", 1_000L),
    val signallingPort: Int = 8443,
    val httpPort: Int = 8080,
) {
    // State that the app's commands set. Written on the worker thread only.
    @Volatile var estop = false; private set
    /** skill_id as reported: [STAND_SKILL] after stand / recovery stand, [LIE_DOWN_SKILL] after lie down. */
    @Volatile var skillId: Int = LIE_DOWN_SKILL; private set
    /** composite_gait of the last gait button, null before any. */
    @Volatile var compositeGait: Int? = null; private set
    /** charging_state.state: idle, docking or charging. */
    @Volatile var chargingState = "idle"; private set
    @Volatile var lastAxes: Axes? = null; private set
    /** Names of the buttons pressed, in order (e.g. stand, estop, gait_walk). */
    @Volatile var actions: List<String> = emptyList(); private set
    @Volatile var jointResetCount = 0; private set
    @Volatile var joinedSsid: String? = null; private set
    /** Saved networks, SSID to password, in the order they were saved. */
    @Volatile var savedNetworks: Map<String, String> = emptyMap(); private set
    @Volatile var apPassword: String = apPassword; private set
    @Volatile var timezone: String = timezone; private set
    @Volatile var countryCode: String? = null; private set
    @Volatile var videoStreaming = false; private set
    /** Whether the app said READY on remote_control in the current session. */
    @Volatile var remoteControlReady = false; private set
    /** Serials the app asked for, in order, matched or not. */
    @Volatile var sessionRequests: List<String> = emptyList(); private set

    /** Whether a WebRTC session with the app is up. */
    val isPaired: Boolean get() = peer?.connected == true

    private val worker: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { task ->
        Thread(task, "robot-stand-in").apply { isDaemon = true }
    }
    private var signalling: Signalling? = null
    private var http: HttpServer? = null
    private var sessionSocket: WebSocket? = null
    @Volatile private var peer: RobotPeer? = null

    /** Binds 127.0.0.1:[signallingPort] and 127.0.0.1:[httpPort]; returns once both listen. */
    fun start() {
        val server = Signalling()
        server.isReuseAddr = true
        server.start()
        if (!server.bound.await(10, TimeUnit.SECONDS) || server.failure != null) {
            runCatching { server.stop() }
            throw IllegalStateException("signalling port $signallingPort", server.failure)
        }
        signalling = server
        http = try {
            HttpServer.create(InetSocketAddress(HOST, httpPort), 0)
        } catch (error: java.io.IOException) {
            server.stop()
            throw error
        }.apply {
            createContext("/") { exchange -> serveHttp(exchange) }
            start()
        }
        worker.scheduleWithFixedDelay({ runCatching { pushStatus() } }, statusIntervalMs, statusIntervalMs, TimeUnit.MILLISECONDS)
    }

    /** Hangs up the current session and closes both ports. */
    fun stop() {
        runCatching { worker.submit { endSession(hangup = true) }.get(5, TimeUnit.SECONDS) }
        http?.stop(0)
        http = null
        signalling?.stop(1_000)
        signalling = null
        worker.shutdownNow()
    }

    /** The e-stop switch on the robot's body: the app can trigger the e-stop but not release it. */
    fun releaseEstop() = post { estop = false; pushStatus() }

    /** Runs [block] on the worker thread; after stop() nothing more runs. */
    internal fun post(block: () -> Unit) {
        runCatching {
            worker.execute {
                try {
                    block()
                } catch (error: Exception) {
                    System.err.println("robot stand-in: $error")
                }
            }
        }
    }

    // ---- Signalling ----

    private fun onSignal(socket: WebSocket, raw: String) {
        val text = raw.trim()
        when {
            text.startsWith("HELLO") -> socket.send("HELLO")
            text.startsWith("SESSION") -> {
                val requested = text.removePrefix("SESSION").trim()
                sessionRequests = sessionRequests + requested
                if (requested != serial) {
                    socket.send("ERROR device $requested not found")
                    return
                }
                // One controller at a time: a new session replaces the previous one.
                endSession(hangup = sessionSocket !== socket)
                sessionSocket = socket
                socket.send("SESSION_OK")
                val newPeer = RobotPeer(this) { message -> if (socket.isOpen) socket.send(message) }
                peer = newPeer
                if (offers) newPeer.offer()
            }
            text.startsWith("{") && socket === sessionSocket -> {
                val message = JSONObject(text)
                val current = peer ?: return
                when {
                    message.optString("type") == "hangup" -> endSession(hangup = false)
                    message.optString("step") == "sdp" && message.optString("type") == "offer" ->
                        // While its own offer is out, the robot keeps it; the app then answers it.
                        if (!current.offering) current.answer(message.optString("data"))
                    message.optString("step") == "sdp" && message.optString("type") == "answer" ->
                        current.acceptAnswer(message.optString("data"))
                    message.optString("step") == "ice" && message.optString("type") == "candidate" ->
                        message.optJSONObject("data")?.let(current::addCandidate)
                }
            }
        }
    }

    private fun endSession(hangup: Boolean) {
        val socket = sessionSocket
        if (hangup && socket != null && socket.isOpen && peer != null) {
            socket.send(RobotPeer.signalText("sys", "hangup", ""))
        }
        sessionSocket = null
        peer?.close()
        peer = null
        remoteControlReady = false
        videoStreaming = false
    }

    internal fun peerEnded(ended: RobotPeer, reason: String) {
        if (peer === ended) endSession(hangup = true) else ended.close()
        System.err.println("robot stand-in: session ended ($reason)")
    }

    private inner class Signalling : WebSocketServer(InetSocketAddress(HOST, signallingPort)) {
        val bound = CountDownLatch(1)
        @Volatile var failure: Exception? = null

        override fun onStart() = bound.countDown()
        override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {}
        override fun onMessage(conn: WebSocket, message: String) = post { onSignal(conn, message) }
        override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) = post {
            // The peer outlives its signalling socket, as the app expects once status flows.
            if (sessionSocket === conn) sessionSocket = null
        }
        override fun onError(conn: WebSocket?, ex: Exception) {
            if (conn == null) {
                failure = ex
                bound.countDown()
            }
        }
    }

    // ---- Data channels ----

    internal fun onChannelOpen(from: RobotPeer, label: String) {
        if (label == RobotPeer.STATUS_LABEL) from.send(label, statusFrame())
    }

    /** Handles one message from the app; returns the reply to send back on its channel. */
    internal fun onChannelMessage(label: String, bytes: ByteArray, binary: Boolean): JSONObject? {
        if (!binary && String(bytes, Charsets.UTF_8).trim() == "READY") {
            if (label == "remote_control") remoteControlReady = true
            return null
        }
        val (envelope, tail) = RobotFrames.parse(bytes, binary) ?: return null
        val topic = envelope.optString("topic")
        val payload = envelope.optJSONObject("payload") ?: JSONObject()
        val type = payload.optString("type")
        val reply = ack(payload)
        when (topic) {
            "remote_control" -> {
                if (type == "app_control") manualControl(payload, tail)
                return null
            }
            "wifi_control" -> wifiControl(type, payload, reply)
            "system_config" -> if (type == "timezone") setTimezone(payload, reply) else fail(reply, "unsupported type")
            "auto_charging" -> autoCharging(type, reply)
            "video_stream" -> when (type) {
                "start", "open" -> videoStreaming = true
                "stop", "close" -> videoStreaming = false
                else -> fail(reply, "unsupported type")
            }
            "camera_control" -> if (type != "list") fail(reply, "unsupported type")
            else -> fail(reply, "unsupported topic")
        }
        pushStatus()
        return JSONObject().put("topic", topic).put("payload", reply)
    }

    private fun ack(request: JSONObject): JSONObject = JSONObject()
        .put("version", request.opt("version"))
        .put("type", request.optString("type") + "_ack")
        .put("request_id", request.opt("request_id"))
        .put("success", true)

    private fun fail(reply: JSONObject, message: String) {
        reply.put("success", false).put("message", message)
    }

    private fun manualControl(payload: JSONObject, tail: ByteArray) {
        val size = payload.optInt("data_size", tail.size)
        if (size != tail.size || tail.isEmpty()) return
        val control = runCatching { RobotFrames.decodeManualControl(tail) }.getOrNull() ?: return
        // While the e-stop holds, the robot takes no motion input but the e-stop itself.
        if (control.hasAxes && !estop) {
            lastAxes = Axes(control.x ?: 0, control.y ?: 0, control.z ?: 0, control.r ?: 0)
        }
        pressed(control.buttons1 ?: 0, BUTTONS1)
        pressed(control.buttons2 ?: 0, BUTTONS2)
        if ((control.buttons1 ?: 0) != 0 || (control.buttons2 ?: 0) != 0) pushStatus()
    }

    private fun pressed(mask: Int, names: Map<Int, String>) {
        for (bit in 0..31) {
            if (mask and (1 shl bit) == 0) continue
            val name = names[bit] ?: "bit_$bit"
            actions = actions + name
            if (estop && name != "estop") continue
            when (name) {
                "estop" -> estop = true
                "stand", "recovery_stand" -> skillId = STAND_SKILL
                "lie_down" -> skillId = LIE_DOWN_SKILL
                "joint_reset" -> jointResetCount++
                else -> GAITS[name]?.let { compositeGait = it }
            }
        }
    }

    private fun wifiControl(type: String, payload: JSONObject, reply: JSONObject) {
        val ssid = payload.optString("ssid").trim()
        if (ssid.isNotEmpty()) reply.put("ssid", ssid)
        when (type) {
            "status" -> wifiStatus(reply)
            "scan" -> reply.put("networks", JSONArray(visibleNetworks.map { network ->
                JSONObject().put("ssid", network.ssid)
                    .put("signal_quality", network.signalQuality)
                    .put("secured", network.password.isNotEmpty())
                    .put("connected", network.ssid == joinedSsid)
            }))
            "saved" -> reply.put("saved", JSONArray(savedNetworks.map { (saved, password) ->
                JSONObject().put("ssid", saved).put("secured", password.isNotEmpty()).put("connected", saved == joinedSsid)
            }))
            "connect" -> join(ssid, payload.optString("psw"), reply)
            "connect_saved" -> savedNetworks[ssid]?.let { join(ssid, it, reply) }
                ?: fail(reply, "saved network not found")
            "disconnect" -> if (joinedSsid != null && (ssid.isEmpty() || ssid == joinedSsid)) {
                joinedSsid = null
            } else fail(reply, "not connected to this network")
            "forget" -> if (ssid in savedNetworks) {
                savedNetworks = savedNetworks - ssid
                if (joinedSsid == ssid) joinedSsid = null
            } else fail(reply, "saved network not found")
            "set_ap_password" -> {
                val newPassword = payload.optString("psw")
                when {
                    payload.optString("old_psw") != apPassword -> fail(reply, "wrong old password")
                    // A WPA2 passphrase has 8 to 63 characters.
                    newPassword.length !in 8..63 -> fail(reply, "invalid password length")
                    else -> apPassword = newPassword
                }
            }
            else -> fail(reply, "unsupported type")
        }
    }

    private fun join(ssid: String, password: String, reply: JSONObject) {
        val network = visibleNetworks.firstOrNull { it.ssid == ssid }
        when {
            network == null -> fail(reply, "network not found")
            network.password != password -> fail(reply, "wrong password")
            else -> {
                joinedSsid = ssid
                savedNetworks = savedNetworks - ssid + (ssid to password)
            }
        }
    }

    private fun setTimezone(payload: JSONObject, reply: JSONObject) {
        val requested = payload.optString("timezone").trim()
        if (runCatching { ZoneId.of(requested) }.isFailure) return fail(reply, "invalid timezone")
        timezone = requested
        payload.optString("country_code").trim().takeIf { it.isNotEmpty() }?.let { countryCode = it }
    }

    private fun autoCharging(type: String, reply: JSONObject) {
        when (type) {
            "start_charging" -> {
                chargingState = "docking"
                worker.schedule({
                    if (chargingState == "docking") chargingState = "charging"
                    pushStatus()
                }, dockingMs, TimeUnit.MILLISECONDS)
            }
            "stop_charging", "cancel_operation" -> chargingState = "idle"
            else -> fail(reply, "unsupported type")
        }
    }

    // ---- What the robot reports ----

    private fun pushStatus() {
        peer?.send(RobotPeer.STATUS_LABEL, statusFrame())
    }

    private fun wifiStatus(into: JSONObject): JSONObject {
        val ssid = joinedSsid
        into.put("connected", ssid != null)
        if (ssid != null) {
            into.put("ssid", ssid)
            into.put("signal_quality", visibleNetworks.firstOrNull { it.ssid == ssid }?.signalQuality)
        }
        return into
    }

    private fun statusFrame(): JSONObject {
        val snapshot = JSONObject()
            .put("product_model_type", model)
            .put("power", JSONObject().put("soc", battery))
            .put("safety", JSONObject().put("estop", estop))
            .put("skill", JSONObject().put("skill_id", skillId))
            .put("locomotion", compositeGait?.let { JSONObject().put("composite_gait", it) })
            .put("charging_state", JSONObject().put("state", chargingState))
            .put("wifi", wifiStatus(JSONObject()))
            .put("joint_reset", JSONObject()
                .put("state", if (jointResetCount == 0) "idle" else "done")
                .put("attempt_id", jointResetCount))
        return JSONObject().put("topic", "device_status").put("payload", JSONObject().put("snapshot", snapshot))
    }

    private fun httpState(): JSONObject {
        val zone = ZoneId.of(timezone)
        val now = ZonedDateTime.now(zone)
        return JSONObject()
            .put("battery_percent", battery)
            .put("safety_estop", estop)
            .put("skill_id", skillId)
            .put("composite_gait", compositeGait)
            .put("timezone", timezone)
            .put("timezone_text", "$timezone (${now.format(ZONE_NAME)}, ${now.format(ZONE_OFFSET)})")
            .put("country_code", countryCode)
            .put("basic_info", JSONObject().put("serial_number", serial))
    }

    private fun serveHttp(exchange: HttpExchange) {
        exchange.use {
            val body = when {
                exchange.requestMethod != "GET" -> null
                exchange.requestURI.path == "/api/state" -> worker.submit<String> { httpState().toString() }.get(5, TimeUnit.SECONDS)
                exchange.requestURI.path == "/api/wifi-status" -> worker.submit<String> { wifiStatus(JSONObject()).toString() }.get(5, TimeUnit.SECONDS)
                else -> null
            }
            val bytes = (body ?: "{}").toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(if (body != null) 200 else 404, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        }
    }

    companion object {
        /** The only address the stand-in binds. */
        const val HOST = "127.0.0.1"
        const val STAND_SKILL = 1
        const val LIE_DOWN_SKILL = 0

        /** ManualControl buttons1 bits and buttons2 bits, by the action they stand for. */
        private val BUTTONS1 = mapOf(
            0 to "stand", 3 to "lie_down", 4 to "estop", 16 to "joint_reset", 17 to "recovery_stand",
            18 to "left_roll", 19 to "right_roll", 22 to "gait_walk", 23 to "gait_jump",
            24 to "gait_stroll", 25 to "gait_straight_leg_jump",
        )
        private val BUTTONS2 = mapOf(2 to "gait_pose_tracking")
        /** composite_gait reported for each gait button. */
        private val GAITS = mapOf(
            "gait_walk" to 1, "gait_stroll" to 2, "gait_jump" to 3, "gait_straight_leg_jump" to 4, "gait_pose_tracking" to 14,
        )
        private val ZONE_NAME = DateTimeFormatter.ofPattern("zzz", Locale.US)
        private val ZONE_OFFSET = DateTimeFormatter.ofPattern("xx", Locale.US)

        /** "ssid:password:signal,..." with an empty password for an open network. */
        fun parseNetworks(spec: String): List<VisibleNetwork> = spec.split(',').mapNotNull { entry ->
            val parts = entry.split(':')
            val ssid = parts[0].trim()
            if (ssid.isEmpty()) null else VisibleNetwork(ssid, parts.getOrElse(1) { "" }, parts.getOrNull(2)?.trim()?.toIntOrNull() ?: 50)
        }
    }
}

/** Starts the stand-in with the settings given as -Drobotstandin.* properties and runs until killed. */
fun main() {
    val robot = RobotStandIn()
    robot.start()
    Runtime.getRuntime().addShutdownHook(Thread { robot.stop() })
    println("robot stand-in ${robot.serial} on ${RobotStandIn.HOST}:${robot.signallingPort} (signalling) and :${robot.httpPort} (HTTP)")
    Thread.currentThread().join()
}
