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
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import kotlin.math.roundToInt
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.ui.text.font.FontWeight

/**
 * Each accessor below only gets or sets its holder's value, so reads through it are tracked by the
 * snapshot system exactly as a direct value read would be.
 */
internal fun readPhase(phase: State<PairingPhase>): PairingPhase = phase.value

private fun readRemoteVideoTrack(remoteVideoTrack: State<VideoTrack?>): VideoTrack? = remoteVideoTrack.value

private fun readIsVideoActive(isVideoActive: State<Boolean>): Boolean = isVideoActive.value

private fun readVideoMetrics(videoMetrics: State<RobotVideoStreamMetrics?>): RobotVideoStreamMetrics? = videoMetrics.value

private fun readAppSettings(appSettings: State<AppSettingsState>): AppSettingsState = appSettings.value

internal fun readActivePopover(activePopover: MutableState<RobotControlPopover?>): RobotControlPopover? = activePopover.value

internal fun writeActivePopover(activePopover: MutableState<RobotControlPopover?>, value: RobotControlPopover?) {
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

internal fun readPendingConfirm(pendingConfirm: MutableState<ControlConfirmDialog?>): ControlConfirmDialog? = pendingConfirm.value

internal fun writePendingConfirm(pendingConfirm: MutableState<ControlConfirmDialog?>, value: ControlConfirmDialog?) {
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
internal fun triggerHaptic(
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
internal fun showBanner(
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
internal fun setUserVideoPreference(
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
internal fun cleanupSession(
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
internal fun handleExit(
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
internal fun sendCurrentSticks(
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

internal fun resetSticksAndZero(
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
 * them, and WindowRestoreEffect restores each one. With a null activity every window step is
 * skipped, and the dispose still runs cleanup.
 */
internal fun DisposableEffectScope.setupScreenEffect(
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

    // Restores each recorded setting and runs cleanup when the effect leaves.
    return WindowRestoreEffect(
        hadKeepScreenOn, window, prevLightStatus, controller, prevLightNav, previousCutoutMode,
        previousOrientation, activity, devices, didCleanupSession, wantsVideoEnabled,
        resumeVideoOnForeground, leftStick, rightStick,
    )
}

/**
 * Keeps the device and window in step with foreground changes. latestWantsVideo and
 * latestIsConnected are read inside the callback, so each event sees their current values, not the
 * values at registration.
 */
internal fun DisposableEffectScope.setupLifecycleEffect(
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

/*
 * Builds the robot control screen inside a BoxWithConstraints, stacking layers in drawing order:
 * the video background stage, a lock border, a column with the HUD row, banners and the joystick
 * and dock row, then the open popover on top. Joystick size comes from the box constraints.
 * `activePopover` drives the HUD camera highlight, the dock, the outside-tap layer and which
 * popover is shown. The camera anchor floats go to the HUD drag callback and set where the camera
 * popover is placed. Every user action is forwarded, with the shared state it needs, to the
 * top-level functions named in each callback.
 */
// Content of the control screen's BoxWithConstraints: video stage, HUD row, banners,
// joysticks, bottom dock and the open popover.
@Composable
internal fun BoxWithConstraintsScope.RobotControlBoxContent(
    density: Density,
    isMotionLocked: Boolean,
    isConnected: Boolean,
    devices: DeviceLibrary,
    colors: ColorScheme,
    isVideoActive: State<Boolean>,
    activePopover: MutableState<RobotControlPopover?>,
    remoteVideoTrack: State<VideoTrack?>,
    videoMetrics: State<RobotVideoStreamMetrics>,
    wantsVideoEnabled: MutableState<Boolean>,
    resumeVideoOnForeground: MutableState<Boolean>,
    isDarkChrome: Boolean,
    isEstop: Boolean,
    hudName: String,
    hudMotion: String,
    healthText: String,
    healthColor: Color,
    info: PairingPhase.Connected?,
    onBack: () -> Unit,
    appSettings: State<AppSettingsState>,
    haptic: HapticFeedback,
    pendingConfirm: MutableState<ControlConfirmDialog?>,
    didCleanupSession: MutableState<Boolean>,
    leftStick: MutableState<StickOutputState>,
    rightStick: MutableState<StickOutputState>,
    cameraAnchorRightPx: MutableFloatState,
    cameraAnchorBottomPx: MutableFloatState,
    statusBannerText: MutableState<String?>,
    statusBannerShowsProgress: MutableState<Boolean>,
    bannerDurationMs: MutableLongState,
    bannerNonce: MutableIntState,
    chargingPhase: RobotChargingPhase,
    isMotionInputBlocked: Boolean,
    isPoseTracking: Boolean
) {
    val joystickDockWidth = 420.dp
    val containerMarginTotal = 64.dp
    // Width each joystick may take beside a 420dp dock and 64dp of margins, floored at 92dp. For
    // example, maxWidth 800dp gives (800 − 64 − 420) / 2 = 158dp. On a 500dp-wide box the result
    // is 8dp, so the floor of 92dp applies.
    val maxJoystickWidth = ((maxWidth - containerMarginTotal - joystickDockWidth) / 2f)
        .coerceAtLeast(92.dp)
    val screenEstimate = maxHeight * 0.34f
    // Picks the smaller of 34% of the height and the side width, then clamps it to 96–134dp. For
    // example, a height of 360dp gives 122.4dp, and min(122.4, 158) stays at 122.4dp. A height of
    // 480dp gives 163.2dp, which becomes 158 and is clamped to 134. The 92dp floor above is always
    // raised to 96 here.
    val joystickSize = minOf(screenEstimate, maxJoystickWidth).coerceIn(96.dp, 134.dp)
    // Box width in pixels, read only by the camera popover placement at the end.
    val maxWidthPx = density.run { maxWidth.toPx() }
    // Drawn first, so every later sibling in this Box paints over the video. It is told whether
    // any popover is open, and it shares the connection's EGL context with the remote track.
    ControlBackgroundStage(
        isVideoActive.value,
        isMotionLocked,
        isConnected,
        activePopover.value != null,
        devices.connection.eglBase.eglBaseContext,
        remoteVideoTrack.value,
        videoMetrics.value,
        { onFirstVideoFrame(devices) },
        { first: Int, second: Int ->
            onVideoSizeRendered(devices, first, second)
        },
        { enabled: Boolean ->
            onVideoToggle(
                devices, wantsVideoEnabled, resumeVideoOnForeground, enabled
            )
        }
    )
    // While motion is locked, an error-coloured rounded border at 80% alpha frames the screen. It
    // sits above the video and below the HUD.
    if (isMotionLocked) {
        Box(
            Modifier.fillMaxSize().padding(6.dp).border(2.5.dp, colors.error.copy(alpha = 0.8f), RoundedCornerShape(24.dp))
        )
    }
    // Only this column is inset for the display cutout. The background stage and the lock border
    // still fill the whole screen.
    Column(
        Modifier.fillMaxSize()
            .windowInsetsPadding(WindowInsets.displayCutout)
            .padding(horizontal = 16.dp, vertical = 10.dp)
    ) {
        // Battery stays null without pairing info, and `== true` turns a missing charger flag into
        // false. The camera button shows as active only while the Camera popover is open. The drag
        // callback also receives the two anchor states that place the camera popover.
        TopControlHudRow(
            isDarkChrome,
            isConnected,
            isVideoActive.value,
            isEstop,
            isMotionLocked,
            hudName,
            hudMotion,
            healthText,
            healthColor,
            info?.battery,
            info?.chargerConnected == true,
            activePopover.value == RobotControlPopover.Camera,
            RobotControlExitAction(
                onBack, activePopover, pendingConfirm, devices, didCleanupSession,
                wantsVideoEnabled, resumeVideoOnForeground, leftStick, rightStick
            ),
            { toggleCameraPopover(activePopover) },
            { dx: Float, dy: Float ->
                updateCameraAnchor(
                    cameraAnchorRightPx, cameraAnchorBottomPx, dx, dy
                )
            },
            EmergencyStopHandler(
                devices, haptic, appSettings, activePopover, leftStick, rightStick,
                statusBannerText, statusBannerShowsProgress, bannerDurationMs, bannerNonce
            )
        )
        // Only one banner shows at a time, in priority order: lock warning, then charging task,
        // then the transient status text.
        Box(Modifier.fillMaxWidth().padding(top = 8.dp), contentAlignment = Alignment.TopCenter) {
            if (isMotionLocked) {
                LockWarningBanner(isEstop)
            } else if (chargingPhase.isInputBlocked) {
                // The docking flag is true only in the Docking phase. Other phases that block
                // input show the same banner with false.
                ChargingTaskBanner(
                    chargingPhase == RobotChargingPhase.Docking,
                    isDarkChrome,
                    { requestCancelAutoCharging(pendingConfirm) }
                )
            } else if (statusBannerText.value != null) {
                // The text state is read again here, and the empty-string fallback keeps the
                // argument non-null.
                TransientStatusBanner(statusBannerText.value ?: "", isDarkChrome, statusBannerShowsProgress.value)
            }
        }
        // Takes all leftover height, so the joystick and dock row sits at the bottom of the
        // column.
        Spacer(Modifier.weight(1f))
        Box(Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 4.dp)) {
            Box(Modifier.align(Alignment.BottomStart)) {
                // Left stick: it uses the move sensitivity scale and always passes false for pose
                // tracking. Its callback gets leftStick before rightStick.
                MultiTouchJoystick(
                    "\u5e73\u79fb",
                    joystickSize,
                    isDarkChrome,
                    isMotionLocked,
                    isMotionInputBlocked,
                    appSettings.value.deadZoneFraction,
                    appSettings.value.smoothCurveEnabled,
                    appSettings.value.moveSensitivityScale,
                    false,
                    { x: Float, y: Float, active: Boolean ->
                        handleLeftStick(
                            leftStick, rightStick, isMotionInputBlocked, devices, x, y, active
                        )
                    }
                )
            }
            // The dock is centred between the two joysticks and lifted 8dp above the row's bottom.
            Box(
                Modifier.align(Alignment.BottomCenter).padding(bottom = 8.dp),
                contentAlignment = Alignment.BottomCenter
            ) {
                // The two no-argument callbacks forward the same banner and stick state to
                // different handlers. The third callback receives the popover the user picked.
                BottomControlDock(
                    isDarkChrome,
                    isConnected,
                    isMotionLocked,
                    isMotionInputBlocked,
                    info?.postureState,
                    activePopover.value,
                    {
                        handleStandButton(
                            devices, haptic, appSettings, activePopover, leftStick, rightStick,
                            statusBannerText, statusBannerShowsProgress, bannerDurationMs, bannerNonce
                        )
                    },
                    {
                        handleLieDownButton(
                            devices, haptic, appSettings, activePopover, leftStick, rightStick,
                            statusBannerText, statusBannerShowsProgress, bannerDurationMs, bannerNonce
                        )
                    },
                    { popover: RobotControlPopover ->
                        togglePopover(
                            haptic, appSettings, activePopover, popover
                        )
                    }
                )
            }
            // Right stick: it uses the turn sensitivity scale and the pose-tracking flag. Its
            // callback gets rightStick before leftStick, the reverse of the left stick.
            Box(Modifier.align(Alignment.BottomEnd)) {
                MultiTouchJoystick(
                    "\u8f6c\u5411 / \u9ad8\u5ea6",
                    joystickSize,
                    isDarkChrome,
                    isMotionLocked,
                    isMotionInputBlocked,
                    appSettings.value.deadZoneFraction,
                    appSettings.value.smoothCurveEnabled,
                    appSettings.value.turnSensitivityScale,
                    isPoseTracking,
                    { x: Float, y: Float, active: Boolean ->
                        handleRightStick(
                            rightStick, leftStick, isMotionInputBlocked, devices, x, y, active
                        )
                    }
                )
            }
        }
    }
    // Only draws when a popover is open. Placed after the column, it covers the HUD, joysticks and
    // dock, so they get no touches while it shows.
    activePopover.value?.let { popover ->
        // Tapping outside the popover closes it.
        Box(
            Modifier.fillMaxSize().clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = { dismissPopover(activePopover) }
            )
        )
        // Gait, Actions and More share one bottom-centred host. Camera is instead placed at
        // absolute pixel offsets near its anchor.
        when (popover) {
            RobotControlPopover.Gait, RobotControlPopover.Actions, RobotControlPopover.More -> {
                // The 82dp bottom padding puts these popovers above the dock, inside the cutout
                // inset.
                Box(
                    Modifier.fillMaxSize()
                        .windowInsetsPadding(WindowInsets.displayCutout)
                        .padding(bottom = 82.dp),
                    contentAlignment = Alignment.BottomCenter
                ) {
                    // The inner `when` must list every case, so Camera appears again below as a
                    // no-op branch that the outer branch never reaches.
                    when (popover) {
                        RobotControlPopover.Gait -> {
                            // When no gait option is active, the title falls back to the HUD
                            // motion text.
                            ControlGaitPopover(
                                info?.activeGaitOption,
                                info?.activeGaitOption?.title ?: hudMotion,
                                chargingPhase,
                                isConnected,
                                isMotionLocked,
                                isMotionInputBlocked,
                                { option ->
                                    handleGaitOption(
                                        devices, haptic, appSettings, activePopover, chargingPhase, pendingConfirm,
                                        statusBannerText, statusBannerShowsProgress, bannerDurationMs, bannerNonce,
                                        leftStick, rightStick, option
                                    )
                                }
                            )
                        }
                        RobotControlPopover.Actions -> {
                            // Each selected action arrives as `bit` and is forwarded with the
                            // pairing info and the banner state.
                            ControlActionsPopover(
                                isMotionInputBlocked,
                                info?.battery,
                                { bit ->
                                    handleActionCommand(
                                        info, devices, haptic, appSettings, activePopover, pendingConfirm,
                                        leftStick, rightStick, statusBannerText, statusBannerShowsProgress,
                                        bannerDurationMs, bannerNonce, bit
                                    )
                                }
                            )
                        }
                        RobotControlPopover.More -> {
                            // Shows the current unified sensitivity percent, its summary text and
                            // the matched preset from settings. Each of the five callbacks
                            // captures a different mix of state.
                            ControlMorePopover(
                                chargingPhase,
                                isConnected,
                                isMotionLocked,
                                isMotionInputBlocked,
                                appSettings.value.unifiedSensitivityPercent,
                                appSettings.value.sensitivitySummaryText,
                                appSettings.value.matchedPreset,
                                { preset ->
                                    handleSensitivityPreset(
                                        devices, haptic, appSettings, preset
                                    )
                                },
                                { percent ->
                                    updateUnifiedSensitivity(
                                        devices, percent
                                    )
                                },
                                {
                                    requestRecoveryStand(
                                        activePopover, pendingConfirm
                                    )
                                },
                                {
                                    handleAutoChargingShortcut(
                                        activePopover, chargingPhase, pendingConfirm, statusBannerText,
                                        statusBannerShowsProgress, bannerDurationMs, bannerNonce
                                    )
                                },
                                {
                                    requestJointReset(
                                        activePopover, pendingConfirm
                                    )
                                }
                            )
                        }
                        RobotControlPopover.Camera -> Unit
                    }
                }
            }
            RobotControlPopover.Camera -> {
                // Place the camera popover left of its anchor, kept inside the screen width.
                val popoverWidthPx = density.run { 264.dp.toPx() }
                val edgePaddingPx = density.run { 12.dp.toPx() }
                // The range is clamped so that its upper bound is never below the edge padding. On
                // a screen narrower than the popover plus both paddings, the range collapses to
                // the padding and coerceIn still gets a valid range. For example, at density 2 the
                // popover is 528px and the padding is 24px. On a 1600px screen, an anchor at 1400
                // gives 872, which is kept. An anchor at 300 gives −228, which is raised to 24.
                val cameraLeftPx = (cameraAnchorRightPx.floatValue - popoverWidthPx).coerceIn(
                    edgePaddingPx,
                    (maxWidthPx - popoverWidthPx - edgePaddingPx).coerceAtLeast(edgePaddingPx)
                )
                // The popover sits 8dp below the anchor's bottom edge but never higher than 58dp
                // from the top. For example, at density 2 an anchor bottom of 80px gives 96px,
                // which is raised to 116px.
                val cameraTopPx = (cameraAnchorBottomPx.floatValue + density.run { 8.dp.toPx() })
                    .coerceAtLeast(density.run { 58.dp.toPx() })
                Box(
                    Modifier.offset {
                        // The offset block runs in a Density scope, and `this` passes that scope
                        // along with the two pixel positions.
                        popoverOffset(cameraLeftPx, cameraTopPx)
                    }
                ) {
                    // Its toggle callback gets the same video-preference states as the background
                    // stage's toggle, plus activePopover.
                    ControlCameraPopover(
                        isVideoActive.value,
                        videoMetrics.value,
                        isConnected,
                        { enabled ->
                            handleVideoPopoverToggle(
                                activePopover, devices, wantsVideoEnabled, resumeVideoOnForeground, enabled
                            )
                        }
                    )
                }
            }
        }
    }
}

/*
 * Supplies two Compose pieces for the robot control screen's video area: a loading panel shown
 * while live video starts, and the icon-plus-label content for an open-video button. The loading
 * panel reports only through the caller's onToggleVideo callback, and always with false. The
 * open-video content has no click handler of its own and must be called from a Row-scoped slot
 * that supplies the action.
 */
// Loading state of the background stage, with a chip that turns the live video off again.
@Composable
internal fun ControlBackgroundStageLoadingContent(
    colorScheme: ColorScheme,
    isConnected: Boolean,
    typography: Typography,
    onToggleVideo: (Boolean) -> Unit
) {
    // isConnected picks the message. True shows the live-video loading text, while false says the
    // device connection dropped and the screen is waiting for it to recover. The spinner and chip
    // appear in both cases.
    val loadingMessage = if (isConnected) "正在加载实时画面..." else "设备连接中断，正在等待恢复..."

    Column(
        modifier = Modifier.padding(horizontal = 22.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(26.dp),
            color = colorScheme.primary,
            strokeWidth = 2.5.dp
        )
        Text(
            text = loadingMessage,
            color = colorScheme.onSurface,
            style = typography.bodySmall,
            fontWeight = FontWeight.Medium
        )
        // The click always passes false, so this chip can only turn video off.
        // minimumInteractiveComponentSize enlarges the small text pill to the minimum touch-target
        // size.
        Surface(
            onClick = { onToggleVideo(false) },
            modifier = Modifier.minimumInteractiveComponentSize(),
            shape = CircleShape,
            color = colorScheme.surfaceContainerHighest
        ) {
            Text(
                text = "切回无画面目视态",
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                color = colorScheme.onSurface,
                style = typography.labelMedium,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}

/**
 * The icon's contentDescription is null because the label beside it already names the action for
 * accessibility. The function is private and RowScope-bound, so it can only be called from this
 * file, inside a Row-scoped lambda.
 */
@Composable
internal fun RowScope.OpenVideoButtonContent(typography: Typography) {
    Icon(
        imageVector = Icons.Filled.Videocam,
        contentDescription = null,
        modifier = Modifier.size(18.dp)
    )
    Spacer(modifier = Modifier.width(6.dp))
    Text(
        text = "开启实时画面",
        style = typography.labelLarge
    )
}

// Shared frame of the control popovers: a rounded panel with a title row and its content below.
@Composable
private fun ControlPopoverPanel(
    title: String,
    subtitle: String?,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    val colors = MaterialTheme.colorScheme
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(20.dp),
        color = colors.surfaceContainerHigh,
        border = BorderStroke(1.dp, colors.outlineVariant),
        shadowElevation = 8.dp
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold, color = colors.onSurface)
                subtitle?.let { Text(it, style = MaterialTheme.typography.labelMedium, color = colors.onSurfaceVariant) }
            }
            content()
        }
    }
}

// Gait choices; Charging opens the auto-charging step, the others switch the gait.
@Composable
private fun ControlGaitPopover(
    activeGaitOption: RobotGaitOption?,
    title: String,
    chargingPhase: RobotChargingPhase,
    isConnected: Boolean,
    isMotionLocked: Boolean,
    isMotionInputBlocked: Boolean,
    onSelect: (RobotGaitOption) -> Unit
) {
    ControlPopoverPanel("步态", title) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            RobotGaitOption.entries.forEach { option ->
                val isCharging = option == RobotGaitOption.Charging
                FilterChip(
                    selected = if (isCharging) chargingPhase.isActiveTask else option == activeGaitOption,
                    onClick = { onSelect(option) },
                    label = { Text(if (isCharging) "${option.title}${chargingPhase.statusLabel}" else option.title) },
                    enabled = if (isCharging) isConnected && !isMotionLocked else !isMotionInputBlocked
                )
            }
        }
    }
}

// Side rolls; below 50% battery the caller asks first.
@Composable
private fun ControlActionsPopover(
    isMotionInputBlocked: Boolean,
    battery: Int?,
    onAction: (RobotControlBit) -> Unit
) {
    ControlPopoverPanel("动作", "电量 ${battery?.let { "$it%" } ?: "--%"}") {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            RobotControlBit.entries.filter { it.isSideRoll() }.forEach { bit ->
                FilterChip(
                    selected = false,
                    onClick = { onAction(bit) },
                    label = { Text(bit.displayTitle) },
                    enabled = !isMotionInputBlocked
                )
            }
        }
    }
}

// Joystick sensitivity (presets and a slider) and the commands that ask for confirmation first.
@Composable
private fun ControlMorePopover(
    chargingPhase: RobotChargingPhase,
    isConnected: Boolean,
    isMotionLocked: Boolean,
    isMotionInputBlocked: Boolean,
    sensitivityPercent: Int,
    sensitivitySummary: String,
    matchedPreset: JoystickSensitivityPreset?,
    onPreset: (JoystickSensitivityPreset) -> Unit,
    onSensitivity: (Int) -> Unit,
    onRecoveryStand: () -> Unit,
    onAutoCharging: () -> Unit,
    onJointReset: () -> Unit
) {
    ControlPopoverPanel("摇杆灵敏度", sensitivitySummary, Modifier.width(360.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            JoystickSensitivityPreset.entries.forEach { preset ->
                FilterChip(
                    selected = preset == matchedPreset,
                    onClick = { onPreset(preset) },
                    label = { Text(preset.label) }
                )
            }
        }
        // One step per 5%, as AppSettingsState.clampSensitivity snaps.
        Slider(
            value = sensitivityPercent.toFloat(),
            onValueChange = { onSensitivity(it.roundToInt()) },
            valueRange = AppSettingsState.MIN_SENSITIVITY_PERCENT.toFloat()..AppSettingsState.MAX_SENSITIVITY_PERCENT.toFloat(),
            steps = (AppSettingsState.MAX_SENSITIVITY_PERCENT - AppSettingsState.MIN_SENSITIVITY_PERCENT) / 5 - 1
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(
                selected = false,
                onClick = onRecoveryStand,
                label = { Text(RobotControlBit.RecoveryStand.displayTitle) },
                enabled = !isMotionInputBlocked
            )
            FilterChip(
                selected = chargingPhase.isActiveTask,
                onClick = onAutoCharging,
                label = { Text(if (chargingPhase.isActiveTask) chargingPhase.statusLabel else "自主充电") },
                enabled = isConnected && !isMotionLocked
            )
            FilterChip(
                selected = false,
                onClick = onJointReset,
                label = { Text(RobotControlBit.JointReset.displayTitle) },
                enabled = !isMotionInputBlocked
            )
        }
    }
}

// Live video on or off, with the stream's size and rate once known.
@Composable
private fun ControlCameraPopover(
    isVideoActive: Boolean,
    videoMetrics: RobotVideoStreamMetrics,
    isConnected: Boolean,
    onToggleVideo: (Boolean) -> Unit
) {
    ControlPopoverPanel("实时画面", videoMetrics.resolutionSummary, Modifier.width(264.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("开启实时画面", modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            Switch(checked = isVideoActive, onCheckedChange = onToggleVideo, enabled = isConnected)
        }
    }
}
