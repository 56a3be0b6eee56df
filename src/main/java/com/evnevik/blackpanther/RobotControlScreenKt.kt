/*
 * Holds the helpers behind a landscape robot-control screen: thin accessors over Compose state
 * holders, a banner and haptic helper, stick zeroing, session cleanup, and two disposable effects.
 * Stick states flow through RobotJoystickMath into devices.sendJoystickAxes, while every stop path
 * ends in devices.sendControlReset. Exit and effect disposal both go through cleanupSession, and
 * the shared didCleanupSession flag makes the second caller a no-op. The screen effect saves the
 * window, orientation and bar settings and restores them on dispose. The lifecycle effect uses
 * resumeVideoOnForeground to turn video off on stop and back on at the next resume.
 */
package com.evnevik.blackpanther

import android.app.Activity
import android.content.pm.ActivityInfo
import android.os.Build
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import org.webrtc.VideoTrack

/**
 * Each accessor below only gets or sets its holder's value, so reads through it are tracked by the
 * snapshot system exactly as a direct value read would be.
 */
private fun readPhase(phase: State<PairingPhase>): PairingPhase = phase.value

private fun readRemoteVideoTrack(remoteVideoTrack: State<VideoTrack?>): VideoTrack? = remoteVideoTrack.value

private fun readIsVideoActive(isVideoActive: State<Boolean>): Boolean = isVideoActive.value

private fun readVideoMetrics(videoMetrics: State<RobotVideoStreamMetrics?>): RobotVideoStreamMetrics? = videoMetrics.value

private fun readAppSettings(appSettings: State<AppSettingsState>): AppSettingsState = appSettings.value

private fun readActivePopover(activePopover: MutableState<RobotControlPopover?>): RobotControlPopover? = activePopover.value

private fun writeActivePopover(activePopover: MutableState<RobotControlPopover?>, value: RobotControlPopover?) {
    activePopover.value = value
}

private fun readLeftStick(leftStick: MutableState<StickOutputState>): StickOutputState = leftStick.value

private fun writeLeftStick(leftStick: MutableState<StickOutputState>, value: StickOutputState) {
    leftStick.value = value
}

private fun readRightStick(rightStick: MutableState<StickOutputState>): StickOutputState = rightStick.value

private fun writeRightStick(rightStick: MutableState<StickOutputState>, value: StickOutputState) {
    rightStick.value = value
}

private fun readStatusBannerText(statusBannerText: MutableState<String?>): String? = statusBannerText.value

private fun writeStatusBannerText(statusBannerText: MutableState<String?>, value: String?) {
    statusBannerText.value = value
}

private fun readStatusBannerShowsProgress(statusBannerShowsProgress: MutableState<Boolean>): Boolean = statusBannerShowsProgress.value

private fun writeStatusBannerShowsProgress(statusBannerShowsProgress: MutableState<Boolean>, value: Boolean) {
    statusBannerShowsProgress.value = value
}

/**
 * The nonce exists only to change on every banner, so observers see a new value even when text,
 * duration and progress repeat a previous banner exactly.
 */
private fun readBannerNonce(bannerNonce: MutableIntState): Int = bannerNonce.intValue

private fun writeBannerNonce(bannerNonce: MutableIntState, value: Int) {
    bannerNonce.intValue = value
}

private fun readBannerDurationMs(bannerDurationMs: MutableLongState): Long = bannerDurationMs.longValue

private fun writeBannerDurationMs(bannerDurationMs: MutableLongState, value: Long) {
    bannerDurationMs.longValue = value
}

private fun readIsJointResetRunning(isJointResetRunning: MutableState<Boolean>): Boolean = isJointResetRunning.value

private fun writeIsJointResetRunning(isJointResetRunning: MutableState<Boolean>, value: Boolean) {
    isJointResetRunning.value = value
}

private fun readPendingConfirm(pendingConfirm: MutableState<ControlConfirmDialog?>): ControlConfirmDialog? = pendingConfirm.value

private fun writePendingConfirm(pendingConfirm: MutableState<ControlConfirmDialog?>, value: ControlConfirmDialog?) {
    pendingConfirm.value = value
}

private fun readWantsVideoEnabled(wantsVideoEnabled: MutableState<Boolean>): Boolean = wantsVideoEnabled.value

private fun writeWantsVideoEnabled(wantsVideoEnabled: MutableState<Boolean>, value: Boolean) {
    wantsVideoEnabled.value = value
}

private fun readResumeVideoOnForeground(resumeVideoOnForeground: MutableState<Boolean>): Boolean = resumeVideoOnForeground.value

private fun writeResumeVideoOnForeground(resumeVideoOnForeground: MutableState<Boolean>, value: Boolean) {
    resumeVideoOnForeground.value = value
}

private fun readDidCleanupSession(didCleanupSession: MutableState<Boolean>): Boolean = didCleanupSession.value

private fun writeDidCleanupSession(didCleanupSession: MutableState<Boolean>, value: Boolean) {
    didCleanupSession.value = value
}

private fun readCameraAnchorRightPx(cameraAnchorRightPx: MutableFloatState): Float = cameraAnchorRightPx.floatValue

private fun writeCameraAnchorRightPx(cameraAnchorRightPx: MutableFloatState, value: Float) {
    cameraAnchorRightPx.floatValue = value
}

private fun readCameraAnchorBottomPx(cameraAnchorBottomPx: MutableFloatState): Float = cameraAnchorBottomPx.floatValue

private fun writeCameraAnchorBottomPx(cameraAnchorBottomPx: MutableFloatState, value: Float) {
    cameraAnchorBottomPx.floatValue = value
}

/**
 * Settings are read at call time, so turning haptics off takes effect on the next gesture with no
 * re-setup.
 */
private fun triggerHaptic(
    haptic: HapticFeedback,
    appSettings: State<AppSettingsState>,
    feedbackType: HapticFeedbackType
) {
    if (readAppSettings(appSettings).hapticsEnabled) {
        haptic.performHapticFeedback(feedbackType)
    }
}

/**
 * Writes all banner fields and then bumps the nonce; the default duration is 2200 ms with no
 * progress indicator.
 */
private fun showBanner(
    statusBannerText: MutableState<String?>,
    statusBannerShowsProgress: MutableState<Boolean>,
    bannerDurationMs: MutableLongState,
    bannerNonce: MutableIntState,
    text: String,
    durationMs: Long = 2_200L,
    showsProgress: Boolean = false
) {
    writeStatusBannerText(statusBannerText, text)
    writeStatusBannerShowsProgress(statusBannerShowsProgress, showsProgress)
    writeBannerDurationMs(bannerDurationMs, durationMs)
    // For example, showing "Connected" twice moves the nonce from 4 to 5 to 6, though the text
    // holder does not change the second time.
    writeBannerNonce(bannerNonce, readBannerNonce(bannerNonce) + 1)
}

/**
 * An explicit user choice clears any pending auto-resume from a previous ON_STOP, so a later
 * ON_RESUME cannot override the user by restarting video.
 */
private fun setUserVideoPreference(
    devices: DeviceLibrary,
    wantsVideoEnabled: MutableState<Boolean>,
    resumeVideoOnForeground: MutableState<Boolean>,
    enabled: Boolean
) {
    writeWantsVideoEnabled(wantsVideoEnabled, enabled)
    writeResumeVideoOnForeground(resumeVideoOnForeground, false)
    devices.setVideoStreamEnabled(enabled)
}

/**
 * Runs at most once per didCleanupSession holder, because the flag is set before any work and
 * nothing here clears it. handleExit and the screen effect's onDispose both call it, so exiting
 * and then disposing sends only one reset.
 */
private fun cleanupSession(
    devices: DeviceLibrary,
    didCleanupSession: MutableState<Boolean>,
    wantsVideoEnabled: MutableState<Boolean>,
    resumeVideoOnForeground: MutableState<Boolean>,
    leftStick: MutableState<StickOutputState>,
    rightStick: MutableState<StickOutputState>
) {
    if (readDidCleanupSession(didCleanupSession)) return
    writeDidCleanupSession(didCleanupSession, true)

    // Clearing both video flags stops the lifecycle observer from restarting the stream after
    // cleanup.
    writeWantsVideoEnabled(wantsVideoEnabled, false)
    writeResumeVideoOnForeground(resumeVideoOnForeground, false)
    writeLeftStick(leftStick, StickOutputState())
    writeRightStick(rightStick, StickOutputState())

    // Motion is zeroed on the device before the stream is turned off.
    devices.sendControlReset()
    devices.setVideoStreamEnabled(false)
}

/**
 * The popover and confirm dialog are dismissed and the device is reset before onBack runs, so
 * navigation always happens after cleanup.
 */
private fun handleExit(
    onBack: () -> Unit,
    activePopover: MutableState<RobotControlPopover?>,
    pendingConfirm: MutableState<ControlConfirmDialog?>,
    devices: DeviceLibrary,
    didCleanupSession: MutableState<Boolean>,
    wantsVideoEnabled: MutableState<Boolean>,
    resumeVideoOnForeground: MutableState<Boolean>,
    leftStick: MutableState<StickOutputState>,
    rightStick: MutableState<StickOutputState>
) {
    writeActivePopover(activePopover, null)
    writePendingConfirm(pendingConfirm, null)
    cleanupSession(
        devices,
        didCleanupSession,
        wantsVideoEnabled,
        resumeVideoOnForeground,
        leftStick,
        rightStick
    )
    onBack()
}

/**
 * When input is blocked nothing is sent at all, not even zeros. Otherwise the left stick maps to
 * X/Y and the right stick to Z/R.
 */
private fun sendCurrentSticks(
    isMotionInputBlocked: Boolean,
    devices: DeviceLibrary,
    left: StickOutputState,
    right: StickOutputState
) {
    if (isMotionInputBlocked) return
    val (curX, curY) = RobotJoystickMath.leftAxes(left.normX, left.normY)
    val (curZ, curR) = RobotJoystickMath.rightAxes(right.normX, right.normY)
    devices.sendJoystickAxes(curX, curY, curZ, curR)
}

private fun resetSticksAndZero(
    devices: DeviceLibrary,
    leftStick: MutableState<StickOutputState>,
    rightStick: MutableState<StickOutputState>
) {
    // Counts as input if either stick is touched or off centre. For example, both sticks untouched
    // with right normX 0.3 gives true and sends a reset, while two idle centred sticks give false
    // and send nothing.
    val hadInput = readLeftStick(leftStick).touching ||
        readRightStick(rightStick).touching ||
        readLeftStick(leftStick).normX != 0f ||
        readLeftStick(leftStick).normY != 0f ||
        readRightStick(rightStick).normX != 0f ||
        readRightStick(rightStick).normY != 0f

    // The states are overwritten with defaults either way, so the UI is always back at rest.
    writeLeftStick(leftStick, StickOutputState())
    writeRightStick(rightStick, StickOutputState())
    if (hadInput) {
        devices.sendControlReset()
    }
}

/**
 * Records the orientation, keep-screen-on flag, cutout mode and bar appearance before changing
 * them, and onDispose restores each one. With a null activity every window step is skipped, and
 * the onDispose block still runs cleanup.
 */
private fun DisposableEffectScope.setupScreenEffect(
    activity: Activity?,
    devices: DeviceLibrary,
    wantsVideoEnabled: MutableState<Boolean>,
    didCleanupSession: MutableState<Boolean>,
    resumeVideoOnForeground: MutableState<Boolean>,
    leftStick: MutableState<StickOutputState>,
    rightStick: MutableState<StickOutputState>
): DisposableEffectResult {
    val previousOrientation = activity?.requestedOrientation ?: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE

    val window = activity?.window
    // False when there is no window; the restore block is skipped in that case anyway.
    val hadKeepScreenOn = window != null &&
        (window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0
    window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

    // Cutout mode exists only from API 28. The old mode is captured by also before it is
    // overwritten, and the attributes are reassigned so the window applies the change.
    val previousCutoutMode: Int? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && window != null) {
        window.attributes.layoutInDisplayCutoutMode.also {
            window.attributes = window.attributes.apply {
                layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        }
    } else {
        null
    }

    val controller = window?.let { WindowCompat.getInsetsController(it, it.decorView) }
    // The light-bar appearance is saved because the restore step puts these values back; null
    // means there was no controller and nothing is restored.
    val prevLightStatus = controller?.isAppearanceLightStatusBars
    val prevLightNav = controller?.isAppearanceLightNavigationBars

    // Hidden system bars reappear temporarily on a swipe instead of staying shown.
    controller?.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    controller?.hide(WindowInsetsCompat.Type.systemBars())

    // autoStartVideo is read once when the effect starts, not observed, so later settings changes
    // do not affect this session's initial choice.
    val initialVideo = devices.settings.state.value.autoStartVideo
    writeWantsVideoEnabled(wantsVideoEnabled, initialVideo)
    devices.setVideoStreamEnabled(initialVideo)

    return onDispose {
        window?.let { w ->
            controller?.apply {
                prevLightStatus?.let { isAppearanceLightStatusBars = it }
                prevLightNav?.let { isAppearanceLightNavigationBars = it }
            }
            // The flag is cleared only if this effect added it, so keep-screen-on set by other
            // code is preserved.
            if (hadKeepScreenOn == false) {
                w.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && previousCutoutMode != null) {
                w.attributes = w.attributes.apply {
                    layoutInDisplayCutoutMode = previousCutoutMode
                }
            }
        }

        activity?.requestedOrientation = previousOrientation

        // Cleanup runs after the window is restored and does nothing if handleExit already ran.
        cleanupSession(
            devices = devices,
            didCleanupSession = didCleanupSession,
            wantsVideoEnabled = wantsVideoEnabled,
            resumeVideoOnForeground = resumeVideoOnForeground,
            leftStick = leftStick,
            rightStick = rightStick
        )
    }
}

/**
 * Keeps the device and window in step with foreground changes. latestWantsVideo and
 * latestIsConnected are read inside the callback, so each event sees their current values, not the
 * values at registration.
 */
private fun DisposableEffectScope.setupLifecycleEffect(
    lifecycleOwner: LifecycleOwner,
    activity: Activity?,
    latestWantsVideo: State<Boolean>,
    devices: DeviceLibrary,
    latestIsConnected: State<Boolean>,
    leftStick: MutableState<StickOutputState>,
    rightStick: MutableState<StickOutputState>,
    resumeVideoOnForeground: MutableState<Boolean>
): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, event ->
        val window = activity?.window
        when (event) {
            Lifecycle.Event.ON_RESUME -> {
                // ON_STOP clears keep-screen-on, so resume has to set it again and re-hide the
                // bars.
                window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                window?.let {
                    WindowCompat.getInsetsController(it, it.decorView)
                        .hide(WindowInsetsCompat.Type.systemBars())
                }
                // All three conditions must hold. For example, a stop with video wanted sets the
                // flag and turns the stream off. A resume while connected clears the flag and
                // turns the stream on, but a resume while disconnected leaves the flag set for a
                // later resume.
                if (readResumeVideoOnForeground(resumeVideoOnForeground) && latestWantsVideo.value && latestIsConnected.value) {
                    writeResumeVideoOnForeground(resumeVideoOnForeground, false)
                    devices.setVideoStreamEnabled(true)
                }
            }

            Lifecycle.Event.ON_PAUSE -> {
                // Zeroing on pause keeps the robot from continuing on the last stick values once
                // touches stop arriving.
                resetSticksAndZero(devices, leftStick, rightStick)
            }

            Lifecycle.Event.ON_STOP -> {
                window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                resetSticksAndZero(devices, leftStick, rightStick)
                // If the user had video off, the resume flag is left unchanged and the stream is
                // not touched.
                if (latestWantsVideo.value) {
                    writeResumeVideoOnForeground(resumeVideoOnForeground, true)
                    devices.setVideoStreamEnabled(false)
                }
            }

            else -> Unit
        }
    }

    // A standard LifecycleRegistry replays the events up to its current state for a new observer,
    // so on an already resumed screen ON_RESUME fires right after this call.
    lifecycleOwner.lifecycle.addObserver(observer)
    return onDispose {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
