/*
 * Holds one set of robot state values; most fields are nullable, but the motor and driver presence
 * flags are non-null.
 */
package com.evnevik.blackpanther

/**
 * As a data class, equality covers all seventeen fields, so snapshots match only when every field
 * does.
 */
data class HttpRobotStateSnapshot(
    val battery: Int?,
    val batteryTemp: Double?,
    val motorTempPresent: Boolean,
    val motorMaxTemp: Double?,
    val driverTempPresent: Boolean,
    val driverMaxTemp: Double?,
    val chargerConnected: Boolean?,
    val hardEstop: Boolean?,
    val controlLocked: Boolean?,
    val skillId: Int?,
    val compositeGait: Int?,
    val posturePitch: Double?,
    val timezoneId: String?,
    val timezoneText: String?,
    val countryCode: String?,
    val hotspotSuffix: String?,
    val faultRecords: List<ParsedFaultRecord>?
)
