/*
 * Commands to start, stop or cancel automatic recharging, each with the string form it is sent as.
 */
package com.evnevik.blackpanther

/** 自动回充相关指令；wireValue 为对应的字符串值。 */
enum class RobotAutoChargingCommand(val wireValue: String) {
    StartCharging("start_charging"),
    StopCharging("stop_charging"),
    CancelOperation("cancel_operation")
}
