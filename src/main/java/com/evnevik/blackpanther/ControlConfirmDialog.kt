/*
 * Lists the confirmations the control screen can ask for. Only the low-battery side roll carries
 * data: the command and the battery level.
 */
package com.evnevik.blackpanther

internal sealed interface ControlConfirmDialog {
    data class SideRollLowBattery(val command: RobotControlBit, val battery: Int) : ControlConfirmDialog
    data object StartAutoCharging : ControlConfirmDialog
    data object StopAutoCharging : ControlConfirmDialog
    data object CancelAutoCharging : ControlConfirmDialog
    data object RecoveryStand : ControlConfirmDialog
    data object JointReset : ControlConfirmDialog
}
