package com.evnevik.blackpanther

/**
 * 单台设备在某次遥测时间点上的诊断快照。
 *
 * 单字段 null 表示"本次遥测未上报"，不影响其他字段；聚合故障记录另有
 * "是否完整"标志 [faultSnapshotComplete]。
 */
data class DiagnosticSample(
    val serial: String,
    val hardEstop: Boolean? = null,
    /** 充电错误码：null 表示本次未拿到/未报错。 */
    val chargingErrorCode: String? = null,
    /** 明确收到"无充电故障"，而非仅仅没有上报。 */
    val chargingErrorExplicitlyClear: Boolean = false,
    /**
     * 本轮聚合故障中解析出的故障记录。null 表示本次未上报聚合故障结构；
     * [faultSnapshotComplete] 表示这些记录是否为完整快照。
     */
    val faultRecords: List<ParsedFaultRecord>? = null,
    val faultSnapshotComplete: Boolean = false,
    val faultRecordsPresent: Boolean = false,
    val jointResetState: String? = null,
    val jointResetAttemptId: String? = null,
    val imuResult: String? = null,
    val imuAttemptId: String? = null,
)
