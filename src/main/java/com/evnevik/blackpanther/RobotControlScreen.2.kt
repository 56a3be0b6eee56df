/*
 * Builds the robot control screen from connection and charging state and routes user intents
 * through state holders that the caller owns. The composable derives the HUD name, motion label
 * and health badge, then hands these and every shared holder to robotControlBox inside a
 * full-screen BoxWithConstraints. A non-null pendingConfirm value selects the confirmation copy
 * and shows an AlertDialog whose buttons act on the same holders. The private handlers change only
 * these holders and the DeviceLibrary: popover, confirm, banner text, progress, duration and
 * nonce, and stick outputs. Any code that shares the holders sees the result on the next
 * recomposition.
 */
package com.evnevik.blackpanther

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.unit.Density

// The top-level content of the robot control screen, its confirmation dialog, and the
// handlers for back press, auto-charging entry and emergency stop.

// Back closes an open popover first; only without one does it leave the screen.
private fun handleBackPress(
    activePopover: MutableState<RobotControlPopover?>,
    onBack: () -> Unit,
    pendingConfirm: MutableState<ControlConfirmDialog?>,
    devices: DeviceLibrary,
    didCleanupSession: MutableState<Boolean>,
    wantsVideoEnabled: MutableState<Boolean>,
    resumeVideoOnForeground: MutableState<Boolean>,
    leftStick: MutableState<StickOutputState>,
    rightStick: MutableState<StickOutputState>,
) {
    // currentPopover reads the holder, and closing it only writes null. Stick, video and session
    // holders stay untouched until a later back press with no popover open reaches handleExit.
    if (currentPopover(activePopover) != null) {
        setPopover(activePopover, null)
    } else {
        // Every holder is passed through unchanged, so the exit path runs against the same state
        // the screen is drawing.
        handleExit(
            onBack,
            activePopover,
            pendingConfirm,
            devices,
            didCleanupSession,
            wantsVideoEnabled,
            resumeVideoOnForeground,
            leftStick,
            rightStick,
        )
    }
}

/**
 * Reads state and passes on the MutableState, MutableLongState, MutableIntState and
 * MutableFloatState holders, and never creates any of its own. Because the holders are parameters,
 * this composable recomposes whenever the caller's values change, and its writes go back to the
 * caller.
 */
@Composable
fun activeRobotControlContent(
    info: PairingPhase.Connected?,
    device: SavedDevice,
    phase: State<PairingPhase>,
    isConnected: Boolean,
    isEstop: Boolean,
    isDarkChrome: Boolean,
    density: Density,
    isMotionLocked: Boolean,
    isMotionInputBlocked: Boolean,
    isPoseTracking: Boolean,
    chargingPhase: RobotChargingPhase,
    isJointResetRunning: MutableState<Boolean>,
    devices: DeviceLibrary,
    wantsVideoEnabled: MutableState<Boolean>,
    isVideoActive: State<Boolean>,
    activePopover: MutableState<RobotControlPopover?>,
    remoteVideoTrack: State<org.webrtc.VideoTrack?>,
    videoMetrics: State<VideoMetrics>,
    resumeVideoOnForeground: MutableState<Boolean>,
    onBack: () -> Unit,
    appSettings: State<AppSettingsState>,
    haptic: HapticFeedback,
    pendingConfirm: MutableState<ControlConfirmDialog?>,
    didCleanupSession: MutableState<Boolean>,
    leftStick: MutableState<StickOutputState>,
    rightStick: MutableState<StickOutputState>,
    statusBannerText: MutableState<String>,
    statusBannerShowsProgress: MutableState<Boolean>,
    bannerDurationMs: MutableLongState,
    bannerNonce: MutableIntState,
    cameraAnchorRightPx: MutableFloatState,
    cameraAnchorBottomPx: MutableFloatState,
) {
    // The colorScheme is read once, and the health badge, the dialog icon and the confirm button
    // all use this same scheme.
    val colors = MaterialTheme.colorScheme
    // With no Connected info, the device serial stands in as the HUD name.
    val hudName = info?.hudDisplayName ?: device.serial
    // The Reconnecting phase is checked first, so it shows its own label even though info may be
    // null at that time. Otherwise a null info gives the disconnected label.
    val hudMotion =
        when {
            currentPhase(phase) is PairingPhase.Reconnecting -> "重连中"
            info == null -> "已断开"
            else -> info.hudMotionLabel
        }
    // Branch order sets precedence: estop over offline, offline over faults. For example, isEstop
    // true with isConnected false gives the estop label in colors.error. A connected robot with
    // effectiveFaultCount 3 gives "3 项异常" in warningAmber.
    val (healthText, healthColor) =
        when {
            isEstop -> "急停" to colors.error
            !isConnected -> "离线" to warningAmber
            // Reached only when isConnected is true, and the !! requires info to be non-null in
            // that case.
            info!!.effectiveFaultCount > 0 -> "${info.effectiveFaultCount} 项异常" to warningAmber
            else ->
                "正常" to if (isDarkChrome) Color(0xFF4ADE80) else connectedGreen
        }
    // Constraints come from the full screen size. All HUD values derived above are computed before
    // this point, so robotControlBox gets them ready-made rather than reading phase itself.
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        robotControlBox(
            density,
            isMotionLocked,
            isConnected,
            devices,
            colors,
            isVideoActive,
            activePopover,
            remoteVideoTrack,
            videoMetrics,
            wantsVideoEnabled,
            resumeVideoOnForeground,
            isDarkChrome,
            isEstop,
            hudName,
            hudMotion,
            healthText,
            healthColor,
            info,
            onBack,
            appSettings,
            haptic,
            pendingConfirm,
            didCleanupSession,
            leftStick,
            rightStick,
            cameraAnchorRightPx,
            cameraAnchorBottomPx,
            statusBannerText,
            statusBannerShowsProgress,
            bannerDurationMs,
            bannerNonce,
            chargingPhase,
            isMotionInputBlocked,
            isPoseTracking,
        )
    }

    // The dialog exists only while pendingConfirm holds a value. Clearing the holder removes the
    // dialog on the next recomposition.
    currentConfirm(pendingConfirm)?.let { dialog ->
        val (title, message, confirmText, confirmIsDestructive) =
            when (dialog) {
                ControlConfirmDialog.StartAutoCharging ->
                    ConfirmCopy(
                        title = "开启自主充电？",
                        text = "机器狗将自动搜寻充电桩并回充，期间摇杆和动作操作将被锁定。",
                        confirmText = "开始回充",
                        isDestructive = false,
                    )
                ControlConfirmDialog.StopAutoCharging ->
                    ConfirmCopy(
                        title = "停止充电？",
                        text = "将发送停止充电指令并退出充电状态。",
                        confirmText = "停止充电",
                        isDestructive = false,
                    )
                ControlConfirmDialog.CancelAutoCharging ->
                    ConfirmCopy(
                        title = "取消自动回充？",
                        text = "将立即取消当前自动回充任务并恢复手动控制。",
                        confirmText = "取消回充",
                        isDestructive = false,
                    )
                ControlConfirmDialog.RecoveryStand ->
                    ConfirmCopy(
                        title = "确认执行倒地爬起？",
                        text = "机器狗将执行倒地爬起动作，请确保机身周围无人员与障碍物。",
                        confirmText = "确认爬起",
                        isDestructive = false,
                    )
                // Joint reset and the low-battery roll are the only destructive cases. That flag
                // adds the warning icon and goes to confirmButtonContent for its styling.
                ControlConfirmDialog.JointReset ->
                    ConfirmCopy(
                        title = "确认执行关节重置？",
                        text = "关节重置会重新标定并驱动机身关节，请确认机器狗平放且周围环境安全后再执行。",
                        confirmText = "确认重置",
                        isDestructive = true,
                    )
                is ControlConfirmDialog.SideRollLowBattery ->
                    ConfirmCopy(
                        title = "低电量执行「${dialog.command.displayTitle}」？",
                        text =
                            "当前电量仅 ${dialog.battery}%（低于 50%），" +
                                "执行翻滚动作可能导致供电不足或跌落。请确认周边安全后再继续。",
                        confirmText = "继续执行",
                        isDestructive = true,
                    )
            }
        // onDismissRequest handles a tap outside the dialog or a system back press, and clears the
        // holder through dismissConfirm.
        AlertDialog(
            onDismissRequest = { dismissConfirm(pendingConfirm) },
            icon =
                if (confirmIsDestructive) {
                    { confirmIcon(colors) }
                } else {
                    // A null icon leaves the AlertDialog icon slot empty for non-destructive
                    // confirmations.
                    null
                },
            title = { confirmTitle(title = title) },
            text = { confirmText(text = message) },
            confirmButton = {
                confirmButtonContent(
                    appSettings,
                    haptic,
                    dialog,
                    devices,
                    confirmIsDestructive,
                    colors,
                    pendingConfirm,
                    leftStick,
                    rightStick,
                    statusBannerText,
                    statusBannerShowsProgress,
                    bannerDurationMs,
                    bannerNonce,
                    isJointResetRunning,
                    confirmText,
                )
            },
            dismissButton = {
                dismissButtonContent(pendingConfirm)
            },
        )
    }
}

/**
 * Maps the current charging phase to the next user step. Idle asks to start, Docking or Stopping
 * asks to cancel, and Charging asks to stop. Because the when covers the enum exhaustively, a new
 * phase needs its own branch here.
 */
private fun handleAutoChargingEntry(
    chargingPhase: RobotChargingPhase,
    pendingConfirm: MutableState<ControlConfirmDialog?>,
    statusBannerText: MutableState<String>,
    statusBannerShowsProgress: MutableState<Boolean>,
    bannerDurationMs: MutableLongState,
    bannerNonce: MutableIntState,
) {
    when (chargingPhase) {
        RobotChargingPhase.Idle ->
            setConfirm(pendingConfirm, ControlConfirmDialog.StartAutoCharging)
        // Wired charging has nothing to confirm, so only a banner is shown and pendingConfirm
        // stays unchanged.
        RobotChargingPhase.WiredCharging ->
            showBanner(statusBannerText, statusBannerShowsProgress, bannerDurationMs, bannerNonce, "设备已外接电源充电，无需开启自主回充")
        RobotChargingPhase.Docking, RobotChargingPhase.Stopping ->
            setConfirm(pendingConfirm, ControlConfirmDialog.CancelAutoCharging)
        RobotChargingPhase.Charging ->
            setConfirm(pendingConfirm, ControlConfirmDialog.StopAutoCharging)
    }
}

/**
 * Runs its steps in a fixed order: haptic, close popover, reset sticks, then send the stop bit.
 * The popover and sticks are reset whether or not the command goes out.
 */
private fun handleEmergencyStop(
    devices: DeviceLibrary,
    haptic: HapticFeedback,
    appSettings: State<AppSettingsState>,
    activePopover: MutableState<RobotControlPopover?>,
    leftStick: MutableState<StickOutputState>,
    rightStick: MutableState<StickOutputState>,
    statusBannerText: MutableState<String>,
    statusBannerShowsProgress: MutableState<Boolean>,
    bannerDurationMs: MutableLongState,
    bannerNonce: MutableIntState,
) {
    // The long-press haptic fires first, so the user gets feedback before any device call.
    triggerHaptic(haptic, appSettings, HapticFeedbackType.LongPress)
    setPopover(activePopover, null)
    resetSticksAndZero(devices, leftStick, rightStick)
    // The boolean result chooses the banner message. false gives the not-connected message, while
    // the local resets above are already done.
    val sent = devices.sendControlButton(RobotControlBit.EmergencyStop)
    showBanner(
        statusBannerText,
        statusBannerShowsProgress,
        bannerDurationMs,
        bannerNonce,
        message = if (sent) "已下发急停指令" else "设备未连接，未能发送急停指令",
    )
}
