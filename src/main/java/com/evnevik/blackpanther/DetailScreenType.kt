/*
 * Names the detail screens and how deeply each is nested, with None as the root at depth zero.
 */
package com.evnevik.blackpanther

internal enum class DetailScreenType(val depth: Int) {
    None(0),
    Control(1),
    Diagnostics(1),
    DiagnosticsHistory(2),
    DeviceSettings(1),
    RobotWifi(2),
    RobotHotspot(2),
    RobotTimezone(2),
    RobotTimezonePicker(3),
}
