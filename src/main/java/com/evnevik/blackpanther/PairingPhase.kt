/*
 * Models the pairing state of one robot as a sealed set of phases. Idle carries no serial.
 * Connecting and Syncing carry only the target serial. Connected holds the latest telemetry
 * snapshot, and Reconnecting wraps the last Connected snapshot. Failed records a reason and a
 * FailureStage. Every phase exposes serial, so callers can read the selected robot without
 * matching on the phase. The derived values on Connected are recomputed on each read by delegating
 * to RobotPostureState, RobotGaitOption, RobotChargingPhase and RobotMotionDescriptor.
 */
package com.evnevik.blackpanther

sealed interface PairingPhase {
    /** 当前已选中的目标机器人序列号；[Idle] 时为 `null` */
    val serial: String?

    data object Idle : PairingPhase {
        override val serial: String? = null
    }

    /**
     * These phases carry no telemetry yet, only the serial being paired.
     */
    data class Connecting(override val serial: String) : PairingPhase
    data class Syncing(override val serial: String) : PairingPhase

    /**
     * Nullable fields mean the value was not reported. lastTelemetryAtMs defaults to construction
     * time, and data-class equality includes it, so two snapshots with identical readings are not
     * equal; matchesSemantics exists for that comparison.
     */
    data class Connected(
        override val serial: String,
        val model: String?,
        val battery: Int?,
        val batteryTemp: Double? = null,
        val motorMaxTemp: Double? = null,
        val driverMaxTemp: Double? = null,
        val status: String? = null,
        val temperature: Int? = null,
        val faultCount: Int = 0,
        val activeFaultCodes: List<String> = emptyList(),
        val hardEstop: Boolean? = null,
        val controlLocked: Boolean? = null,
        val chargerConnected: Boolean? = null,
        val chargingState: String? = null,
        val chargingErrorCode: String? = null,
        val lastTelemetryAtMs: Long = System.currentTimeMillis(),
        val connectedHost: String = "",
        val lanIp: String? = null,
        val wifiSsid: String? = null,
        val wifiConnected: Boolean? = null,
        val robotTimezone: String? = null,
        val robotTimezoneText: String? = null,
        val robotCountryCode: String? = null,
        val hotspotSuffix: String? = null,
        val skillId: Int? = null,
        val compositeGait: Int? = null,
        val rawGait: Int? = null,
        val posturePitch: Double? = null,
        val postureHeight: Double? = null
    ) : PairingPhase {
        /** BPX / Black Panther X 机型识别 */
        val isBpx: Boolean
            get() = model?.trim()?.uppercase() in setOf("BLACK PANTHER X", "BPX")
        /**
         * The default empty host counts as not via LAN. Otherwise the snapshot is via LAN whenever
         * the host differs from the hotspot host derived from this serial.
         */
        val isViaLan: Boolean
            get() = connectedHost.isNotEmpty() && connectedHost != RobotNetwork.hotspotHost(serial)
        val postureState: RobotPostureState?
            get() = RobotPostureState.derive(skillId, posturePitch)
        internal val activeGaitOption: RobotGaitOption?
            get() = RobotGaitOption.fromCompositeGait(compositeGait)
        val chargingPhase: RobotChargingPhase?
            get() = RobotChargingPhase.parse(chargingState, chargerConnected)
        /**
         * A null flag counts as inactive, so only an explicit true locks motion here and in
         * isMotionLocked.
         */
        val isEstopActive: Boolean
            get() = hardEstop == true
        val isControlLockedActive: Boolean
            get() = controlLocked == true
        val isMotionLocked: Boolean
            get() = isEstopActive || isControlLockedActive
        /**
         * For example, a suffix of " 12 " trims to "12" and yields "BPX_12". A null or blank
         * suffix falls back to serial.
         */
        val hudDisplayName: String
            get() = hotspotSuffix?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?.let { "BPX_$it" }
                ?: serial
        /**
         * The label is chosen by priority: e-stop, then control lock, then the docking or stopping
         * charge phases. After that come the gait label (used only while standing), the posture
         * label, the skill label, the raw status, and finally the standby text, each falling
         * through on null.
         */
        val hudMotionLabel: String
            get() = when {
                isEstopActive -> "急停"
                isControlLockedActive -> "已锁定"
                chargingPhase == RobotChargingPhase.Docking -> "回充中"
                chargingPhase == RobotChargingPhase.Stopping -> "退出充电"
                else -> (if (postureState == RobotPostureState.Standing)
                    RobotMotionDescriptor.gaitLabel(compositeGait, rawGait) else null)
                    ?: postureState?.label
                    ?: RobotMotionDescriptor.skillLabel(skillId)
                    ?: status
                    ?: "待机"
            }
        /**
         * Takes the larger of the reported count and a count built from structured fields. For
         * example, faultCount 1, two active codes, hardEstop true and no charging error give
         * max(1, 3) = 3.
         */
        val effectiveFaultCount: Int
            get() {
                val structuredFaultCount = activeFaultCodes.size +
                    (if (hardEstop == true) 1 else 0) +
                    (if (chargingErrorCode == null) 0 else 1)
                return maxOf(faultCount, structuredFaultCount)
            }
        val hasActiveIssue: Boolean
            get() = effectiveFaultCount > 0

        /** 除 [lastTelemetryAtMs] 外是否与 [other] 语义一致 */
        fun matchesSemantics(other: Connected): Boolean =
            serial == other.serial &&
                model == other.model &&
                battery == other.battery &&
                batteryTemp == other.batteryTemp &&
                motorMaxTemp == other.motorMaxTemp &&
                driverMaxTemp == other.driverMaxTemp &&
                status == other.status &&
                temperature == other.temperature &&
                faultCount == other.faultCount &&
                activeFaultCodes == other.activeFaultCodes &&
                hardEstop == other.hardEstop &&
                controlLocked == other.controlLocked &&
                chargerConnected == other.chargerConnected &&
                chargingState == other.chargingState &&
                chargingErrorCode == other.chargingErrorCode &&
                connectedHost == other.connectedHost &&
                lanIp == other.lanIp &&
                wifiSsid == other.wifiSsid &&
                wifiConnected == other.wifiConnected &&
                robotTimezone == other.robotTimezone &&
                robotTimezoneText == other.robotTimezoneText &&
                robotCountryCode == other.robotCountryCode &&
                hotspotSuffix == other.hotspotSuffix &&
                skillId == other.skillId &&
                compositeGait == other.compositeGait &&
                rawGait == other.rawGait &&
                posturePitch == other.posturePitch &&
                postureHeight == other.postureHeight
    }

    /**
     * [previous] 为断链前最后一份已知状态。
     */
    data class Reconnecting(
        val previous: Connected
    ) : PairingPhase {
        /**
         * Delegating to the previous snapshot keeps the target robot known for the whole
         * reconnect.
         */
        override val serial: String
            get() = previous.serial
    }

    /**
     * Keeps the serial alongside the reason, so the failed robot stays identified after pairing
     * stops.
     */
    data class Failed(
        override val serial: String,
        val reason: String,
        val stage: FailureStage
    ) : PairingPhase
}
