/*
 * Keeps a per-robot timeline of diagnostic events and stores it as JSON in SharedPreferences.
 * ingest compares each incoming DiagnosticSample with what was seen before. It turns hard e-stop,
 * charging error, aggregated fault, joint reset and IMU changes into new events or resolution
 * updates, then sorts them newest first, caps the list and publishes it through diagnosticHistory.
 * Edge detection relies on in-memory trackers, while the history and the dismissed fault keys
 * survive restarts. clearHistory removes a device's events and records its aggregated-fault keys,
 * so that faults already cleared are not brought back by later snapshots.
 */
package com.evnevik.blackpanther

import android.content.Context
import androidx.core.content.edit
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * All state is kept per device serial, and one instance loads both stored JSON blobs once, at
 * construction.
 */
class RobotDiagnosticsStore(context: Context) {

    /**
     * Holds the last values seen per serial, in memory only. After a restart every value starts
     * unknown, so the first joint reset or IMU report becomes a new baseline rather than an event.
     */
    private data class DiagnosticTracker(
        var lastHardEstop: Boolean? = null,
        var lastChargingError: String? = null,
        var hasJointResetBaseline: Boolean = false,
        var lastJointResetSig: String? = null,
        var hasImuBaseline: Boolean = false,
        var lastImuSig: String? = null
    )

    /**
     * Declared before historyState and dismissedFaultKeys because their initializers read from it,
     * and properties are initialized top to bottom.
     */
    private val historyPrefs = context.applicationContext.getSharedPreferences(HISTORY_PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Every write replaces the whole map with a new one, so collectors of diagnosticHistory see a
     * distinct value on each change.
     */
    private val historyState = MutableStateFlow(loadHistory())
    val diagnosticHistory: StateFlow<Map<String, List<DiagnosticEvent>>> = historyState.asStateFlow()

    /**
     * Maps each serial to the sourceKeys of aggregated faults the user cleared away; ingest skips
     * a cleared fault record whose key is in this set.
     */
    private val dismissedFaultKeys = loadDismissedFaultKeys()
    private val trackers = mutableMapOf<String, DiagnosticTracker>()

    /**
     * With forgetDismissed the device's dismissed keys are dropped too, so cleared faults the
     * robot still reports can show up again; otherwise the removed events' aggregated-fault keys
     * are added to the dismissed set.
     */
    fun clearHistory(serial: String, forgetDismissed: Boolean = false) {
        val currentMap = historyState.value.toMutableMap()
        val removed = currentMap.remove(serial)
        if (forgetDismissed) {
            dismissedFaultKeys.remove(serial)
        } else if (removed != null) {
            val dismissed = dismissedFaultKeys.getOrPut(serial) { mutableSetOf() }
            // Keys of faults that were still Active are dismissed as well, but ingest only skips
            // cleared records, so a fault that is still raised is recorded again as a new event.
            removed.forEach { event ->
                if (event.kind == DiagnosticKind.AggregatedFault && event.sourceKey != null) {
                    dismissed += event.sourceKey
                }
            }
            // The set keeps insertion order, so takeLast keeps the most recently added keys: with
            // 520 keys the oldest 20 are dropped and 500 remain.
            if (dismissed.size > MAX_DISMISSED_KEYS_PER_DEVICE) {
                val trimmed = dismissed.toList().takeLast(MAX_DISMISSED_KEYS_PER_DEVICE)
                dismissed.clear()
                dismissed.addAll(trimmed)
            }
        }
        /**
         * Both stores are rewritten even when the serial had no history, so a forget request still
         * reaches storage.
         */
        historyState.value = currentMap
        persistHistory(currentMap)
        persistDismissedFaultKeys()
    }

    /**
     * Works on copies of the current map and list, and nothing is published or persisted unless
     * some section set changed. New events are inserted at index 0, so indexOfFirst lookups find
     * the newest match first.
     */
    fun ingest(sample: DiagnosticSample) {
        val serial = sample.serial
        val currentMap = historyState.value.toMutableMap()
        val events = currentMap[serial].orEmpty().toMutableList()
        val tracker = trackers.getOrPut(serial) { DiagnosticTracker() }
        // One timestamp per call is shared by every event created here; now / 1000 in sourceKeys
        // gives them second resolution.
        val now = System.currentTimeMillis()
        var changed = false

        // ── Hard E-Stop ──
        sample.hardEstop?.let { current ->
            val previous = tracker.lastHardEstop
            tracker.lastHardEstop = current
            // Only the false-to-true and true-to-false edges matter, and repeated identical values
            // do nothing. After a restart previous is null, so a true value counts as a rising
            // edge, and the Active check stops a second open e-stop event being added.
            when {
                current && previous != true -> {
                    val activeExists = events.any {
                        it.kind == DiagnosticKind.HardEstop && it.resolution == DiagnosticResolution.Active
                    }
                    if (!activeExists) {
                        events.add(
                            0,
                            DiagnosticEvent(
                                id = UUID.randomUUID().toString(),
                                serial = serial,
                                kind = DiagnosticKind.HardEstop,
                                category = DiagnosticCategory.Fault,
                                title = "硬件急停触发",
                                detail = "急停状态触发，运动控制已锁定",
                                tag = "安全状态",
                                resolution = DiagnosticResolution.Active,
                                timestampMs = now,
                                sourceKey = "estop:${now / 1000L}"
                            )
                        )
                        changed = true
                    }
                }
                // A falling edge closes only the newest Active e-stop event; with previous null
                // after a restart, a false value changes nothing.
                !current && previous == true -> {
                    val index = events.indexOfFirst {
                        it.kind == DiagnosticKind.HardEstop && it.resolution == DiagnosticResolution.Active
                    }
                    if (index >= 0) {
                        events[index] = events[index].copy(
                            resolution = DiagnosticResolution.Cleared,
                            resolvedAtMs = now
                        )
                        changed = true
                    }
                }
            }
        }

        // ── Charging Error ──
        sample.chargingErrorCode?.let { current ->
            val previous = tracker.lastChargingError
            tracker.lastChargingError = current
            // Any change of code, including the first code after a restart, adds a new Active
            // event; older Active charging events are left as they are.
            if (previous != current) {
                events.add(
                    0,
                    DiagnosticEvent(
                        id = UUID.randomUUID().toString(),
                        serial = serial,
                        kind = DiagnosticKind.ChargingError,
                        category = DiagnosticCategory.Fault,
                        title = "充电状态异常",
                        detail = "充电状态上报异常错误码（$current）",
                        tag = "充电状态",
                        resolution = DiagnosticResolution.Active,
                        timestampMs = now,
                        sourceKey = "charge:$current:${now / 1000L}"
                    )
                )
                changed = true
            }
        } ?: run {
            // Reached only when the sample carries no error code. Without the explicit clear flag,
            // a missing code counts as no information and the tracker keeps its last value.
            if (sample.chargingErrorExplicitlyClear) {
                tracker.lastChargingError = null
                // Only the newest Active charging event is marked Recovered.
                val index = events.indexOfFirst {
                    it.kind == DiagnosticKind.ChargingError && it.resolution == DiagnosticResolution.Active
                }
                if (index >= 0) {
                    events[index] = events[index].copy(
                        resolution = DiagnosticResolution.Recovered,
                        resolvedAtMs = now
                    )
                    changed = true
                }
            }
        }

        // ── Aggregated Fault ──
        sample.faultRecords?.let { records ->
            val dismissed = dismissedFaultKeys[serial].orEmpty()
            // Collects the keys of records that are still raised in this sample, used below to
            // close faults that are missing from a complete snapshot.
            val latestFaultKeys = linkedSetOf<String>()

            records.forEach { record ->
                val sourceKey = "fault:${record.key}"
                if (!record.isCleared) {
                    latestFaultKeys += sourceKey
                    if (dismissedFaultKeys[serial]?.remove(sourceKey) == true) persistDismissedFaultKeys()
                }

                // A cleared record whose key was dismissed by clearHistory is dropped, so the
                // stored timeline does not regain it. A raised record takes its key out of the
                // dismissed set first, so the fault's later clear still resolves it.
                if (record.isCleared && dismissed.contains(sourceKey)) return@forEach

                // Matches the newest event with the same key, whatever its kind or resolution.
                val existingIndex = events.indexOfFirst { it.sourceKey == sourceKey }
                if (existingIndex >= 0) {
                    val existing = events[existingIndex]
                    // The stored event is refreshed when the record carries localized details,
                    // when it replaces the fixed generic title with a specific one, or when it
                    // first supplies a severity.
                    val needsUpdate = record.hasLocalizedDetails ||
                            (existing.title == "聚合故障上报" && record.title != "聚合故障上报") ||
                            (existing.severity == null && record.severity != null)
                    val updatedEvent = if (needsUpdate) {
                        val reportedOccurredAt = record.occurredAtMs
                        existing.copy(
                            title = record.title,
                            detail = record.formattedDetail,
                            tag = record.moduleTag,
                            severity = record.severity ?: existing.severity,
                            timestampMs = if (reportedOccurredAt != null && kotlin.math.abs(existing.timestampMs - reportedOccurredAt) > 1_000L) {
                                reportedOccurredAt
                            } else {
                                existing.timestampMs
                            },
                            resolvedAtMs = record.clearedAtMs ?: existing.resolvedAtMs
                        )
                    } else {
                        existing
                    }
                    // Data-class equality means an update that changes nothing does not mark the
                    // history as changed.
                    if (updatedEvent != existing) {
                        events[existingIndex] = updatedEvent
                        changed = true
                    }

                    // A cleared record closes an Active event, using the robot's clear time when
                    // given and the local time otherwise.
                    if (record.isCleared && updatedEvent.resolution == DiagnosticResolution.Active) {
                        events[existingIndex] = updatedEvent.copy(
                            resolution = DiagnosticResolution.Recovered,
                            detail = record.formattedDetail,
                            resolvedAtMs = record.clearedAtMs ?: now
                        )
                        changed = true
                    } else if (!record.isCleared &&
                        updatedEvent.resolution != DiagnosticResolution.Active &&
                        !record.hasUniqueUuid
                    ) {
                        events.add(
                            0,
                            DiagnosticEvent(
                                id = UUID.randomUUID().toString(),
                                serial = serial,
                                kind = DiagnosticKind.AggregatedFault,
                                category = DiagnosticCategory.Fault,
                                title = record.title,
                                detail = record.formattedDetail,
                                tag = record.moduleTag,
                                severity = record.severity,
                                resolution = DiagnosticResolution.Active,
                                timestampMs = record.occurredAtMs ?: now,
                                sourceKey = sourceKey
                            )
                        )
                        changed = true
                    }
                } else {
                    // First sighting of this key; a record that is already cleared is stored
                    // straight away as Recovered.
                    events.add(
                        0,
                        DiagnosticEvent(
                            id = UUID.randomUUID().toString(),
                            serial = serial,
                            kind = DiagnosticKind.AggregatedFault,
                            category = DiagnosticCategory.Fault,
                            title = record.title,
                            detail = record.formattedDetail,
                            tag = record.moduleTag,
                            severity = record.severity,
                            resolution = if (record.isCleared) DiagnosticResolution.Recovered else DiagnosticResolution.Active,
                            timestampMs = record.occurredAtMs ?: now,
                            resolvedAtMs = if (record.isCleared) (record.clearedAtMs ?: now) else null,
                            sourceKey = sourceKey
                        )
                    )
                    changed = true
                }
            }

            // Only a complete snapshot may close faults by absence: any Active aggregated fault
            // whose key is not among this sample's uncleared keys becomes Recovered. A partial
            // snapshot leaves them open.
            if (sample.faultSnapshotComplete) {
                // Replacing elements by index does not change the list size, so iterating with
                // forEachIndexed stays valid.
                events.forEachIndexed { index, event ->
                    val key = event.sourceKey
                    if (event.kind == DiagnosticKind.AggregatedFault &&
                        event.resolution == DiagnosticResolution.Active &&
                        key != null &&
                        !latestFaultKeys.contains(key)
                    ) {
                        events[index] = event.copy(
                            resolution = DiagnosticResolution.Recovered,
                            resolvedAtMs = now
                        )
                        changed = true
                    }
                }
            }
        }

        // ── Joint Reset ──
        if (sample.jointResetState != null || sample.jointResetAttemptId != null) {
            // The signature joins attempt id and state, for example "a7|running"; a missing part
            // becomes empty, so "|done" differs from "a7|done".
            val signature = "${sample.jointResetAttemptId.orEmpty()}|${sample.jointResetState.orEmpty()}"
            // The first report after launch only sets the baseline, so a state that was already
            // present is not logged as a change.
            if (!tracker.hasJointResetBaseline) {
                tracker.hasJointResetBaseline = true
                tracker.lastJointResetSig = signature
            } else if (signature != tracker.lastJointResetSig) {
                tracker.lastJointResetSig = signature
                // A change is always remembered but is logged only if the state or the attempt id
                // is not idle. Moving to "|idle" updates the signature and adds no event.
                if (!isIdleToken(sample.jointResetState) || !isIdleToken(sample.jointResetAttemptId)) {
                    events.add(
                        0,
                        DiagnosticEvent(
                            id = UUID.randomUUID().toString(),
                            serial = serial,
                            kind = DiagnosticKind.JointReset,
                            category = DiagnosticCategory.Status,
                            title = "关节复位状态变更",
                            detail = describeJointReset(sample.jointResetState),
                            tag = "关节状态",
                            resolution = null,
                            timestampMs = now,
                            sourceKey = "joint_reset:${signature}:${now / 1000L}"
                        )
                    )
                    changed = true
                }
            }
        }

        // ── IMU Calibration ──
        if (sample.imuResult != null || sample.imuAttemptId != null) {
            // Same baseline and signature scheme as the joint reset section, with the result in
            // place of the state.
            val signature = "${sample.imuAttemptId.orEmpty()}|${sample.imuResult.orEmpty()}"
            if (!tracker.hasImuBaseline) {
                tracker.hasImuBaseline = true
                tracker.lastImuSig = signature
            } else if (signature != tracker.lastImuSig) {
                tracker.lastImuSig = signature
                if (!isIdleToken(sample.imuResult) || !isIdleToken(sample.imuAttemptId)) {
                    events.add(
                        0,
                        DiagnosticEvent(
                            id = UUID.randomUUID().toString(),
                            serial = serial,
                            kind = DiagnosticKind.ImuCalibration,
                            category = DiagnosticCategory.Status,
                            title = "IMU 校准结果上报",
                            detail = describeImuResult(sample.imuResult),
                            tag = "校准状态",
                            resolution = null,
                            timestampMs = now,
                            sourceKey = "imu:${signature}:${now / 1000L}"
                        )
                    )
                    changed = true
                }
            }
        }

        // sortedByDescending is stable, so events with equal timestamps keep their current order.
        // Only the newest 200 are kept, so old events can fall off, including ones added in this
        // call with older robot timestamps.
        if (changed) {
            val trimmed = events
                .sortedByDescending { it.timestampMs }
                .take(MAX_EVENTS_PER_DEVICE)
            currentMap[serial] = trimmed
            historyState.value = currentMap
            persistHistory(currentMap)
        }
    }

    /**
     * Rebuilds the map from JSON. Any parse error yields an empty history, and serials whose array
     * ends up empty are left out.
     */
    private fun loadHistory(): Map<String, List<DiagnosticEvent>> {
        val raw = historyPrefs.getString(HISTORY_STORAGE_KEY, null) ?: return emptyMap()
        return runCatching {
            val root = JSONObject(raw)
            buildMap {
                root.keys().forEach { serial ->
                    val array = root.optJSONArray(serial) ?: return@forEach
                    val items = buildList {
                        for (index in 0 until array.length()) {
                            val item = array.optJSONObject(index) ?: continue
                            add(
                                DiagnosticEvent(
                                    id = item.optString("id").ifEmpty { UUID.randomUUID().toString() },
                                    serial = serial,
                                    kind = runCatching { DiagnosticKind.valueOf(item.optString("kind")) }.getOrNull() ?: continue,
                                    category = runCatching { DiagnosticCategory.valueOf(item.optString("category")) }.getOrNull() ?: continue,
                                    title = item.optString("title"),
                                    detail = item.optString("detail"),
                                    tag = item.optString("tag"),
                                    severity = if (item.has("severity") && !item.isNull("severity")) item.optInt("severity") else null,
                                    resolution = item.optString("resolution").takeIf { it.isNotEmpty() }?.let { name ->
                                        runCatching { DiagnosticResolution.valueOf(name) }.getOrNull()
                                    },
                                    timestampMs = item.optLong("timestampMs"),
                                    resolvedAtMs = if (item.has("resolvedAtMs") && !item.isNull("resolvedAtMs")) item.optLong("resolvedAtMs") else null,
                                    sourceKey = item.optString("sourceKey").takeIf { it.isNotEmpty() }
                                )
                            )
                        }
                    }
                    if (items.isNotEmpty()) put(serial, items)
                }
            }
        }.getOrDefault(emptyMap())
    }

    /**
     * Writes the whole map as one JSON object keyed by serial; the edit extension applies the
     * change asynchronously by default.
     */
    private fun persistHistory(map: Map<String, List<DiagnosticEvent>>) {
        val root = JSONObject()
        map.forEach { (serial, events) ->
            root.put(
                serial,
                JSONArray().apply {
                    events.forEach { event ->
                        put(
                            JSONObject()
                                .put("id", event.id)
                                .put("kind", event.kind.name)
                                .put("category", event.category.name)
                                .put("title", event.title)
                                .put("detail", event.detail)
                                .put("tag", event.tag)
                                .put("severity", event.severity)
                                .put("resolution", event.resolution?.name)
                                .put("timestampMs", event.timestampMs)
                                .put("resolvedAtMs", event.resolvedAtMs)
                                .put("sourceKey", event.sourceKey)
                        )
                    }
                }
            )
        }
        historyPrefs.edit { putString(HISTORY_STORAGE_KEY, root.toString()) }
    }

    /**
     * Unreadable JSON gives an empty map, and empty strings and empty per-serial lists are
     * skipped. Linked sets keep the stored order that the trimming in clearHistory depends on.
     */
    private fun loadDismissedFaultKeys(): MutableMap<String, MutableSet<String>> {
        val raw = historyPrefs.getString(DISMISSED_KEYS_STORAGE_KEY, null) ?: return mutableMapOf()
        return runCatching {
            val root = JSONObject(raw)
            mutableMapOf<String, MutableSet<String>>().apply {
                root.keys().forEach { serial ->
                    val array = root.optJSONArray(serial) ?: return@forEach
                    val values = linkedSetOf<String>()
                    for (index in 0 until array.length()) {
                        val item = array.optString(index)
                        if (item.isNotEmpty()) values += item
                    }
                    if (values.isNotEmpty()) put(serial, values)
                }
            }
        }.getOrDefault(mutableMapOf())
    }

    /**
     * Serials with no keys are left out, and the whole object replaces the previously stored
     * value.
     */
    private fun persistDismissedFaultKeys() {
        val root = JSONObject()
        dismissedFaultKeys.forEach { (serial, keys) ->
            if (keys.isEmpty()) return@forEach
            root.put(serial, JSONArray().apply { keys.forEach { put(it) } })
        }
        historyPrefs.edit { putString(DISMISSED_KEYS_STORAGE_KEY, root.toString()) }
    }

    private companion object {
        const val HISTORY_PREFS_NAME = "diagnostic_history"
        const val HISTORY_STORAGE_KEY = "events_by_serial_v1"
        const val DISMISSED_KEYS_STORAGE_KEY = "dismissed_fault_keys_v1"
        const val MAX_EVENTS_PER_DEVICE = 200
        const val MAX_DISMISSED_KEYS_PER_DEVICE = 500

        /**
         * Null, blank and the listed words count as idle, compared trimmed and in lower case: "
         * IDLE " and "0" are idle, "a7" is not.
         */
        fun isIdleToken(raw: String?): Boolean {
            val normalized = raw?.trim()?.lowercase(Locale.ROOT).orEmpty()
            return normalized.isEmpty() || normalized in setOf("0", "idle", "none", "unknown", "null", "unset")
        }

        /**
         * Matching ignores case, but an unrecognised state is shown trimmed and in its original
         * case inside the fallback text.
         */
        fun describeJointReset(state: String?): String {
            val normalized = state?.trim().orEmpty()
            if (normalized.isEmpty()) return "收到设备上报的关节复位结果"
            return when (normalized.lowercase(Locale.ROOT)) {
                "in_progress", "running", "pending", "resetting" -> "设备正在执行关节复位"
                "success", "succeeded", "completed", "done", "ok" -> "收到设备上报的关节复位结果（复位完成）"
                "failed", "error", "timeout", "fail" -> "收到设备上报的关节复位结果（复位失败）"
                else -> "收到设备上报的关节复位结果（$normalized）"
            }
        }

        /**
         * Same mapping scheme as describeJointReset, with its own word lists for calibration
         * results.
         */
        fun describeImuResult(result: String?): String {
            val normalized = result?.trim().orEmpty()
            if (normalized.isEmpty()) return "收到姿态传感器校准状态更新"
            return when (normalized.lowercase(Locale.ROOT)) {
                "in_progress", "running", "pending", "calibrating" -> "姿态传感器正在校准中"
                "success", "passed", "pass", "succeeded", "completed", "done", "ok" -> "收到姿态传感器校准状态更新（校准成功）"
                "failed", "error", "timeout", "fail" -> "收到姿态传感器校准状态更新（校准失败）"
                else -> "收到姿态传感器校准状态更新（$normalized）"
            }
        }
    }
}
