package com.evnevik.blackpanther

import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

/**
 * Confirm button for a pending control dialog: a click triggers haptic feedback, clears the
 * dialog, runs the command that matches the dialog type, and reports the outcome in the status
 * banner through the shared banner states.
 */
@Composable
private fun robotControlScreenConfirmButton(
    appSettings: State<AppSettingsState>,
    haptic: HapticFeedback,
    dialog: ControlConfirmDialog,
    devices: DeviceLibrary,
    destructive: Boolean,
    colorScheme: ColorScheme,
    pendingConfirm: MutableState<ControlConfirmDialog?>,
    leftStick: MutableState<StickOutputState>,
    rightStick: MutableState<StickOutputState>,
    statusBannerText: MutableState<String?>,
    statusBannerShowsProgress: MutableState<Boolean>,
    bannerDurationMs: MutableLongState,
    bannerNonce: MutableIntState,
    isJointResetRunning: MutableState<Boolean>,
    confirmText: String,
) {
    // The click handler is remembered and rebuilt only when appSettings, haptic, dialog or devices
    // change; the other state holders it uses are the ones captured when it was last built.
    val action = remember(appSettings, haptic, dialog, devices) {
        {
            robotControlScreenTriggerHaptic(haptic, appSettings, HapticFeedbackType.TextHandleMove)
            // Clearing pendingConfirm before sending closes the dialog whether or not the send
            // succeeds, so a failed send cannot leave it open for a repeat tap.
            pendingConfirm.value = null
            when (dialog) {
                is ControlConfirmDialog.SideRollLowBattery -> {
                    // The stick reset helper is given both stick states before the send; the
                    // stop-charging and cancel branches below skip this step.
                    robotControlScreenResetSticksAndZero(devices, leftStick, rightStick)
                    // The command comes from the dialog value itself, so this one branch serves
                    // every SideRollLowBattery command, and its displayTitle is shown in the
                    // success text.
                    val sent = devices.sendControlButton(dialog.command)
                    robotControlScreenShowBanner(
                        statusBannerText = statusBannerText,
                        statusBannerShowsProgress = statusBannerShowsProgress,
                        bannerDurationMs = bannerDurationMs,
                        bannerNonce = bannerNonce,
                        text = if (sent) "已发送动作：${dialog.command.displayTitle}" else "控制通道未就绪，未能发送动作",
                    )
                }

                ControlConfirmDialog.RecoveryStand -> {
                    robotControlScreenResetSticksAndZero(devices, leftStick, rightStick)
                    // sendControlButton returns whether the command went out, and false picks the
                    // channel-not-ready banner text.
                    val sent = devices.sendControlButton(RobotControlBit.RecoveryStand)
                    robotControlScreenShowBanner(
                        statusBannerText = statusBannerText,
                        statusBannerShowsProgress = statusBannerShowsProgress,
                        bannerDurationMs = bannerDurationMs,
                        bannerNonce = bannerNonce,
                        text = if (sent) "已发送倒地爬起指令" else "控制通道未就绪，未能发送指令",
                    )
                }

                ControlConfirmDialog.JointReset -> {
                    robotControlScreenResetSticksAndZero(devices, leftStick, rightStick)
                    val sent = devices.sendControlButton(RobotControlBit.JointReset)
                    // Only a successful send marks the joint reset as running; a failed send
                    // leaves isJointResetRunning unchanged.
                    if (sent) {
                        isJointResetRunning.value = true
                        // Unlike the other banners, this one passes an explicit 3000 ms duration
                        // and turns on the progress indicator while the reset runs.
                        robotControlScreenShowBanner(
                            statusBannerText = statusBannerText,
                            statusBannerShowsProgress = statusBannerShowsProgress,
                            bannerDurationMs = bannerDurationMs,
                            bannerNonce = bannerNonce,
                            text = "正在执行关节重置...",
                            durationMs = 3000L,
                            showsProgress = true,
                        )
                    } else {
                        // The failure banner uses the helper's default duration and progress
                        // settings.
                        robotControlScreenShowBanner(
                            statusBannerText = statusBannerText,
                            statusBannerShowsProgress = statusBannerShowsProgress,
                            bannerDurationMs = bannerDurationMs,
                            bannerNonce = bannerNonce,
                            text = "控制通道未就绪，未能执行关节重置",
                        )
                    }
                }

                // Starting auto charging goes through the same stick reset as the movement
                // commands before the charging command is sent.
                ControlConfirmDialog.StartAutoCharging -> {
                    robotControlScreenResetSticksAndZero(devices, leftStick, rightStick)
                    val sent = devices.sendAutoCharging(RobotAutoChargingCommand.StartCharging)
                    robotControlScreenShowBanner(
                        statusBannerText = statusBannerText,
                        statusBannerShowsProgress = statusBannerShowsProgress,
                        bannerDurationMs = bannerDurationMs,
                        bannerNonce = bannerNonce,
                        text = if (sent) "已启动自主充电" else "未能发送自主充电指令",
                    )
                }

                // Stop and cancel only send a charging command and leave both stick states as they
                // are.
                ControlConfirmDialog.StopAutoCharging -> {
                    val sent = devices.sendAutoCharging(RobotAutoChargingCommand.StopCharging)
                    robotControlScreenShowBanner(
                        statusBannerText = statusBannerText,
                        statusBannerShowsProgress = statusBannerShowsProgress,
                        bannerDurationMs = bannerDurationMs,
                        bannerNonce = bannerNonce,
                        text = if (sent) "已发送停止充电指令" else "未能发送停止充电指令",
                    )
                }

                ControlConfirmDialog.CancelAutoCharging -> {
                    val sent = devices.sendAutoCharging(RobotAutoChargingCommand.CancelOperation)
                    robotControlScreenShowBanner(
                        statusBannerText = statusBannerText,
                        statusBannerShowsProgress = statusBannerShowsProgress,
                        bannerDurationMs = bannerDurationMs,
                        bannerNonce = bannerNonce,
                        text = if (sent) "已取消自动回充" else "未能发送取消指令",
                    )
                }
            }
        }
    }

    // Destructive actions use the error palette; others keep the default button colors.
    val buttonColors = if (destructive) {
        ButtonDefaults.buttonColors(
            containerColor = colorScheme.error,
            contentColor = colorScheme.onError,
        )
    } else {
        ButtonDefaults.buttonColors()
    }

    // The button takes the remembered action, so recomposing with unchanged keys keeps the same
    // lambda and does not build a new click handler.
    androidx.compose.material3.Button(
        onClick = action,
        colors = buttonColors,
    ) {
        Text(confirmText)
    }
}

/**
 * Cancel button: it only clears the pending dialog, with no haptic feedback, stick change or
 * command.
 */
@Composable
private fun robotControlScreenCancelButton(pendingConfirm: MutableState<ControlConfirmDialog?>) {
    // remember has no keys here, so the lambda stays bound to the pendingConfirm instance passed
    // on first composition.
    val action = remember {
        { pendingConfirm.value = null }
    }
    TextButton(
        onClick = action,
        content = { Text("取消") },
    )
}
