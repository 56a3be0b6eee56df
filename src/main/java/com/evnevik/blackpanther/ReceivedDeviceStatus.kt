/*
 * Holds one status report from a device, where a null field means the report did not carry that
 * value, and extracts its diagnostic fields into a DiagnosticSample for a serial the caller
 * supplies.
 */
package com.evnevik.blackpanther

data class ReceivedDeviceStatus(
    val model: String?,
    val battery: Int?,
    val batteryTemp: Double? = null,
    val motorTempPresent: Boolean = false,
    val motorMaxTemp: Double? = null,
    val driverTempPresent: Boolean = false,
    val driverMaxTemp: Double? = null,
    val status: String? = null,
    val faultCount: Int? = null,
    val faultRecords: List<ParsedFaultRecord>? = null,
    val faultSnapshotComplete: Boolean = false,
    val hardEstop: Boolean? = null,
    val controlLocked: Boolean? = null,
    val skillId: Int? = null,
    val compositeGait: Int? = null,
    val rawGait: Int? = null,
    val posturePitch: Double? = null,
    val postureHeight: Double? = null,
    val chargerConnected: Boolean? = null,
    val chargingState: String? = null,
    val chargingErrorPresent: Boolean = false,
    val chargingErrorCode: String? = null,
    val jointResetState: String? = null,
    val jointResetAttemptId: String? = null,
    val imuResult: String? = null,
    val imuAttemptId: String? = null,
    val lanIp: String? = null,
    val wifiSsid: String? = null,
    val wifiConnected: Boolean? = null,
    val controlAck: DeviceControlAck? = null,
    val isFaultOnly: Boolean = false,
) {
    // Returns null when this status carries none of the diagnostic fields.
    fun toDiagnosticSample(serial: String): DiagnosticSample? {
        // An empty but non-null faultRecords list still counts as a signal, while
        // chargingErrorCode or faultSnapshotComplete on their own never do, since only
        // chargingErrorPresent is checked.
        val hasDiagnosticSignal = hardEstop != null ||
            chargingErrorPresent ||
            faultRecords != null ||
            jointResetState != null ||
            jointResetAttemptId != null ||
            imuResult != null ||
            imuAttemptId != null
        if (!hasDiagnosticSignal) return null
        // chargingErrorExplicitlyClear is true only when error_code came with a no-error value, so present
        // with code null gives true, and present with any code gives false. Battery, model, gait,
        // posture, Wi-Fi and control fields are left out of the sample.
        return DiagnosticSample(
            serial = serial,
            hardEstop = hardEstop,
            chargingErrorCode = chargingErrorCode,
            chargingErrorExplicitlyClear = chargingErrorPresent && chargingErrorCode == null,
            faultRecords = faultRecords,
            faultSnapshotComplete = faultSnapshotComplete,
            jointResetState = jointResetState,
            jointResetAttemptId = jointResetAttemptId,
            imuResult = imuResult,
            imuAttemptId = imuAttemptId,
        )
    }
}
