/*
 * Turns the robot's JSON status messages, from HTTP bodies and from WebRTC data-channel frames,
 * into snapshot objects for the app. decode unwraps a channel buffer into a JSON envelope and
 * routes it by topic. Aggregated fault reports are handled first, then control acknowledgements
 * through parseDeviceControlAck, then live status snapshots assembled from nested sections.
 * decodeHttpState and decodeHttpWifiStatus read the same kinds of fields from flatter HTTP JSON.
 * Every field goes through small lenient helpers that accept several key spellings and value types
 * and return null instead of throwing, so missing or malformed data leaves a field unknown rather
 * than failing the whole parse.
 */
package com.evnevik.blackpanther

import java.nio.ByteOrder
import java.util.Locale
import kotlin.math.max
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.DataChannel

object DeviceStatusFrame {

    /**
     * Section names whose presence with a non-null value, in either the snapshot or the motion
     * object, makes decode accept a frame even when no battery, model, status or temperature field
     * could be parsed. Adding a key here widens what counts as a status frame.
     */
    private val statusKeys = listOf(
        "locomotion",
        "posture",
        "wifi",
        "safety",
        "control_locked",
        "capabilities",
        "charging_state",
        "motion",
        "joint_feedback"
    )

    /**
     * Returns null only when the body is not a JSON object. Otherwise it always delegates to
     * parseWifiStatusObject, so an object with no wifi fields still yields a snapshot whose
     * connected value is null.
     */
    fun decodeHttpWifiStatus(rawJson: String, hotspotHost: String): RobotWifiStatusSnapshot? {
        val json = runCatching { JSONObject(rawJson) }.getOrNull() ?: return null
        return parseWifiStatusObject(json, hotspotHost)
    }

    /**
     * Reads the flat HTTP state body, where values sit at the top level rather than under snapshot
     * sections as in decode. Returns null only for unparsable JSON. Each field falls back to null
     * on its own when it is missing, has the wrong type or is out of range.
     */
    fun decodeHttpState(rawJson: String): HttpRobotStateSnapshot? {
        val json = runCatching { JSONObject(rawJson) }.getOrNull() ?: return null

        // The percentage must lie in 0..100 before rounding, so 57.6 becomes 58, while 101 or a
        // non-numeric string leaves the level null.
        val batteryLevel = parseDouble(json.opt("battery_percent"))
            ?.takeIf { it in 0.0..100.0 }
            ?.roundToInt()
        // The generic key is tried only when the ntc1 key is absent, so a present but non-numeric
        // ntc1 value yields null instead of falling back. Readings outside -40..150 are dropped.
        val batteryTemp = parseDouble(json.opt("battery_temperature_ntc1") ?: json.opt("battery_temperature"))
            ?.takeIf { it in -40.0..150.0 }
        val jointFeedback = json.optJSONObject("joint_feedback")
        // The joint count is passed to the fault parser so that sub-module indices can be mapped
        // to joint labels. It is 12 when no joint array is present.
        val jointCount = detectJointCount(jointFeedback, json)
        // The Boolean in each pair says whether the key existed, and the Double is the hottest
        // plausible reading. joint_feedback is used when it carries the key, and the top level is
        // used otherwise.
        val motorStats = parseJointMaxTemp(jointFeedback, "motor_temperature")
            .takeIf { it.first }
            ?: parseJointMaxTemp(json, "motor_temperature")
        val driverStats = parseJointMaxTemp(jointFeedback, "driver_temperature")
            .takeIf { it.first }
            ?: parseJointMaxTemp(json, "driver_temperature")
        // Three-valued merge of the two charger inputs. It is true if either input is true, and
        // null only when neither input parses. Otherwise it is false, so in1=0 with in2 missing
        // gives false.
        val chargerConnected = when {
            parseFlag(json, "charger_in1") == true || parseFlag(json, "charger_in2") == true -> true
            parseFlag(json, "charger_in1") == null && parseFlag(json, "charger_in2") == null -> null
            else -> false
        }
        // Same three-valued merge as the charger flags, applied to the two estop spellings.
        val hardEstop = when {
            parseFlag(json, "safety_estop") == true || parseFlag(json, "hard_estop") == true -> true
            parseFlag(json, "safety_estop") == null && parseFlag(json, "hard_estop") == null -> null
            else -> false
        }
        val controlLocked = parseFlag(json, "control_locked")
        val skillId = parseInt(json, "skill_id")
        val compositeGait = parseInt(json, "composite_gait")
        // The pitch is element 1 of rpy_rad. Arrays with fewer than two entries, or a non-numeric
        // element, give null.
        val posturePitch = json.optJSONArray("rpy_rad")
            ?.takeIf { it.length() >= 2 }
            ?.let { parseDouble(it.opt(1)) }
        val timezoneText = parseNonEmptyString(json, "timezone_text")
        // An explicit timezone key takes priority over an id pulled out of the free-text
        // timezone_text.
        val timezoneId = parseTimezoneId(timezoneText, parseNonEmptyString(json, "timezone"))
        val countryCode = parseNonEmptyString(json, "country_code")
        val basicInfo = json.optJSONObject("basic_info")
        // basic_info may be absent. parseNonEmptyString accepts a null object and returns null, so
        // both lookups then give null without a separate guard.
        val hotspotSerialSuffix =
            parseNonEmptyString(basicInfo, "serial_number_file")
                ?: parseNonEmptyString(basicInfo, "serial_number")
        // The body is passed as both state and payload, so fault arrays are looked up only at the
        // top level. The snapshot-received flag in the result is not used on this path.
        val faultParsed = parseFaultRecords(json, json, jointCount)

        return HttpRobotStateSnapshot(
            battery = batteryLevel,
            batteryTemp = batteryTemp,
            motorMaxTemp = motorStats.second,
            motorTempPresent = motorStats.first,
            driverMaxTemp = driverStats.second,
            driverTempPresent = driverStats.first,
            chargerConnected = chargerConnected,
            hardEstop = hardEstop,
            controlLocked = controlLocked,
            skillId = skillId,
            compositeGait = compositeGait,
            posturePitch = posturePitch,
            timezoneId = timezoneId,
            timezoneText = timezoneText,
            countryCode = countryCode,
            hotspotSuffix = hotspotSerialSuffix,
            faultRecords = faultParsed.first
        )
    }

    /**
     * Chooses a timezone id. A non-blank raw id is returned trimmed. Otherwise the text is split
     * on whitespace. For "Europe/Berlin (CET, +0100)" the first token containing '/' gives
     * "Europe/Berlin". For "UTC" the last token "UTC" is returned. For "CET +0100" there is no
     * slash and the last token is signed, so the whole text comes back. Blank or missing text
     * gives null.
     */
    private fun parseTimezoneId(timezoneText: String?, rawTimezone: String?): String? {
        if (!rawTimezone.isNullOrBlank()) {
            return rawTimezone.trim()
        }
        val full = timezoneText?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val tokens = full.split(Regex("\\s+")).filter { it.isNotEmpty() }
        // A token with a slash has the area/location shape of an id, so it is preferred over any
        // other token.
        tokens.firstOrNull { it.contains('/') }?.let { return it }
        // When no token has a slash, the last token is used unless it begins with + or -, because
        // such a token is an offset rather than a name.
        tokens.lastOrNull()?.let { last ->
            if (!last.startsWith("+") && !last.startsWith("-")) {
                return last
            }
        }
        return full
    }

    /**
     * Works out the connection state in three steps. Explicit connected flags come first, then the
     * state token, then whether an SSID or LAN address is present. A false result always carries
     * null ssid, IP and signal, so network details are never reported together with a disconnected
     * state.
     */
    fun parseWifiStatusObject(obj: JSONObject, hotspotHost: String): RobotWifiStatusSnapshot {
        // parseTokenString also accepts numbers, so a numeric state such as 100 becomes the string
        // "100" and can match the table below.
        val state = parseTokenString(obj, "state")?.lowercase()
        val explicitConnected = parseFlag(obj, "connected") ?: parseFlag(obj, "is_connected")
        // Unlisted states leave stateConnected null, which hands the decision to the SSID/IP check
        // further down.
        val stateConnected = when (state) {
            "10", "20", "30", "offline", "disconnected", "failed", "unavailable" -> false
            "100", "online", "connected" -> true
            else -> null
        }
        // var, because the fallback inference below may replace a null value once the SSID and
        // address are known.
        var connected = explicitConnected ?: stateConnected
        // Keys are tried in order. The result is the first value that
        // RobotNetwork.validPrivateIPv4 accepts and that differs from hotspotHost, so the
        // hotspot's own address is never reported as the LAN IP. optString gives an empty string
        // for a missing key.
        val lanIp =
            listOf("ipv4_address", "ip", "ipv4", "lan_ip", "ip_address")
                .firstNotNullOfOrNull { key ->
                    RobotNetwork.validPrivateIPv4(obj.optString(key))?.takeIf { it != hotspotHost }
                }
        // connection_id counts as an SSID only when the link is already known to be up. At this
        // point connected reflects only the flags and the state token.
        val ssid = parseNonEmptyString(obj, "ssid")
            ?: parseNonEmptyString(obj, "current_ssid")
            ?: parseNonEmptyString(obj, "wifi_name")
            ?: if (connected == true) parseNonEmptyString(obj, "connection_id") else null
        // With no flag and no usable state, seeing an SSID or a LAN IP implies a connection.
        // Seeing neither keeps the state unknown rather than false.
        if (connected == null) {
            connected = if (ssid == null && lanIp == null) null else true
        }
        if (connected == false) {
            return RobotWifiStatusSnapshot(connected, null, null, null)
        }
        return RobotWifiStatusSnapshot(
            connected = connected,
            ssid = ssid,
            lanIp = lanIp,
            signalQuality = parseNormalizedSignal(obj)
        )
    }

    /**
     * Classifies a control response by its type field first and then by its topic. Returns null
     * when neither matches, which lets decode go on to the snapshot path. The nested body is the
     * first of msg, data, wifi or result whose value is a JSON object. Every ack carries the
     * success flag and message from parseAckOutcome.
     */
    private fun parseDeviceControlAck(
        topic: String,
        payload: JSONObject,
        hotspotHost: String
    ): DeviceControlAck? {
        // Topic and type are compared in lowercase. A missing type becomes the empty string, which
        // the topic branches below replace with a default ack name.
        val normalizedTopic = topic.lowercase()
        val type = parseNonEmptyString(payload, "type")?.lowercase().orEmpty()
        // optJSONObject skips keys whose value is not an object, so a text msg falls through to
        // data, wifi and result.
        val wifi = payload.optJSONObject("msg")
            ?: payload.optJSONObject("data")
            ?: payload.optJSONObject("wifi")
            ?: payload.optJSONObject("result")
        // Computed once for all branches, so every kind of ack reports success in the same way.
        val outcome = parseAckOutcome(payload, wifi)

        // Explicit ack types win regardless of the topic the frame arrived on.
        when (type) {
            "wifi_ap_password_ack", "set_ap_password_ack" ->
                return DeviceControlAck(
                    DeviceControlAckKind.ApPassword,
                    type,
                    outcome.first,
                    outcome.second
                )
            "wifi_saved_ack", "saved_ack" ->
                return DeviceControlAck(
                    DeviceControlAckKind.WifiSaved(parseWifiNetworkList(payload, wifi, secured = true)),
                    type,
                    outcome.first,
                    outcome.second
                )
            "wifi_forget_ack", "forget_ack" ->
                return DeviceControlAck(
                    DeviceControlAckKind.WifiForget(
                        parseNonEmptyString(wifi, "ssid") ?: parseNonEmptyString(payload, "ssid")
                    ),
                    type,
                    outcome.first,
                    outcome.second
                )
            "wifi_connect_ack", "connect_saved_ack", "connect_ack" ->
                return DeviceControlAck(
                    DeviceControlAckKind.WifiConnect(
                        parseNonEmptyString(wifi, "ssid") ?: parseNonEmptyString(payload, "ssid")
                    ),
                    type,
                    outcome.first,
                    outcome.second
                )
            "wifi_scan_ack", "scan_ack" ->
                return DeviceControlAck(
                    DeviceControlAckKind.WifiScan(parseWifiNetworkList(payload, wifi, secured = true)),
                    type,
                    outcome.first,
                    outcome.second
                )
            "timezone_config_ack", "timezone_ack" ->
                return DeviceControlAck(DeviceControlAckKind.Timezone, type, outcome.first, outcome.second)
            "wifi_status_ack", "status_ack" -> {
                // When the nested body yields no ssid, no IP and no connection state, the status
                // is read again from the top-level payload. This covers acks that put wifi fields
                // beside the nested object rather than inside it.
                val snapshot = parseWifiStatusObject(wifi ?: payload, hotspotHost).let { parsed ->
                    if (parsed.ssid == null && parsed.lanIp == null && parsed.connected == null && wifi != null) {
                        parseWifiStatusObject(payload, hotspotHost)
                    } else {
                        parsed
                    }
                }
                return DeviceControlAck(DeviceControlAckKind.WifiStatus(snapshot), type, outcome.first, outcome.second)
            }
            "disconnect_ack", "wifi_disconnect_ack" ->
                return DeviceControlAck(
                    DeviceControlAckKind.WifiDisconnect(
                        parseNonEmptyString(wifi, "ssid") ?: parseNonEmptyString(payload, "ssid")
                    ),
                    type,
                    outcome.first,
                    outcome.second
                )
        }

        // Timezone acks may arrive identified only by their topic. An empty type is replaced with
        // timezone_config_ack so that callers always see a name.
        if (normalizedTopic == "system_config_ack" || (normalizedTopic == "system_config" && type == "timezone")) {
            return DeviceControlAck(DeviceControlAckKind.Timezone, type.ifEmpty { "timezone_config_ack" }, outcome.first, outcome.second)
        }

        // On wifi topics a bare command type names the ack. Otherwise the shape of the body
        // decides between a scan list, a saved list and a status report, in that order.
        if (normalizedTopic == "wifi_control" || normalizedTopic == "wifi_control_ack") {
            when (type) {
                "connect_saved", "connect" ->
                    return DeviceControlAck(
                        DeviceControlAckKind.WifiConnect(
                            parseNonEmptyString(wifi, "ssid") ?: parseNonEmptyString(payload, "ssid")
                        ),
                        type,
                        outcome.first,
                        outcome.second
                    )
                "forget" ->
                    return DeviceControlAck(
                        DeviceControlAckKind.WifiForget(
                            parseNonEmptyString(wifi, "ssid") ?: parseNonEmptyString(payload, "ssid")
                        ),
                        type,
                        outcome.first,
                        outcome.second
                    )
                "set_ap_password" ->
                    return DeviceControlAck(DeviceControlAckKind.ApPassword, type, outcome.first, outcome.second)
                "disconnect" ->
                    return DeviceControlAck(
                        DeviceControlAckKind.WifiDisconnect(
                            parseNonEmptyString(wifi, "ssid") ?: parseNonEmptyString(payload, "ssid")
                        ),
                        type,
                        outcome.first,
                        outcome.second
                    )
            }

            // Shape checks look at the nested body when there is one, but also at the payload,
            // because lists may sit at either level.
            val stateBody = wifi ?: payload
            // Any network-list key marks a scan result. This check runs before the saved check, so
            // a body carrying both kinds of key is read as a scan.
            if (
                stateBody.has("networks")
                || stateBody.has("wifi_list")
                || stateBody.has("aps")
                || payload.has("networks")
                || payload.has("wifi_list")
                || payload.has("aps")
            ) {
                return DeviceControlAck(
                    DeviceControlAckKind.WifiScan(parseWifiNetworkList(payload, wifi, secured = true)),
                    type.ifEmpty { "wifi_scan_ack" },
                    outcome.first,
                    outcome.second
                )
            }
            // saved or ssids keys, with no scan-style key present, mark a saved-network list.
            if (
                stateBody.has("saved")
                || payload.has("saved")
                || stateBody.has("ssids")
                || payload.has("ssids")
            ) {
                return DeviceControlAck(
                    DeviceControlAckKind.WifiSaved(parseWifiNetworkList(payload, wifi, secured = true)),
                    type.ifEmpty { "wifi_saved_ack" },
                    outcome.first,
                    outcome.second
                )
            }
            // Anything else on a wifi topic is treated as a status report, so these topics never
            // return null.
            return DeviceControlAck(
                DeviceControlAckKind.WifiStatus(parseWifiStatusObject(stateBody, hotspotHost)),
                type.ifEmpty { "wifi_status_ack" },
                outcome.first,
                outcome.second
            )
        }

        return null
    }

    /**
     * Returns a pair of success flag and message. The message is the first non-empty text among
     * several keys, with the payload checked before the nested body. Success is decided by the
     * first object, payload and then nested body, that has a success or ok flag, a numeric code,
     * or a known status word. Unknown status words are skipped. If none of these exist, a
     * meaningful error string means failure, and otherwise the ack counts as successful.
     */
    private fun parseAckOutcome(payload: JSONObject, wifi: JSONObject?): Pair<Boolean, String?> {
        val message = parseNonEmptyString(payload, "message")
            ?: parseNonEmptyString(payload, "msg")
            ?: parseNonEmptyString(payload, "error_msg")
            ?: parseNonEmptyString(payload, "err_msg")
            ?: parseNonEmptyString(payload, "error")
            ?: parseNonEmptyString(payload, "reason")
            ?: parseNonEmptyString(wifi, "message")
            ?: parseNonEmptyString(wifi, "msg")
            ?: parseNonEmptyString(wifi, "error")
            ?: parseNonEmptyString(wifi, "reason")

        // The payload is fully checked before the nested body, so a top-level code overrides a
        // nested flag.
        for (obj in listOfNotNull(payload, wifi)) {
            // Order of checks within one object: the success flag, then ok, then code, status_code
            // or errno, where only 0 and 200 mean success. So errno 5 gives false, carrying
            // whatever message was found.
            parseFlag(obj, "success")?.let { return it to message }
            parseFlag(obj, "ok")?.let { return it to message }

            (parseInt(obj, "code") ?: parseInt(obj, "status_code") ?: parseInt(obj, "errno"))?.let { code ->
                return (code == 0 || code == 200) to message
            }

            // status is preferred over result. Both are lowercased before matching.
            val status = (parseNonEmptyString(obj, "status") ?: parseNonEmptyString(obj, "result"))?.lowercase()
            if (status != null) {
                when {
                    // The success words include outcome states such as disconnected or forgotten,
                    // so a disconnect ack that reports disconnected counts as success.
                    status in setOf("ok", "success", "succeeded", "connected", "disconnected", "forgotten", "saved", "done", "applied") ->
                        return true to message
                    // On failure, the status word itself becomes the message when no text message
                    // was found.
                    status in setOf("error", "fail", "failed", "denied", "rejected", "timeout", "wrong_password", "auth_failed", "invalid") ->
                        return false to (message ?: status)
                }
            }
        }

        // Reached only when no flag, code or known status exists. Error values none, ok and 0, in
        // any case, are read as no error.
        val error = parseNonEmptyString(payload, "error") ?: parseNonEmptyString(wifi, "error")
        if (error != null && error.lowercase() !in setOf("none", "ok", "0")) {
            return false to error
        }
        return true to message
    }

    /**
     * Finds the first network array under a known key and turns each entry into a network. Entries
     * may be objects or bare SSID strings. secured is the default for entries that state no
     * security. Duplicate SSIDs are merged, and the list is sorted connected first, then by
     * strongest signal, then by SSID.
     */
    private fun parseWifiNetworkList(
        payload: JSONObject,
        wifi: JSONObject?,
        secured: Boolean
    ): List<RobotWifiNetwork> {
        // data is a list key here. optJSONArray ignores non-array values, so a data object chosen
        // earlier as the nested body never matches as a list.
        val networkKeys = listOf("networks", "wifi_list", "list", "aps", "saved", "ssids", "items", "results", "data")
        // The sequence is lazy, so the search stops at the first key holding an array. Every key
        // is tried on wifi before any key is tried on payload. With no array anywhere, the result
        // is empty.
        val rawArray = listOfNotNull(wifi, payload)
            .asSequence()
            .flatMap { obj -> networkKeys.asSequence().map { key -> obj.optJSONArray(key) } }
            .firstOrNull { it != null }
            ?: return emptyList()

        // After building, entries sharing an SSID are reduced to one. The best known signal is
        // kept, and the entry is secured or connected if any copy is. Two "Lab" entries with
        // signals 40 and null give one entry with 40. An unknown signal sorts as -1, below every
        // known value.
        return buildList {
            for (index in 0 until rawArray.length()) {
                val item = rawArray.opt(index)
                when (item) {
                    is JSONObject -> {
                        // Objects with none of the name keys are skipped by continue rather than
                        // producing a nameless network.
                        val ssid = parseNonEmptyString(item, "ssid")
                            ?: parseNonEmptyString(item, "name")
                            ?: parseNonEmptyString(item, "wifi_name")
                            ?: parseNonEmptyString(item, "id")
                            ?: continue
                        add(
                            RobotWifiNetwork(
                                ssid = ssid,
                                signalQuality = parseNormalizedSignal(item),
                                isSecured = parseWifiSecured(item, secured),
                                isConnected = parseFlag(item, "connected") ?: parseFlag(item, "in_use") ?: parseFlag(item, "active") ?: false
                            )
                        )
                    }
                    is String -> {
                        // Bare strings carry no signal or connection data, so they take the
                        // default security and are never marked connected.
                        val ssid = item.trim().ifEmpty { null } ?: continue
                        add(
                            RobotWifiNetwork(
                                ssid = ssid,
                                signalQuality = null,
                                isSecured = secured,
                                isConnected = false
                            )
                        )
                    }
                }
            }
        }
            .groupBy { it.ssid }
            .map { (_, duplicates) ->
                duplicates.reduce { merged, next ->
                    RobotWifiNetwork(
                        ssid = merged.ssid,
                        signalQuality = listOfNotNull(merged.signalQuality, next.signalQuality).maxOrNull(),
                        isSecured = merged.isSecured || next.isSecured,
                        isConnected = merged.isConnected || next.isConnected
                    )
                }
            }
            .sortedWith(
                compareByDescending<RobotWifiNetwork> { it.isConnected }
                    .thenByDescending { it.signalQuality ?: -1 }
                    .thenBy { it.ssid }
            )
    }

    /**
     * Brings signal readings into 0..100. The first present key is used even when a later key has
     * a value, and a present but non-numeric value gives null.
     */
    private fun parseNormalizedSignal(obj: JSONObject): Int? {
        val raw = parseDouble(
            obj.opt("signal_quality")
                ?: obj.opt("signal")
                ?: obj.opt("signal_strength")
                ?: obj.opt("rssi")
                ?: obj.opt("quality")
                ?: obj.opt("level")
        ) ?: return null
        // Negative values are read as dBm, clamped to -100..-35 and mapped linearly. So -67.5
        // gives 50, -100 gives 0 and -30 gives 100.
        if (raw < 0.0) {
            val clampedDbm = raw.coerceIn(-100.0, -35.0)
            val normalized = ((clampedDbm + 100.0) / 65.0) * 100.0
            return normalized.roundToInt()
        }
        // Small positive values up to 4 are scaled by 25, so 3 gives 75. This is skipped when the
        // object has a signal_quality or quality key, so a percentage of 3 from those keys stays
        // 3.
        if (raw > 0.0 && raw <= 4.0 && !obj.has("signal_quality") && !obj.has("quality")) {
            return ((raw / 4.0) * 100.0).roundToInt()
        }
        // Everything else is rounded and clamped, so 120 gives 100 and 0 gives 0.
        return raw.roundToInt().coerceIn(0, 100)
    }

    /**
     * Decides whether a network needs a password. Explicit boolean keys win, in a fixed order,
     * with open and is_open inverted. Next, a security object counts as secured when any of its
     * flag integers is non-zero. Then the first scalar among several descriptive keys decides.
     * Only when nothing matches is the caller's default returned.
     */
    private fun parseWifiSecured(obj: JSONObject, defaultValue: Boolean): Boolean {
        parseFlag(obj, "secured")?.let { return it }
        parseFlag(obj, "encrypted")?.let { return it }
        parseFlag(obj, "is_encrypted")?.let { return it }
        parseFlag(obj, "need_password")?.let { return it }
        parseFlag(obj, "has_password")?.let { return it }
        parseFlag(obj, "open")?.let { return !it }
        parseFlag(obj, "is_open")?.let { return !it }

        // A security object is handled here. In the loop below, security only takes part when its
        // value is a plain number or string.
        obj.optJSONObject("security")?.let { security ->
            val flags = parseInt(security, "flags") ?: 0
            val rsnFlags = parseInt(security, "rsn_flags") ?: 0
            val wpaFlags = parseInt(security, "wpa_flags") ?: 0
            return flags != 0 || rsnFlags != 0 || wpaFlags != 0
        }

        // Numbers count as secured when non-zero. Strings count as secured unless they are empty
        // or an open-style word such as -- or none. Values of other types, such as booleans or
        // arrays, fall through to the next key.
        for (key in listOf("security", "encryption", "auth", "flags", "capabilities", "security_type")) {
            if (!obj.has(key) || obj.isNull(key)) continue
            when (val raw = obj.opt(key)) {
                is Number -> return raw.toInt() != 0
                is String -> {
                    val normalized = raw.trim().lowercase()
                    return normalized.isNotEmpty() && normalized !in setOf("none", "open", "--", "no", "unsecured")
                }
            }
        }

        return defaultValue
    }

    /**
     * Entry point for data-channel frames. Topics are handled in a fixed order: aggregated faults
     * first, then any control ack, then live snapshots, but only on an empty, device_status or
     * robot_state topic. Other topics return null. A frame without a payload object is read as its
     * own payload.
     */
    fun decode(buffer: DataChannel.Buffer, hotspotHost: String): ReceivedDeviceStatus? {
        val envelope = parseEnvelope(buffer) ?: return null
        val topic = envelope.optString("topic")
        val payload = envelope.optJSONObject("payload") ?: envelope

        // The fault count is consulted only when no fault array was found, so records and a count
        // are never returned together. A frame with neither is dropped.
        if (topic == "robot_fault_aggregated") {
            val faultParsed = parseFaultRecords(payload, payload)
            val faultRecords = faultParsed.first
            val faultSnapshotReceived = faultParsed.second
            val faultCount =
                if (faultRecords == null) {
                    parseFaultCount(payload, payload)
                } else {
                    null
                }
            if (faultRecords == null && faultCount == null) return null
            return ReceivedDeviceStatus(
                model = null,
                battery = null,
                faultCount = faultCount,
                faultRecords = faultRecords,
                faultSnapshotComplete = faultSnapshotReceived,
                isFaultOnly = true
            )
        }

        // Acks are tried before the snapshot path, so even a status-topic frame whose type matches
        // an ack name is returned as an ack.
        parseDeviceControlAck(topic, payload, hotspotHost)?.let { ack ->
            return ReceivedDeviceStatus(
                model = null,
                battery = null,
                controlAck = ack
            )
        }

        // An empty topic is accepted so that envelopes without a topic field are still read as
        // status.
        val liveSnapshotTopic = topic.isEmpty() || topic in setOf("device_status", "robot_state")
        if (!liveSnapshotTopic) return null

        // Sections are searched in the snapshot, then in motion, then in the payload. motion
        // itself falls back to the snapshot, so the lookups always have a non-null object to
        // search.
        val snapshot = payload.optJSONObject("snapshot") ?: payload
        val motion = snapshot.optJSONObject("motion") ?: payload.optJSONObject("motion") ?: snapshot
        val power = snapshot.optJSONObject("power") ?: motion.optJSONObject("power") ?: payload.optJSONObject("power")
        val wifi = snapshot.optJSONObject("wifi") ?: motion.optJSONObject("wifi") ?: payload.optJSONObject("wifi")
        val safety = snapshot.optJSONObject("safety") ?: motion.optJSONObject("safety") ?: payload.optJSONObject("safety")
        val chargingState = snapshot.optJSONObject("charging_state")
            ?: motion.optJSONObject("charging_state")
            ?: payload.optJSONObject("charging_state")
        val jointFeedback = snapshot.optJSONObject("joint_feedback") ?: motion.optJSONObject("joint_feedback") ?: payload.optJSONObject("joint_feedback")
        val jointReset = snapshot.optJSONObject("joint_reset") ?: motion.optJSONObject("joint_reset") ?: payload.optJSONObject("joint_reset")
        val imuCalibration = snapshot.optJSONObject("imu_calibration") ?: motion.optJSONObject("imu_calibration") ?: payload.optJSONObject("imu_calibration")

        // The wifi snapshot is reduced to connected, ssid and lanIp in the result. Its signal
        // level is not carried.
        val wifiStatus = wifi?.let { parseWifiStatusObject(it, hotspotHost) }
        // Battery level is read from power.soc and must lie in 0..100, as in the HTTP path.
        val batteryLevel = parseDouble(power?.opt("soc"))
            ?.takeIf { it in 0.0..100.0 }
            ?.roundToInt()
        val batteryTemp = parseBatteryTemperature(power)
        // Unlike the HTTP path, temperatures are read only from joint_feedback, with no fallback
        // to top-level arrays.
        val motorStats = parseJointMaxTemp(jointFeedback, "motor_temperature")
        val driverStats = parseJointMaxTemp(jointFeedback, "driver_temperature")
        // The model id is looked for in the snapshot, then in motion, then in the payload.
        val modelName = mapModelName(snapshot.opt("product_model_type") ?: motion.opt("product_model_type") ?: payload.opt("product_model_type"))
        val status = parseStatusLabel(snapshot, motion, power, payload)
        val safetyState = parseEstop(safety)
        val controlLocked = parseFlag(snapshot, "control_locked")
            ?: parseFlag(motion, "control_locked")
            ?: parseFlag(payload, "control_locked")
        // Skill, locomotion and posture are looked up only in the snapshot and in motion, not in
        // the payload, so their ids stay null when the sections are missing.
        val skill = snapshot.optJSONObject("skill") ?: motion.optJSONObject("skill")
        val locomotion = snapshot.optJSONObject("locomotion") ?: motion.optJSONObject("locomotion")
        val posture = snapshot.optJSONObject("posture") ?: motion.optJSONObject("posture")
        val skillId = skill?.let { parseInt(it, "skill_id") }
        val compositeGait = locomotion?.let { parseInt(it, "composite_gait") }
        val walkGait = locomotion?.let { parseInt(it, "gait") }
        val posturePitch = parseDouble(posture?.opt("pitch"))
        val postureHeight = parseDouble(posture?.opt("height"))
        // Same three-valued charger merge as in decodeHttpState, read from the power section.
        val chargerConnected = when {
            parseFlag(power, "charger_in1") == true || parseFlag(power, "charger_in2") == true -> true
            parseFlag(power, "charger_in1") == null && parseFlag(power, "charger_in2") == null -> null
            else -> false
        }
        val chargingStateText = parseNonEmptyString(chargingState, "state")
        val chargingErrParsed = parseChargingError(chargingState)
        val chargingErrKnown = chargingErrParsed.first
        val chargingErrCode = chargingErrParsed.second
        // The joint count must come before the fault records because fault titles depend on it.
        // Records are looked up in the snapshot first, then in the payload.
        val jointCount = detectJointCount(jointFeedback, snapshot)
        val faultParsed = parseFaultRecords(snapshot, payload, jointCount)
        val faultRecords = faultParsed.first
        val faultSnapshotReceived = faultParsed.second
        val faultCount = parseFaultCount(snapshot, payload)

        // True when any section listed in statusKeys is present and non-null. This lets frames
        // carrying, for example, only posture or a charging state survive the emptiness check
        // below.
        val hasKnownSnapshot = statusKeys.any { key ->
            (snapshot.has(key) && !snapshot.isNull(key)) ||
                (motion.has(key) && !motion.isNull(key))
        }

        // A frame is dropped only when nothing recognisable was found. A frame with only a skill
        // section, for instance, is dropped because skill is not in statusKeys.
        if (
            modelName == null &&
            batteryLevel == null &&
            status == null &&
            batteryTemp == null &&
            !motorStats.first &&
            !driverStats.first &&
            !hasKnownSnapshot
        ) {
            return null
        }

        return ReceivedDeviceStatus(
            model = modelName,
            battery = batteryLevel,
            batteryTemp = batteryTemp,
            motorTempPresent = motorStats.first,
            motorMaxTemp = motorStats.second,
            driverTempPresent = driverStats.first,
            driverMaxTemp = driverStats.second,
            status = status,
            faultCount = faultCount,
            faultRecords = faultRecords,
            faultSnapshotComplete = faultSnapshotReceived,
            hardEstop = safetyState,
            controlLocked = controlLocked,
            skillId = skillId,
            compositeGait = compositeGait,
            rawGait = walkGait,
            posturePitch = posturePitch,
            postureHeight = postureHeight,
            chargerConnected = chargerConnected,
            chargingState = chargingStateText,
            chargingErrorPresent = chargingErrKnown,
            chargingErrorCode = chargingErrCode,
            jointResetState = parseTokenString(jointReset, "state"),
            jointResetAttemptId = parseTokenString(jointReset, "attempt_id"),
            imuResult = parseTokenString(imuCalibration, "result"),
            imuAttemptId = parseTokenString(imuCalibration, "attempt_id"),
            wifiConnected = wifiStatus?.connected,
            wifiSsid = wifiStatus?.ssid,
            lanIp = wifiStatus?.lanIp,
        )
    }

    /**
     * Text frames are decoded whole as UTF-8 JSON. Binary frames are first tried as a 4-byte
     * big-endian length followed by that many JSON bytes. If the length is out of range or those
     * bytes do not parse, the position is reset and the whole buffer, prefix included, is parsed.
     * A raw frame starting with "{" gives a very large length, fails the range check and is parsed
     * whole.
     */
    private fun parseEnvelope(buffer: DataChannel.Buffer): JSONObject? {
        // duplicate gives its own position and mark, so reading here leaves the caller's buffer
        // position unchanged. The byte order is set on the copy only.
        val raw = buffer.data.duplicate().order(ByteOrder.BIG_ENDIAN)
        if (!buffer.binary) {
            val bytes = ByteArray(raw.remaining())
            raw.get(bytes)
            return runCatching { JSONObject(bytes.toString(Charsets.UTF_8)) }.getOrNull()
        }

        if (raw.remaining() >= 4) {
            raw.mark()
            val length = raw.int
            // The length must be positive, fit within the remaining bytes and be at most 1,048,576
            // bytes.
            if (length in 1..minOf(raw.remaining(), 1_048_576)) {
                val bytes = ByteArray(length)
                raw.get(bytes)
                runCatching { JSONObject(bytes.toString(Charsets.UTF_8)) }
                    .getOrNull()
                    ?.let { return it }
            }
            // Returns to the mark set before the length was read, so the fallback parse starts
            // again at the first byte.
            raw.reset()
        }

        val bytes = ByteArray(raw.remaining())
        raw.get(bytes)
        return runCatching { JSONObject(bytes.toString(Charsets.UTF_8)) }.getOrNull()
    }

    /**
     * Accepts numbers and numeric strings. NaN and infinities become null, so later range checks
     * only ever see finite values.
     */
    private fun parseDouble(raw: Any?): Double? {
        return when (raw) {
            is Number -> raw.toDouble().takeIf { it.isFinite() }
            is String -> raw.trim().toDoubleOrNull()?.takeIf { it.isFinite() }
            else -> null
        }
    }

    /**
     * Only JSON strings count here. Numbers or booleans under the key give null, unlike
     * parseTokenString. The result is trimmed, and blank text becomes null.
     */
    private fun parseNonEmptyString(obj: JSONObject?, key: String): String? {
        if (obj == null || !obj.has(key) || obj.isNull(key)) return null
        return (obj.opt(key) as? String)?.trim().takeIf { !it.isNullOrEmpty() }
    }

    /**
     * Like parseNonEmptyString, but numbers are also accepted and rendered with their own
     * toString, which suits ids and attempt counters sent either as text or as numbers.
     */
    private fun parseTokenString(obj: JSONObject?, key: String): String? {
        if (obj == null || !obj.has(key) || obj.isNull(key)) return null
        return when (val raw = obj.opt(key)) {
            is String -> raw.trim().takeIf { it.isNotEmpty() }
            is Number -> raw.toString()
            else -> null
        }
    }

    /**
     * temperature is tried only when the temp key is absent. Values outside -40..150 are
     * discarded.
     */
    private fun parseBatteryTemperature(power: JSONObject?): Double? {
        val battery = parseDouble(power?.opt("temp") ?: power?.opt("temperature"))
        return battery?.takeIf { it in -40.0..150.0 }
    }

    /**
     * The first value says the key existed with a non-null value. The second is the maximum of
     * readings in -40..150, with exact zeros skipped. [0, 35.5, 200, 41] gives (true, 41.0). An
     * all-zero array gives (true, null), meaning known but no usable value. A single scalar is
     * accepted too, and a non-numeric scalar counts as not known.
     */
    private fun parseJointMaxTemp(jointFeedback: JSONObject?, key: String): Pair<Boolean, Double?> {
        if (jointFeedback == null || !jointFeedback.has(key) || jointFeedback.isNull(key)) {
            return false to null
        }
        jointFeedback.optJSONArray(key)?.let { arr ->
            var maxValue: Double? = null
            for (i in 0 until arr.length()) {
                val value = parseDouble(arr.opt(i))
                if (value != null && value in -40.0..150.0 && value != 0.0) {
                    maxValue = if (maxValue == null) value else max(maxValue, value)
                }
            }
            return true to maxValue
        }
        val single = parseDouble(jointFeedback.opt(key)) ?: return false to null
        return true to single.takeIf { it in -40.0..150.0 && it != 0.0 }
    }

    /**
     * Returns a pair of known flag and code. Known is true whenever error_code is present, even
     * when it is null. A numeric zero, or the strings 0, none, ok and null, mean no error. Other
     * numbers are rounded, so 12.0 gives "12". Any other text is kept trimmed.
     */
    private fun parseChargingError(chargingState: JSONObject?): Pair<Boolean, String?> {
        if (chargingState == null || !chargingState.has("error_code")) {
            return false to null
        }
        if (chargingState.isNull("error_code")) {
            return true to null
        }
        val raw = chargingState.opt("error_code")
        val numeric = parseDouble(raw)
        if (numeric != null) {
            return true to (numeric.takeIf { it != 0.0 }?.roundToInt()?.toString())
        }
        val text = (raw as? String)?.trim().orEmpty()
        if (text.isEmpty() || text.lowercase() in setOf("0", "none", "ok", "null")) {
            return true to null
        }
        return true to text
    }

    /**
     * Values at or below 1,000,000,000,000 give null. Larger values are truncated to Long, so
     * fractional milliseconds are dropped.
     */
    private fun parseTimestampMs(raw: Any?): Long? {
        val value = parseDouble(raw) ?: return null
        if (value <= 1_000_000_000_000.0) return null
        return value.toLong()
    }

    /**
     * Uses the largest length among the per-joint arrays. If none exist or all are empty, the
     * count is 12. A 16-element temperature array gives 16, which makes fault labels use four
     * joint types.
     */
    private fun detectJointCount(jointFeedback: JSONObject?, snapshot: JSONObject): Int {
        return listOf(
            jointFeedback?.optJSONArray("position")?.length(),
            jointFeedback?.optJSONArray("velocity")?.length(),
            jointFeedback?.optJSONArray("torque")?.length(),
            jointFeedback?.optJSONArray("motor_temperature")?.length(),
            jointFeedback?.optJSONArray("driver_temperature")?.length(),
            snapshot.optJSONArray("motor_temperature")?.length(),
            snapshot.optJSONArray("driver_temperature")?.length(),
        ).filterNotNull().maxOrNull()?.takeIf { it > 0 } ?: 12
    }

    /**
     * Numbers are truncated by toInt, so 2.9 gives 2. Strings must be plain integers, so "2.9"
     * gives null.
     */
    private fun parseInt(obj: JSONObject, key: String): Int? {
        if (!obj.has(key) || obj.isNull(key)) return null
        return when (val raw = obj.opt(key)) {
            is Number -> raw.toInt()
            is String -> raw.trim().toIntOrNull()
            else -> null
        }
    }

    /**
     * Prefers raw_hex, then packed_code_hex. It strips 0x and underscores, uppercases and
     * left-pads to 16 digits. Without hex text it uses the code: non-zero numbers are taken as
     * unsigned 64-bit, 0x strings are parsed as hex and other strings as decimal. So code 255
     * gives 0x0000_0000_0000_00FF, and a code that cannot be read gives null.
     */
    private fun formatFaultHex(rawHex: String?, packedHex: String?, rawCode: Any?): String? {
        val hexSource = rawHex ?: packedHex
        if (!hexSource.isNullOrBlank()) {
            val cleaned = hexSource
                .replace("0x", "", ignoreCase = true)
                .replace("_", "")
                .trim()
                .uppercase(Locale.US)
            if (cleaned.isNotEmpty()) {
                // takeLast keeps the low-order 16 digits when the text is longer than 16.
                val padded = cleaned.padStart(16, '0').takeLast(16)
                return formatGroupedHex16(padded)
            }
        }
        val numeric = when (rawCode) {
            is Number -> rawCode.toLong().toULong().takeIf { it > 0UL }
            is String -> {
                val trimmed = rawCode.trim()
                if (trimmed.startsWith("0x", ignoreCase = true)) {
                    trimmed.drop(2).replace("_", "").toULongOrNull(16)
                } else {
                    trimmed.toULongOrNull()
                }
            }
            else -> null
        } ?: return null
        // An unsigned 64-bit value has at most 16 hex digits, so after padding this always takes
        // the grouped branch.
        return formatGroupedHex16(numeric.toString(16).uppercase(Locale.US).padStart(16, '0'))
    }

    /**
     * Splits 16 digits into four underscore-separated groups of four after 0x. Any other length is
     * only prefixed with 0x.
     */
    private fun formatGroupedHex16(padded: String): String {
        return if (padded.length == 16) {
            "0x${padded.substring(0, 4)}_${padded.substring(4, 8)}_${padded.substring(8, 12)}_${padded.substring(12, 16)}"
        } else {
            "0x$padded"
        }
    }

    /**
     * Only modules whose low byte is 0x02 or 0x03 map to joints. The sub-module low byte is an
     * index grouped by leg: index divided by the number of types picks the leg, and the remainder
     * picks the joint type. With 12 joints, sub 4 gives Y-RF. With 16 joints, sub 4 gives X-RF.
     * Indices past 4 legs times the number of types give null.
     */
    private fun faultJointPositionCode(
        moduleId: Int?,
        subModule: Int?,
        jointCount: Int,
    ): String? {
        if (moduleId == null || subModule == null) return null
        val module = moduleId and 0xFF
        if (module != 0x02 && module != 0x03) return null

        val rawSub = subModule and 0xFF
        // Only a count of exactly 16 adds the fourth joint type. Any other count uses three types.
        val jointTypes = if (jointCount == 16) {
            listOf("X", "Y", "K", "W")
        } else {
            listOf("X", "Y", "K")
        }
        val legs = listOf("LF", "RF", "LR", "RR")
        val capacity = jointTypes.size * legs.size
        if (rawSub !in 0 until capacity) return null

        val jointType = jointTypes[rawSub % jointTypes.size]
        val leg = legs[rawSub / jointTypes.size]
        return "$jointType-$leg"
    }

    /**
     * Returns the title and whether any name was supplied. With no name at all it returns the
     * fixed generic title and false. Otherwise the head is the module name, or a fixed
     * placeholder, plus the sub-module number unless its low byte is 255, plus the joint position
     * in full-width parentheses. A code label is then joined with " · ". With module "M", module
     * id 2, sub 4, 12 joints and code "Over", the title is "M4（Y-RF） · Over".
     */
    private fun buildFaultTitle(
        moduleId: Int?,
        subModule: Int?,
        subCode: Int?,
        moduleName: String?,
        codeName: String?,
        subCodeName: String?,
        jointCount: Int,
    ): Pair<String, Boolean> {
        val hasLocalized =
            moduleName != null ||
                codeName != null ||
                subCodeName != null
        if (!hasLocalized) {
            return "聚合故障上报" to false
        }
        val mod = moduleName ?: "未知模块"
        val baseHead =
            if (subModule != null && (subModule and 0xFF) != 255) {
                "$mod${subModule and 0xFF}"
            } else {
                mod
            }
        val pos = faultJointPositionCode(moduleId, subModule, jointCount)
        val head = if (pos != null) "$baseHead（$pos）" else baseHead
        val codeLabel = when {
            !codeName.isNullOrEmpty() -> codeName
            !subCodeName.isNullOrEmpty() -> subCodeName
            // When no code name exists, a fixed prefix is followed by the low 16 bits of the
            // sub-code in uppercase hex, so 0x1A2B shows as 1A2B.
            subCode != null ->
                "子码 0x" + (subCode and 0xFFFF).toString(16).uppercase(Locale.US)
            else -> ""
        }
        val title = when {
            codeLabel.isEmpty() -> head
            // A label that already starts with the full head is used as it is, so the module text
            // is not repeated.
            codeLabel == head || codeLabel.startsWith("$head · ") -> codeLabel
            // A label that starts only with the base head gets the position inserted by swapping
            // that prefix. "M4 · Over" with head "M4（Y-RF）" gives "M4（Y-RF） · Over".
            codeLabel == baseHead || codeLabel.startsWith("$baseHead · ") ->
                head + codeLabel.removePrefix(baseHead)
            else -> "$head · $codeLabel"
        }
        return title to true
    }

    /**
     * Joins key=value pairs from custom_fields with " · ". A display_in_app entry holds a
     * comma-separated list of keys to show, in that order, and the last non-empty such entry wins.
     * Fields a=1 and b=2 with display_in_app "b,a" give "b=2 · a=1". Entries missing a key or a
     * value are skipped. No remaining pairs gives null.
     */
    private fun parseCustomFields(arr: JSONArray?): String? {
        if (arr == null || arr.length() == 0) return null
        var displayKeys: List<String>? = null
        val pairs = ArrayList<Pair<String, String>>()
        for (idx in 0 until arr.length()) {
            val field = arr.optJSONObject(idx) ?: continue
            val key = parseNonEmptyString(field, "key") ?: continue
            val value = parseTokenString(field, "value") ?: continue
            if (key == "display_in_app") {
                val keys = value.split(",").map { it.trim() }.filter { it.isNotEmpty() }
                if (keys.isNotEmpty()) {
                    displayKeys = keys
                }
                continue
            }
            pairs.add(key to value)
        }
        val allow = displayKeys
        val filtered =
            when {
                allow != null -> {
                    val map = pairs.toMap()
                    // toMap keeps the last value for a repeated key. Allowed keys that no pair
                    // carries are simply left out.
                    allow.mapNotNull { k -> map[k]?.let { k to it } }.ifEmpty { pairs.filter { it.first in allow } }
                }
                else -> pairs
            }
        return filtered.takeIf { it.isNotEmpty() }?.joinToString(" · ") { "${it.first}=${it.second}" }
    }

    /**
     * Uses the first fault-list key found, checking state and then payload for each key before
     * moving to the next key. Returns the records and a flag that is false for fault_history and
     * true for every other key. No list anywhere gives (null, false). A present but empty list
     * gives an empty list, which decode treats as a received set rather than falling back to a
     * count.
     */
    private fun parseFaultRecords(state: JSONObject, payload: JSONObject, jointCount: Int = 12): Pair<List<ParsedFaultRecord>?, Boolean> {
        listOf("fault_history", "fault_list", "active_faults", "faults", "errors", "items").forEach { key ->
            val arr = state.optJSONArray(key) ?: payload.optJSONArray(key) ?: return@forEach
            val items = buildList {
                for (index in 0 until arr.length()) {
                    when (val raw = arr.opt(index)) {
                        is JSONObject -> {
                            val uuid =
                                parseTokenString(raw, "record_uuid")
                                    ?: parseTokenString(raw, "uuid")
                                    ?: parseTokenString(raw, "id")
                            // The raw value is kept untyped for formatFaultHex, while the token
                            // string below is kept for display and matching.
                            val rawCode = raw.opt("fault_code") ?: raw.opt("code") ?: raw.opt("error_code")
                            val rawTokenFromJson =
                                parseTokenString(raw, "fault_code")
                                    ?: parseTokenString(raw, "code")
                                    ?: parseTokenString(raw, "error_code")
                            val packedHex =
                                formatFaultHex(
                                    rawHex = parseNonEmptyString(raw, "raw_hex"),
                                    packedHex = parseNonEmptyString(raw, "packed_code_hex"),
                                    rawCode = rawCode,
                                )
                            val moduleId = parseInt(raw, "module_id")
                            val subModule = parseInt(raw, "sub_module")
                            val subCode = parseInt(raw, "sub_code")
                            val severity = parseInt(raw, "severity")
                            // Names are chosen in the order _zh, plain, then _en, for module, code
                            // and sub-code alike.
                            val moduleName =
                                parseNonEmptyString(raw, "module_name_zh")
                                    ?: parseNonEmptyString(raw, "module_name")
                                    ?: parseNonEmptyString(raw, "module_name_en")
                            val codeName =
                                parseNonEmptyString(raw, "code_name_zh")
                                    ?: parseNonEmptyString(raw, "code_name")
                                    ?: parseNonEmptyString(raw, "code_name_en")
                            // The sub-code name also falls back to generic text fields, so a
                            // record with only a message still gets a titled entry.
                            val subCodeName =
                                parseNonEmptyString(raw, "sub_code_name_zh")
                                    ?: parseNonEmptyString(raw, "sub_code_name")
                                    ?: parseNonEmptyString(raw, "sub_code_name_en")
                                    ?: parseNonEmptyString(raw, "message")
                                    ?: parseNonEmptyString(raw, "description")
                                    ?: parseNonEmptyString(raw, "desc")
                                    ?: parseNonEmptyString(raw, "name")
                            val titleAndHasLocalized =
                                buildFaultTitle(
                                    moduleId = moduleId,
                                    subModule = subModule,
                                    subCode = subCode,
                                    moduleName = moduleName,
                                    codeName = codeName,
                                    subCodeName = subCodeName,
                                    jointCount = jointCount,
                                )
                            val parsedTitle = titleAndHasLocalized.first
                            val hasLocalizedTitle = titleAndHasLocalized.second
                            val clearedT =
                                parseDouble(raw.opt("cleared_t_ms") ?: raw.opt("cleared_at_ms"))
                            // A record is resolved if it has any positive cleared time, or a
                            // cleared or resolved flag set, or active explicitly false. clearedTms
                            // below must also pass the timestamp threshold, so a record can be
                            // resolved while its cleared time is null.
                            val resolvedFlag =
                                (clearedT ?: 0.0) > 0.0 ||
                                    (
                                        parseFlag(raw, "cleared") == true ||
                                            parseFlag(raw, "resolved") == true ||
                                            parseFlag(raw, "active") == false
                                        )
                            val occT =
                                parseTimestampMs(
                                    raw.opt("occurred_t_ms") ?: raw.opt("timestamp_ms") ?: raw.opt("t_ms"),
                                )
                            val clearedTms =
                                parseTimestampMs(raw.opt("cleared_t_ms") ?: raw.opt("cleared_at_ms"))
                            val customLine =
                                parseCustomFields(raw.optJSONArray("custom_fields"))
                            // The token is chosen in the order uuid, formatted hex, raw code, code
                            // name, then sub-code name. Only a uuid marks the token as stable. A
                            // record with none of these is dropped.
                            val token =
                                uuid ?: packedHex ?: rawTokenFromJson ?: codeName ?: subCodeName
                            if (!token.isNullOrEmpty()) {
                                add(
                                    ParsedFaultRecord(
                                        key = token,
                                        hasUniqueUuid = uuid != null,
                                        code = rawTokenFromJson ?: packedHex,
                                        rawHex = packedHex,
                                        title = parsedTitle,
                                        moduleTag = moduleName ?: "故障推送",
                                        severity = severity,
                                        customFieldsText = customLine,
                                        hasLocalizedDetails = hasLocalizedTitle,
                                        isCleared = resolvedFlag,
                                        occurredAtMs = occT,
                                        clearedAtMs = clearedTms,
                                    ),
                                )
                            }
                        }
                        is String, is Number -> {
                            // Bare strings or numbers become minimal records keyed by their text,
                            // with the generic title and never resolved. The number 255 gives the
                            // token "255" and hex 0x0000_0000_0000_00FF.
                            val token = raw.toString().trim()
                            if (token.isNotEmpty()) {
                                add(
                                    ParsedFaultRecord(
                                        key = token,
                                        hasUniqueUuid = false,
                                        code = token,
                                        rawHex = formatFaultHex(null, null, raw),
                                        title = "聚合故障上报",
                                        moduleTag = "故障推送",
                                        severity = null,
                                        customFieldsText = null,
                                        hasLocalizedDetails = false,
                                        isCleared = false,
                                        occurredAtMs = null,
                                        clearedAtMs = null,
                                    ),
                                )
                            }
                        }
                    }
                }
            }
            // fault_history is the one list key that does not set the snapshot flag.
            return items.toList() to (key != "fault_history")
        }
        return null to false
    }

    /**
     * The first count key with a value wins, state before payload for each key. The count is
     * rounded and floored at zero, so 2.6 gives 3 and -2 gives 0. Otherwise a has_fault or fault
     * flag gives 1 or 0. With neither, the result is null. A non-numeric value under a count key
     * in state hides the same key in payload.
     */
    private fun parseFaultCount(state: JSONObject, payload: JSONObject): Int? {
        listOf("fault_count", "count", "error_count").forEach { key ->
            val raw = state.opt(key) ?: payload.opt(key)
            val count = parseDouble(raw)
            if (count != null) {
                return max(0, count.roundToInt())
            }
        }

        listOf("has_fault", "fault").forEach { key ->
            val raw = parseFlag(state, key) ?: parseFlag(payload, key)
            if (raw != null) {
                return if (raw) 1 else 0
            }
        }

        return null
    }

    /**
     * Numeric ids, and strings holding a plain integer, go through modelNameForId, so "1" and 1
     * give the same name. Other non-empty strings are passed through trimmed, and blank strings
     * give null.
     */
    private fun mapModelName(raw: Any?): String? {
        return when (raw) {
            is String -> {
                val value = raw.trim()
                if (value.isEmpty()) {
                    null
                } else {
                    value.toIntOrNull()?.let(::modelNameForId) ?: value
                }
            }
            is Number -> modelNameForId(raw.toInt())
            else -> null
        }
    }

    /**
     * Ids 0, 1 and 3 have fixed names. Any other id becomes a generic label that contains the
     * number.
     */
    private fun modelNameForId(id: Int): String {
        return when (id) {
            3 -> "Black Panther W"
            0 -> "Black Panther X"
            1 -> "Black Panther X Pro"
            else -> "型号 $id"
        }
    }

    /**
     * Accepts booleans, numbers and the strings 1, true, 0 and false in any case. Numbers are
     * truncated first, so 0.5 gives false. Anything else, including yes or no, gives null, so
     * callers can tell an unknown value from false.
     */
    private fun parseFlag(obj: JSONObject?, key: String): Boolean? {
        if (obj == null || !obj.has(key) || obj.isNull(key)) return null
        return when (val raw = obj.opt(key)) {
            is Boolean -> raw
            is Number -> raw.toInt() != 0
            is String -> when (raw.trim().lowercase()) {
                "1", "true" -> true
                "0", "false" -> false
                else -> null
            }
            else -> null
        }
    }

    /**
     * True if either estop key is true, null only when both are missing or unparsable, and false
     * otherwise.
     */
    private fun parseEstop(safety: JSONObject?): Boolean? {
        val hard = parseFlag(safety, "hard_estop")
        val short = parseFlag(safety, "estop")
        return when {
            hard == true || short == true -> true
            hard == null && short == null -> null
            else -> false
        }
    }

    /**
     * Picks one label by priority: estop, then control lock, then charging, then motion mode.
     * Returns null when the mode is missing or unlisted.
     */
    private fun parseStatusLabel(
        snapshot: JSONObject,
        motion: JSONObject,
        power: JSONObject?,
        payload: JSONObject
    ): String? {
        val safety = snapshot.optJSONObject("safety") ?: motion.optJSONObject("safety") ?: payload.optJSONObject("safety")
        if (parseEstop(safety) == true) return "急停"

        if (parseFlag(snapshot, "control_locked") == true || parseFlag(motion, "control_locked") == true || parseFlag(payload, "control_locked") == true) {
            return "已锁定"
        }

        // Only the snapshot and the payload are searched here, while decode's own charging lookup
        // also tries motion.
        val chargingState = snapshot.optJSONObject("charging_state") ?: payload.optJSONObject("charging_state")
        val chargingStateText = chargingState?.optString("state")?.lowercase().orEmpty()
        // The text must contain charg but none of not, un or dis. So "charging" qualifies, while
        // "discharging" and "not_charging" do not.
        if (chargingStateText.contains("charg") &&
            !chargingStateText.contains("not") &&
            !chargingStateText.contains("un") &&
            !chargingStateText.contains("dis")
        ) {
            return "充电中"
        }

        // A connected charger input also counts as charging, even when no charging-state text
        // qualified.
        if (parseFlag(power, "charger_in1") == true || parseFlag(power, "charger_in2") == true) {
            return "充电中"
        }

        // optString gives an empty string for a missing mode, which maps to null. Sitting, lying
        // and crouching share one label.
        return when (motion.optString("mode").trim().lowercase()) {
            "stand", "standing" -> "站立"
            "sit", "sitting" -> "趴下"
            "lying", "lie", "prone" -> "趴下"
            "crouch" -> "趴下"
            "standby", "idle", "ready" -> "待机"
            "run", "trot", "walk", "locomotion", "walking", "running" -> "行走中"
            else -> null
        }
    }
}
