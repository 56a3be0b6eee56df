/*
 * Event handlers for the robot control screen. Each takes Compose state holders as parameters,
 * writes to them, and forwards commands or settings to DeviceLibrary. Command handlers follow a
 * fixed order: haptic feedback, close the popover, resetSticksAndZero, sendControlButton, then
 * showBanner with text chosen by the Boolean that sendControlButton returns. Risky actions go
 * through pendingConfirm instead: they queue a ControlConfirmDialog and send nothing themselves.
 * activePopover holds at most one open popover, and null means none is open.
 */
package com.evnevik.blackpanther

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

// ---- Video callbacks ----

internal fun onFirstVideoFrame(devices: DeviceLibrary) {
    // Only forwards to DeviceLibrary and changes no screen state.
    devices.reportFirstVideoFrame()
}

internal fun onVideoSizeRendered(devices: DeviceLibrary, width: Int, height: Int) {
    devices.reportRenderedVideoSize(width, height)
}

internal fun onVideoToggle(
    devices: DeviceLibrary,
    wantsVideoEnabled: MutableState<Boolean>,
    resumeVideoOnForeground: MutableState<Boolean>,
    enabled: Boolean,
) {
    // Unlike handleVideoPopoverToggle, this leaves activePopover unchanged, so any open popover
    // stays visible.
    setUserVideoPreference(devices, wantsVideoEnabled, resumeVideoOnForeground, enabled)
}

/**
 * If Camera is showing, it closes. If another popover is showing, such as Gait, it is replaced by
 * Camera rather than closed.
 */
internal fun toggleCameraPopover(activePopover: MutableState<RobotControlPopover?>) {
    activePopover.value =
        if (activePopover.value == RobotControlPopover.Camera) null else RobotControlPopover.Camera
}

internal fun updateCameraAnchor(
    cameraAnchorRightPx: MutableFloatState,
    cameraAnchorBottomPx: MutableFloatState,
    rightPx: Float,
    bottomPx: Float,
) {
    // Both coordinates are written on every call with no comparison, so each call triggers a state
    // write even if the values are unchanged.
    cameraAnchorRightPx.floatValue = rightPx
    cameraAnchorBottomPx.floatValue = bottomPx
}

internal fun requestCancelAutoCharging(pendingConfirm: MutableState<ControlConfirmDialog?>) {
    // Nothing is sent here. The only effect is that CancelAutoCharging becomes the pending dialog,
    // replacing any dialog already queued.
    pendingConfirm.value = ControlConfirmDialog.CancelAutoCharging
}

// ---- Sticks ----

// The stick pair is only sent once the finger is lifted.
internal fun handleLeftStick(
    leftStick: MutableState<StickOutputState>,
    rightStick: MutableState<StickOutputState>,
    isMotionInputBlocked: Boolean,
    devices: DeviceLibrary,
    nx: Float,
    ny: Float,
    touching: Boolean,
) {
    // Every move is stored, even while touching. When the finger lifts, the pair sent combines
    // this final left value with whatever rightStick last stored. isMotionInputBlocked is passed
    // through unchecked.
    val next = StickOutputState(nx, ny, touching)
    leftStick.value = next
    if (!touching) {
        // The new value is passed directly, not read back from leftStick.value, so the send uses
        // exactly the state just built.
        sendCurrentSticks(isMotionInputBlocked, devices, next, rightStick.value)
    }
}

internal fun handleRightStick(
    rightStick: MutableState<StickOutputState>,
    leftStick: MutableState<StickOutputState>,
    isMotionInputBlocked: Boolean,
    devices: DeviceLibrary,
    nx: Float,
    ny: Float,
    touching: Boolean,
) {
    // This mirrors handleLeftStick. Argument order stays left then right, so the stored leftStick
    // is paired with the new right value.
    val next = StickOutputState(nx, ny, touching)
    rightStick.value = next
    if (!touching) {
        sendCurrentSticks(isMotionInputBlocked, devices, leftStick.value, next)
    }
}

// ---- User-facing actions ----

internal fun handleStandButton(
    devices: DeviceLibrary,
    haptic: HapticFeedback,
    appSettings: State<AppSettingsState>,
    activePopover: MutableState<RobotControlPopover?>,
    leftStick: MutableState<StickOutputState>,
    rightStick: MutableState<StickOutputState>,
    statusBannerText: MutableState<String?>,
    statusBannerShowsProgress: MutableState<Boolean>,
    bannerDurationMs: MutableLongState,
    bannerNonce: MutableIntState,
) {
    // The steps run in order: haptic, popover close, resetSticksAndZero, then the Stand bit. The
    // button therefore always goes out after the stick states are reset.
    triggerHaptic(haptic, appSettings, HapticFeedbackType.TextHandleMove)
    activePopover.value = null
    resetSticksAndZero(devices, leftStick, rightStick)
    // accepted only selects the banner text. A rejected send is not retried or queued.
    val accepted = devices.sendControlButton(RobotControlBit.Stand)
    showBanner(
        statusBannerText, statusBannerShowsProgress, bannerDurationMs, bannerNonce,
        if (accepted) "已发送站立指令" else "控制通道未就绪，请检查连接",
    )
}

internal fun handleLieDownButton(
    devices: DeviceLibrary,
    haptic: HapticFeedback,
    appSettings: State<AppSettingsState>,
    activePopover: MutableState<RobotControlPopover?>,
    leftStick: MutableState<StickOutputState>,
    rightStick: MutableState<StickOutputState>,
    statusBannerText: MutableState<String?>,
    statusBannerShowsProgress: MutableState<Boolean>,
    bannerDurationMs: MutableLongState,
    bannerNonce: MutableIntState,
) {
    // This is the same sequence as handleStandButton but with the LieDown bit, so changes to one
    // usually apply to the other.
    triggerHaptic(haptic, appSettings, HapticFeedbackType.TextHandleMove)
    activePopover.value = null
    resetSticksAndZero(devices, leftStick, rightStick)
    val accepted = devices.sendControlButton(RobotControlBit.LieDown)
    showBanner(
        statusBannerText, statusBannerShowsProgress, bannerDurationMs, bannerNonce,
        if (accepted) "已发送趴下指令" else "控制通道未就绪，请检查连接",
    )
}

internal fun togglePopover(
    haptic: HapticFeedback,
    appSettings: State<AppSettingsState>,
    activePopover: MutableState<RobotControlPopover?>,
    target: RobotControlPopover,
) {
    triggerHaptic(haptic, appSettings, HapticFeedbackType.TextHandleMove)
    // Tapping the open target closes it. Tapping a different target switches straight to it
    // without an intermediate closed state.
    activePopover.value = if (activePopover.value == target) null else target
}

internal fun dismissPopover(activePopover: MutableState<RobotControlPopover?>) {
    activePopover.value = null
}

internal fun Density.popoverOffset(targetX: Float, targetY: Float): IntOffset =
    IntOffset(targetX.roundToInt(), targetY.roundToInt())

internal fun handleVideoPopoverToggle(
    activePopover: MutableState<RobotControlPopover?>,
    devices: DeviceLibrary,
    wantsVideoEnabled: MutableState<Boolean>,
    resumeVideoOnForeground: MutableState<Boolean>,
    enabled: Boolean,
) {
    // The popover closes before the preference changes, so the menu disappears even when the
    // preference is already at enabled.
    activePopover.value = null
    setUserVideoPreference(devices, wantsVideoEnabled, resumeVideoOnForeground, enabled)
}

internal fun handleGaitOption(
    devices: DeviceLibrary,
    haptic: HapticFeedback,
    appSettings: State<AppSettingsState>,
    activePopover: MutableState<RobotControlPopover?>,
    chargingPhase: RobotChargingPhase,
    pendingConfirm: MutableState<ControlConfirmDialog?>,
    statusBannerText: MutableState<String?>,
    statusBannerShowsProgress: MutableState<Boolean>,
    bannerDurationMs: MutableLongState,
    bannerNonce: MutableIntState,
    leftStick: MutableState<StickOutputState>,
    rightStick: MutableState<StickOutputState>,
    option: RobotGaitOption,
) {
    triggerHaptic(haptic, appSettings, HapticFeedbackType.TextHandleMove)
    activePopover.value = null
    // Charging never sends a control bit here. Instead it goes through handleAutoChargingEntry,
    // the same path the shortcut uses, and skips the stick reset.
    if (option == RobotGaitOption.Charging) {
        handleAutoChargingEntry(
            chargingPhase,
            pendingConfirm,
            statusBannerText,
            statusBannerShowsProgress,
            bannerDurationMs,
            bannerNonce,
        )
    } else {
        // An option without a controlBit returns silently after the haptic and popover close: no
        // stick reset, no send and no banner.
        val button = option.controlBit ?: return
        resetSticksAndZero(devices, leftStick, rightStick)
        val accepted = devices.sendControlButton(button)
        showBanner(
            statusBannerText, statusBannerShowsProgress, bannerDurationMs, bannerNonce,
            if (accepted) "已切换步态：${option.title}" else "控制通道未就绪，未能切换步态",
        )
    }
}

// Side rolls below 50% battery ask for confirmation instead of sending right away.
internal fun handleActionCommand(
    info: PairingPhase.Connected?,
    devices: DeviceLibrary,
    haptic: HapticFeedback,
    appSettings: State<AppSettingsState>,
    activePopover: MutableState<RobotControlPopover?>,
    pendingConfirm: MutableState<ControlConfirmDialog?>,
    leftStick: MutableState<StickOutputState>,
    rightStick: MutableState<StickOutputState>,
    statusBannerText: MutableState<String?>,
    statusBannerShowsProgress: MutableState<Boolean>,
    bannerDurationMs: MutableLongState,
    bannerNonce: MutableIntState,
    command: RobotControlBit,
) {
    triggerHaptic(haptic, appSettings, HapticFeedbackType.TextHandleMove)
    activePopover.value = null
    // With no Connected info, pct is null, so a side roll is sent at once without confirmation.
    val pct = info?.battery
    // The threshold is strict: at a battery of 50 the roll sends directly, while at 49 the
    // confirmation dialog is queued.
    if (command.isSideRoll && pct != null && pct < 50) {
        // The dialog carries both the command and the percentage. The sticks are not reset on this
        // branch.
        pendingConfirm.value = ControlConfirmDialog.SideRollLowBattery(command, pct)
    } else {
        resetSticksAndZero(devices, leftStick, rightStick)
        val accepted = devices.sendControlButton(command)
        showBanner(
            statusBannerText, statusBannerShowsProgress, bannerDurationMs, bannerNonce,
            if (accepted) "已发送动作：${command.displayTitle}" else "控制通道未就绪，未能发送动作",
        )
    }
}

internal fun handleSensitivityPreset(
    devices: DeviceLibrary,
    haptic: HapticFeedback,
    appSettings: State<AppSettingsState>,
    preset: JoystickSensitivityPreset,
) {
    triggerHaptic(haptic, appSettings, HapticFeedbackType.TextHandleMove)
    // Unlike updateUnifiedSensitivity, a preset gives haptic feedback first.
    devices.settings.applyPreset(preset)
}

internal fun updateUnifiedSensitivity(devices: DeviceLibrary, value: Int) {
    // The value is passed on unchanged, with no clamping or haptic here.
    devices.settings.setUnifiedSensitivity(value)
}

internal fun requestRecoveryStand(
    activePopover: MutableState<RobotControlPopover?>,
    pendingConfirm: MutableState<ControlConfirmDialog?>,
) {
    // The popover closes first, so the confirmation dialog is not shown on top of an open menu.
    activePopover.value = null
    pendingConfirm.value = ControlConfirmDialog.RecoveryStand
}

internal fun handleAutoChargingShortcut(
    activePopover: MutableState<RobotControlPopover?>,
    chargingPhase: RobotChargingPhase,
    pendingConfirm: MutableState<ControlConfirmDialog?>,
    statusBannerText: MutableState<String?>,
    statusBannerShowsProgress: MutableState<Boolean>,
    bannerDurationMs: MutableLongState,
    bannerNonce: MutableIntState,
) {
    // There is no haptic on this path, unlike the Charging gait option, which also reaches
    // handleAutoChargingEntry.
    activePopover.value = null
    handleAutoChargingEntry(
        chargingPhase,
        pendingConfirm,
        statusBannerText,
        statusBannerShowsProgress,
        bannerDurationMs,
        bannerNonce,
    )
}

internal fun requestJointReset(
    activePopover: MutableState<RobotControlPopover?>,
    pendingConfirm: MutableState<ControlConfirmDialog?>,
) {
    activePopover.value = null
    // The same pattern as requestRecoveryStand: nothing is sent until the dialog is handled.
    pendingConfirm.value = ControlConfirmDialog.JointReset
}

internal fun dismissConfirmDialog(pendingConfirm: MutableState<ControlConfirmDialog?>) {
    // This clears whichever dialog is pending, whatever its type.
    pendingConfirm.value = null
}

@Composable
internal fun warningIcon(colors: ColorScheme) {
    // With a null contentDescription, accessibility services skip the icon. The tint follows the
    // theme's error color.
    Icon(
        imageVector = Icons.Filled.Warning,
        contentDescription = null,
        tint = colors.error,
    )
}

@Composable
internal fun titleText(title: String) {
    // This is a plain Text with default style, so it takes its styling from the surrounding slot.
    Text(title)
}

@Composable
internal fun bodyText(body: String) {
    Text(body)
}
