/*
 * Composes the live control screen for one saved robot. It derives connection, lock, charging and
 * video state from the DeviceLibrary's flows, and it holds local UI state such as sticks,
 * popovers, banners and pending confirmations. Motion goes from stick state through a 20 ms send
 * loop into sendJoystickAxes. Every path that stops control (blocking, pause, disposal)
 * sends zero speeds. Side effects hide and restore the system bars, pause and resume video across
 * backgrounding, poll video stats and time out banners and joint resets.
 */
package com.evnevik.blackpanther

import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.*
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.unit.Density
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.TextButton
import androidx.compose.runtime.remember
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.webrtc.EglBase
import org.webrtc.VideoTrack
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.semantics.semantics
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Typography
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material.icons.outlined.BatteryAlert
import androidx.compose.material.icons.outlined.BatteryChargingFull
import androidx.compose.material.icons.outlined.BatteryFull
import androidx.compose.material.icons.outlined.BatteryStd
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.text.TextStyle
import androidx.compose.material.icons.outlined.StopCircle
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material.icons.automirrored.filled.DirectionsWalk
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.outlined.ArrowDownward
import androidx.compose.material.icons.outlined.ArrowUpward
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.systemGestureExclusion
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

/**
 * device selects which connected robot's info applies here, while devices supplies both the
 * observed state flows and the commands sent back.
 */
@Composable
fun RobotControlScreen(
    device: SavedDevice,
    devices: DeviceLibrary,
    onBack: () -> Unit,
) {
    val activity = LocalActivity.current
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val haptic = LocalHapticFeedback.current
    val density = LocalDensity.current
    // Each flow is collected as Compose state, so every emission recomposes the screen with fresh
    // values.
    val phase by devices.connection.phase.collectAsState()
    val remoteVideoTrack by devices.connection.remoteVideoTrack.collectAsState()
    val isVideoStreamEnabled by devices.connection.isVideoStreamEnabled.collectAsState()
    val videoMetrics by devices.connection.videoMetrics.collectAsState()
    val appSettings by devices.settings.state.collectAsState()
    // info is non-null only when the active connection belongs to this device's serial, so a
    // connection to another robot reads as disconnected here.
    val info = activeConnected(phase)?.takeIf { it.serial == device.serial }
    // A Reconnecting phase counts as disconnected even if activeConnected still yields info for
    // it.
    val isConnected = info != null && phase !is PairingPhase.Reconnecting
    val isEstop = info?.isEstopActive == true
    val isControlLocked = info?.isControlLockedActive == true
    val isMotionLocked = isEstop || isControlLocked
    val chargingPhase = info?.chargingPhase ?: RobotChargingPhase.Idle
    // Locked states force the video (dark) styling even when streaming is off; for example, an
    // e-stop with video disabled still gives isVideoActive true.
    val isVideoActive = isVideoStreamEnabled || isMotionLocked
    val isPoseTracking = info?.activeGaitOption == RobotGaitOption.PoseTracking
    val activePopoverHolder = remember { mutableStateOf<RobotControlPopover?>(null) }
    var activePopover by activePopoverHolder
    val leftStickHolder = remember { mutableStateOf(StickOutputState()) }
    var leftStick by leftStickHolder
    val rightStickHolder = remember { mutableStateOf(StickOutputState()) }
    var rightStick by rightStickHolder
    val statusBannerTextHolder = remember { mutableStateOf<String?>(null) }
    var statusBannerText by statusBannerTextHolder
    val statusBannerShowsProgressHolder = remember { mutableStateOf(false) }
    var statusBannerShowsProgress by statusBannerShowsProgressHolder
    val bannerNonceHolder = remember { mutableIntStateOf(0) }
    var bannerNonce by bannerNonceHolder
    val bannerDurationMsHolder = remember { mutableLongStateOf(2200L) }
    var bannerDurationMs by bannerDurationMsHolder
    val isJointResetRunningHolder = remember { mutableStateOf(false) }
    var isJointResetRunning by isJointResetRunningHolder
    val pendingConfirmHolder = remember { mutableStateOf<ControlConfirmDialog?>(null) }
    var pendingConfirm by pendingConfirmHolder
    // Seeded from autoStartVideo only on first composition; later settings changes do not
    // overwrite it.
    val wantsVideoEnabledHolder = remember { mutableStateOf(appSettings.autoStartVideo) }
    var wantsVideoEnabled by wantsVideoEnabledHolder
    val resumeVideoOnForegroundHolder = remember { mutableStateOf(false) }
    var resumeVideoOnForeground by resumeVideoOnForegroundHolder
    // Set by whichever teardown path runs first, so the disconnect and zero commands are issued
    // once.
    val didCleanupSessionHolder = remember { mutableStateOf(false) }
    var didCleanupSession by didCleanupSessionHolder
    val cameraAnchorRightPxHolder = remember { mutableFloatStateOf(0f) }
    var cameraAnchorRightPx by cameraAnchorRightPxHolder
    val cameraAnchorBottomPxHolder = remember { mutableFloatStateOf(0f) }
    var cameraAnchorBottomPx by cameraAnchorBottomPxHolder

    // 未连接、急停/锁止、充电阶段或关节复位期间禁止所有运动输入
    val isMotionInputBlocked = !isConnected || isMotionLocked || chargingPhase.isInputBlocked || isJointResetRunning

    // 摇杆归零并向机器人发送零速
    fun resetSticksAndZero() {
        // The fresh states replace the old ones before the reset frame is sent.
        leftStick = StickOutputState()
        rightStick = StickOutputState()
        devices.sendControlReset()
    }

    fun sendCurrentSticks(left: StickOutputState, right: StickOutputState) {
        // The same guard that the send loop relies on: a blocked screen drops stick values instead
        // of forwarding them. The left stick gives X/Y and the right stick Z/R.
        sendCurrentSticks(isMotionInputBlocked, devices, left, right)
    }

    // These wrappers let the long-lived lifecycle observer and the loops below read current values
    // without restarting their effects.
    val latestIsConnectedHolder = rememberUpdatedState(isConnected)
    val latestIsConnected by latestIsConnectedHolder
    val latestWantsVideoHolder = rememberUpdatedState(wantsVideoEnabled)
    val latestWantsVideo by latestWantsVideoHolder
    val latestMetrics by rememberUpdatedState(videoMetrics)

    // 页面退出时清理当前会话，并恢复系统栏。
    DisposableEffect(activity) {
        val window = activity?.window
        onDispose {
            if (!didCleanupSession) {
                didCleanupSession = true
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    window?.navigationBarColor = Color.Transparent.toArgb()
                }
                // System-bar restoration is posted to the decor view's message queue rather than
                // run inline during disposal.
                window?.decorView?.post {
                    WindowCompat.setDecorFitsSystemWindows(window, true)
                    WindowCompat.getInsetsController(window, window.decorView)
                        .show(WindowInsetsCompat.Type.systemBars())
                }
                // Video is switched off and zero speeds are sent before disconnect,
                // so the robot is told to stop while the session still exists.
                wantsVideoEnabled = false
                resumeVideoOnForeground = false
                devices.setVideoStreamEnabled(false)
                devices.sendControlReset()
                devices.disconnect()
            }
        }
    }

    // Landscape, keep-screen-on and the auto-start video choice for this page. Declared after the
    // effect above, so its WindowRestoreEffect is disposed first.
    DisposableEffect(activity) {
        setupScreenEffect(
            activity, devices, wantsVideoEnabledHolder, didCleanupSessionHolder,
            resumeVideoOnForegroundHolder, leftStickHolder, rightStickHolder,
        )
    }

    // 深色页只切换系统栏图标颜色；没有待确认对话框时隐藏系统栏。
    LaunchedEffect(activity, isVideoActive, pendingConfirm) {
        val window = activity?.window ?: return@LaunchedEffect
        WindowCompat.getInsetsController(window, window.decorView).apply {
            // Dark video styling needs light icons, so light bar appearance is requested only when
            // video is inactive.
            isAppearanceLightStatusBars = !isVideoActive
            isAppearanceLightNavigationBars = !isVideoActive
            // While a confirmation is pending the bars are left as they are; once pendingConfirm
            // returns to null, the effect reruns and hides them again.
            if (pendingConfirm == null) {
                hide(WindowInsetsCompat.Type.systemBars())
            }
        }
    }

    DisposableEffect(lifecycleOwner, activity) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_PAUSE -> {
                    // Configuration changes such as rotation skip this branch, so video is not
                    // stopped just because the activity is being recreated.
                    if (activity?.isChangingConfigurations != true) {
                        // Records whether video should come back: true only if the user wanted
                        // video and the robot was connected at pause time.
                        resumeVideoOnForeground = latestWantsVideo && latestIsConnected
                        devices.sendControlReset()
                        devices.setVideoStreamEnabled(false)
                    }
                }

                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    DisposableEffect(lifecycleOwner, activity) {
        setupLifecycleEffect(
            lifecycleOwner, activity, latestWantsVideoHolder, devices, latestIsConnectedHolder,
            leftStickHolder, rightStickHolder, resumeVideoOnForegroundHolder,
        )
    }

    // 回到前台且仍连接时恢复之前暂停的视频；断开后关闭除相机外的弹层。
    LaunchedEffect(
        isConnected,
        resumeVideoOnForeground,
        wantsVideoEnabled,
    ) {
        if (isConnected && resumeVideoOnForeground && wantsVideoEnabled) {
            // Clearing the flag first makes the resume a one-shot. The effect then reruns on the
            // changed key and takes neither branch while still connected.
            resumeVideoOnForeground = false
            devices.setVideoStreamEnabled(true)
        } else if (!isConnected && activePopover != RobotControlPopover.Camera) {
            activePopover = null
        }
    }

    // 急停或锁止生效后，关闭除相机外的弹层。
    LaunchedEffect(isMotionLocked) {
        if (isMotionLocked && activePopover != RobotControlPopover.Camera) {
            activePopover = null
        }
    }

    BackHandler(enabled = activePopover != null || pendingConfirm != null) {
        when {
            activePopover != null -> activePopover = null
            pendingConfirm != null -> pendingConfirm = null
            else -> {
                // 返回时中断当前连接。
                didCleanupSession = true
                wantsVideoEnabled = false
                resumeVideoOnForeground = false
                devices.setVideoStreamEnabled(false)
                devices.sendControlReset()
                devices.disconnect()
                onBack()
            }
        }
    }

    // The sticks are read from their holders, so a release written by a stick handler stops the
    // loop below at once instead of after the next recomposition.
    val latestLeftStick by leftStickHolder
    val latestRightStick by rightStickHolder
    val latestIsMotionInputBlocked by rememberUpdatedState(isMotionInputBlocked)
    val anyTouching = leftStick.touching || rightStick.touching

    // Keyed only on touch and block state. The loop reads the latest* values, so stick movement
    // during a drag does not restart it.
    LaunchedEffect(anyTouching, isMotionInputBlocked) {
        if (isMotionInputBlocked) {
            // Entering a blocked state zeroes both sticks and closes the gait and action popovers,
            // leaving other popovers open.
            resetSticksAndZero()
            if (activePopover == RobotControlPopover.Gait || activePopover == RobotControlPopover.Actions) {
                activePopover = null
            }
            return@LaunchedEffect
        }
        if (!anyTouching) return@LaunchedEffect
        // Resends the current stick values every 20 ms, about 50 commands per second, until both
        // sticks are released or input becomes blocked. Release also changes anyTouching, which
        // relaunches the effect, and the new run returns at once.
        while (!latestIsMotionInputBlocked && (latestLeftStick.touching || latestRightStick.touching)) {
            sendCurrentSticks(latestLeftStick, latestRightStick)
            delay(20L)
        }
    }

    // 视频流开启时定期刷新统计；尚无画面时加快轮询。
    LaunchedEffect(isVideoStreamEnabled) {
        // The loop reads the captured value; turning the stream off changes the key and cancels
        // this coroutine instead.
        while (isVideoStreamEnabled) {
            devices.refreshVideoStats()
            val metrics = latestMetrics
            // Polls every 350 ms until frames arrive with non-zero fps, then every 1000 ms; for
            // example, a frame with fps 0 still polls at 350 ms.
            delay(if (metrics.hasVideoFrame && metrics.fps != 0) 1000L else 350L)
        }
    }

    // Bumping bannerNonce restarts the timer, so a new banner gets a full bannerDurationMs (2200
    // ms by default) even if another was already showing.
    LaunchedEffect(bannerNonce) {
        if (statusBannerText == null) return@LaunchedEffect
        delay(bannerDurationMs)
        statusBannerText = null
        statusBannerShowsProgress = false
    }

    // 关节复位约 3 秒后自动结束。
    LaunchedEffect(isJointResetRunning) {
        if (!isJointResetRunning) return@LaunchedEffect
        // If the flag turns false earlier, the key change cancels this delay.
        delay(3_000L)
        isJointResetRunning = false
    }

    // 根据深色/浅色状态动态选择颜色方案
    val controlColors = remember(context, isVideoActive) {
        // Android 12 and later use the dynamic schemes built from the device's wallpaper colors;
        // older versions use the fixed Material defaults.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            if (isVideoActive) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        } else {
            if (isVideoActive) darkColorScheme() else lightColorScheme()
        }
    }

    // Rendering is delegated to activeRobotControlContent under the chosen scheme, with the derived
    // state and the library passed down.
    MaterialTheme(colorScheme = controlColors) {
        activeRobotControlContent(
            info = info,
            device = device,
            isEstop = isEstop,
            isConnected = isConnected,
            isVideoActive = rememberUpdatedState(isVideoActive),
            phase = rememberUpdatedState(phase),
            density = density,
            isMotionLocked = isMotionLocked,
            devices = devices,
            isDarkChrome = isVideoActive,
            activePopover = activePopoverHolder,
            remoteVideoTrack = rememberUpdatedState(remoteVideoTrack),
            videoMetrics = rememberUpdatedState(videoMetrics),
            wantsVideoEnabled = wantsVideoEnabledHolder,
            resumeVideoOnForeground = resumeVideoOnForegroundHolder,
            onBack = onBack,
            appSettings = rememberUpdatedState(appSettings),
            haptic = haptic,
            pendingConfirm = pendingConfirmHolder,
            didCleanupSession = didCleanupSessionHolder,
            leftStick = leftStickHolder,
            rightStick = rightStickHolder,
            cameraAnchorRightPx = cameraAnchorRightPxHolder,
            cameraAnchorBottomPx = cameraAnchorBottomPxHolder,
            statusBannerText = statusBannerTextHolder,
            statusBannerShowsProgress = statusBannerShowsProgressHolder,
            bannerDurationMs = bannerDurationMsHolder,
            bannerNonce = bannerNonceHolder,
            chargingPhase = chargingPhase,
            isMotionInputBlocked = isMotionInputBlocked,
            isPoseTracking = isPoseTracking,
            isJointResetRunning = isJointResetRunningHolder,
        )
    }
}

// The phase's Connected snapshot: the live one, or while reconnecting the last one known.
private fun activeConnected(phase: PairingPhase): PairingPhase.Connected? = when (phase) {
    is PairingPhase.Connected -> phase
    is PairingPhase.Reconnecting -> phase.previous
    else -> null
}

// Status colours of the HUD and banners: amber for warnings, green for a healthy connection.
private val warningAmber = Color(0xFFF59E0B)
private val connectedGreen = Color(0xFF16A34A)
private val connectedDotGreen = Color(0xFF22C55E)

/*
 * Builds the robot control screen from connection and charging state and routes user intents
 * through state holders that the caller owns. The composable derives the HUD name, motion label
 * and health badge, then hands these and every shared holder to RobotControlBoxContent inside a
 * full-screen BoxWithConstraints. A non-null pendingConfirm value selects the confirmation copy
 * and shows an AlertDialog whose buttons act on the same holders. The private handlers change only
 * these holders and the DeviceLibrary: popover, confirm, banner text, progress, duration and
 * nonce, and stick outputs. Any code that shares the holders sees the result on the next
 * recomposition.
 */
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
    // readActivePopover reads the holder, and closing it only writes null. Stick, video and session
    // holders stay untouched until a later back press with no popover open reaches handleExit.
    if (readActivePopover(activePopover) != null) {
        writeActivePopover(activePopover, null)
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
private fun activeRobotControlContent(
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
    videoMetrics: State<RobotVideoStreamMetrics>,
    resumeVideoOnForeground: MutableState<Boolean>,
    onBack: () -> Unit,
    appSettings: State<AppSettingsState>,
    haptic: HapticFeedback,
    pendingConfirm: MutableState<ControlConfirmDialog?>,
    didCleanupSession: MutableState<Boolean>,
    leftStick: MutableState<StickOutputState>,
    rightStick: MutableState<StickOutputState>,
    statusBannerText: MutableState<String?>,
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
            readPhase(phase) is PairingPhase.Reconnecting -> "重连中"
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
    // this point, so RobotControlBoxContent gets them ready-made rather than reading phase itself.
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        RobotControlBoxContent(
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
    readPendingConfirm(pendingConfirm)?.let { dialog ->
        val (title, message, confirmText, confirmIsDestructive) =
            when (dialog) {
                ControlConfirmDialog.StartAutoCharging ->
                    ConfirmCopy(
                        title = "开启自主充电？",
                        body = "机器狗将自动搜寻充电桩并回充，期间摇杆和动作操作将被锁定。",
                        confirmLabel = "开始回充",
                        isDestructive = false,
                    )
                ControlConfirmDialog.StopAutoCharging ->
                    ConfirmCopy(
                        title = "停止充电？",
                        body = "将发送停止充电指令并退出充电状态。",
                        confirmLabel = "停止充电",
                        isDestructive = false,
                    )
                ControlConfirmDialog.CancelAutoCharging ->
                    ConfirmCopy(
                        title = "取消自动回充？",
                        body = "将立即取消当前自动回充任务并恢复手动控制。",
                        confirmLabel = "取消回充",
                        isDestructive = false,
                    )
                ControlConfirmDialog.RecoveryStand ->
                    ConfirmCopy(
                        title = "确认执行倒地爬起？",
                        body = "机器狗将执行倒地爬起动作，请确保机身周围无人员与障碍物。",
                        confirmLabel = "确认爬起",
                        isDestructive = false,
                    )
                // Joint reset and the low-battery roll are the only destructive cases. That flag
                // adds the warning icon and goes to robotControlScreenConfirmButton for its styling.
                ControlConfirmDialog.JointReset ->
                    ConfirmCopy(
                        title = "确认执行关节重置？",
                        body = "关节重置会重新标定并驱动机身关节，请确认机器狗平放且周围环境安全后再执行。",
                        confirmLabel = "确认重置",
                        isDestructive = true,
                    )
                is ControlConfirmDialog.SideRollLowBattery ->
                    ConfirmCopy(
                        title = "低电量执行「${dialog.command.displayTitle}」？",
                        body =
                            "当前电量仅 ${dialog.battery}%（低于 50%），" +
                                "执行翻滚动作可能导致供电不足或跌落。请确认周边安全后再继续。",
                        confirmLabel = "继续执行",
                        isDestructive = true,
                    )
            }
        // onDismissRequest handles a tap outside the dialog or a system back press, and clears the
        // holder through dismissConfirmDialog.
        AlertDialog(
            onDismissRequest = { dismissConfirmDialog(pendingConfirm) },
            icon =
                if (confirmIsDestructive) {
                    { warningIcon(colors) }
                } else {
                    // A null icon leaves the AlertDialog icon slot empty for non-destructive
                    // confirmations.
                    null
                },
            title = { titleText(title = title) },
            text = { bodyText(body = message) },
            confirmButton = {
                robotControlScreenConfirmButton(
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
                robotControlScreenCancelButton(pendingConfirm)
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
    statusBannerText: MutableState<String?>,
    statusBannerShowsProgress: MutableState<Boolean>,
    bannerDurationMs: MutableLongState,
    bannerNonce: MutableIntState,
) {
    when (chargingPhase) {
        RobotChargingPhase.Idle ->
            writePendingConfirm(pendingConfirm, ControlConfirmDialog.StartAutoCharging)
        // Wired charging has nothing to confirm, so only a banner is shown and pendingConfirm
        // stays unchanged.
        RobotChargingPhase.WiredCharging ->
            showBanner(statusBannerText, statusBannerShowsProgress, bannerDurationMs, bannerNonce, "设备已外接电源充电，无需开启自主回充")
        RobotChargingPhase.Docking, RobotChargingPhase.Stopping ->
            writePendingConfirm(pendingConfirm, ControlConfirmDialog.CancelAutoCharging)
        RobotChargingPhase.Charging ->
            writePendingConfirm(pendingConfirm, ControlConfirmDialog.StopAutoCharging)
    }
}

/**
 * Runs its steps in a fixed order: haptic, close popover, reset sticks, then send the stop bit.
 * The popover and sticks are reset whether or not the command goes out.
 */
internal fun handleEmergencyStop(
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
    // The long-press haptic fires first, so the user gets feedback before any device call.
    triggerHaptic(haptic, appSettings, HapticFeedbackType.LongPress)
    writeActivePopover(activePopover, null)
    resetSticksAndZero(devices, leftStick, rightStick)
    // The boolean result chooses the banner message. false gives the not-connected message, while
    // the local resets above are already done.
    val sent = devices.sendControlButton(RobotControlBit.EmergencyStop)
    showBanner(
        statusBannerText,
        statusBannerShowsProgress,
        bannerDurationMs,
        bannerNonce,
        text = if (sent) "已下发急停指令" else "设备未连接，未能发送急停指令",
    )
}

/*
 * Event handlers for the robot control screen. Each takes Compose state holders as parameters,
 * writes to them, and forwards commands or settings to DeviceLibrary. Command handlers follow a
 * fixed order: haptic feedback, close the popover, resetSticksAndZero, sendControlButton, then
 * showBanner with text chosen by the Boolean that sendControlButton returns. Risky actions go
 * through pendingConfirm instead: they queue a ControlConfirmDialog and send nothing themselves.
 * activePopover holds at most one open popover, and null means none is open.
 */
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
    if (command.isSideRoll() && pct != null && pct < 50) {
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
            triggerHaptic(haptic, appSettings, HapticFeedbackType.TextHandleMove)
            // Clearing pendingConfirm before sending closes the dialog whether or not the send
            // succeeds, so a failed send cannot leave it open for a repeat tap.
            pendingConfirm.value = null
            when (dialog) {
                is ControlConfirmDialog.SideRollLowBattery -> {
                    // The stick reset helper is given both stick states before the send; the
                    // stop-charging and cancel branches below skip this step.
                    resetSticksAndZero(devices, leftStick, rightStick)
                    // The command comes from the dialog value itself, so this one branch serves
                    // every SideRollLowBattery command, and its displayTitle is shown in the
                    // success text.
                    val sent = devices.sendControlButton(dialog.command)
                    showBanner(
                        statusBannerText = statusBannerText,
                        statusBannerShowsProgress = statusBannerShowsProgress,
                        bannerDurationMs = bannerDurationMs,
                        bannerNonce = bannerNonce,
                        text = if (sent) "已发送动作：${dialog.command.displayTitle}" else "控制通道未就绪，未能发送动作",
                    )
                }

                ControlConfirmDialog.RecoveryStand -> {
                    resetSticksAndZero(devices, leftStick, rightStick)
                    // sendControlButton returns whether the command went out, and false picks the
                    // channel-not-ready banner text.
                    val sent = devices.sendControlButton(RobotControlBit.RecoveryStand)
                    showBanner(
                        statusBannerText = statusBannerText,
                        statusBannerShowsProgress = statusBannerShowsProgress,
                        bannerDurationMs = bannerDurationMs,
                        bannerNonce = bannerNonce,
                        text = if (sent) "已发送倒地爬起指令" else "控制通道未就绪，未能发送指令",
                    )
                }

                ControlConfirmDialog.JointReset -> {
                    resetSticksAndZero(devices, leftStick, rightStick)
                    val sent = devices.sendControlButton(RobotControlBit.JointReset)
                    // Only a successful send marks the joint reset as running; a failed send
                    // leaves isJointResetRunning unchanged.
                    if (sent) {
                        isJointResetRunning.value = true
                        // Unlike the other banners, this one passes an explicit 3000 ms duration
                        // and turns on the progress indicator while the reset runs.
                        showBanner(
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
                        showBanner(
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
                    resetSticksAndZero(devices, leftStick, rightStick)
                    val sent = devices.sendAutoCharging(RobotAutoChargingCommand.StartCharging)
                    showBanner(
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
                    showBanner(
                        statusBannerText = statusBannerText,
                        statusBannerShowsProgress = statusBannerShowsProgress,
                        bannerDurationMs = bannerDurationMs,
                        bannerNonce = bannerNonce,
                        text = if (sent) "已发送停止充电指令" else "未能发送停止充电指令",
                    )
                }

                ControlConfirmDialog.CancelAutoCharging -> {
                    val sent = devices.sendAutoCharging(RobotAutoChargingCommand.CancelOperation)
                    showBanner(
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

/*
 * Chooses between two full-screen backgrounds for the robot controls, based on isVideoActive. With
 * video on, it renders the WebRTC track through RobotVideoSurface on the shared EGL context and
 * passes first-frame and size events straight back to the caller. It then stacks dark edge
 * gradients and, while the metrics report no frame, a centered idle card. With video off, it shows
 * a tinted gradient and a pairing picture, dimmed by motion lock and popovers, plus a button that
 * asks the caller to turn video on. All state lives in the caller; this code only reads flags and
 * reports through callbacks.
 */
// Draws the background stage behind the robot controls: the live video surface with its
// gradients, or the idle placeholder with its pairing picture and toggle button.
@Composable
internal fun ControlBackgroundStage(
    isVideoActive: Boolean,
    isMotionLocked: Boolean,
    isConnected: Boolean,
    hasActivePopover: Boolean,
    eglContext: EglBase.Context,
    videoTrack: VideoTrack?,
    videoMetrics: RobotVideoStreamMetrics,
    onFirstFrameRendered: () -> Unit,
    onVideoSizeChange: (width: Int, height: Int) -> Unit,
    onToggleVideo: (Boolean) -> Unit
) {
    val colorScheme = MaterialTheme.colorScheme
    val typography = MaterialTheme.typography

    // The branch follows isVideoActive alone, so the surface is composed even while videoTrack is
    // still null.
    if (isVideoActive) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black),
            contentAlignment = Alignment.TopStart
        ) {
            // Composed first so that the later Box children draw over the video; the callbacks are
            // forwarded unchanged, leaving frame and size bookkeeping to the caller.
            RobotVideoSurface(
                eglContext = eglContext,
                track = videoTrack,
                modifier = Modifier.fillMaxSize(),
                onFirstFrameRendered = onFirstFrameRendered,
                onVideoSizeChange = onVideoSizeChange
            )
            // The top scrim covers 90dp and fades from 60% black to fully transparent.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(90.dp)
                    .align(Alignment.TopCenter)
                    .background(
                        Brush.verticalGradient(
                            listOf(Color.Black.copy(alpha = 0.60f), Color.Transparent)
                        )
                    )
            )
            // The bottom scrim is taller, at 128dp, and runs the other way, from transparent to
            // 66% black.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(128.dp)
                    .align(Alignment.BottomCenter)
                    .background(
                        Brush.verticalGradient(
                            listOf(Color.Transparent, Color.Black.copy(alpha = 0.66f))
                        )
                    )
            )
            // 视频流空闲占位：当前画面尚无帧时显示
            val isStreamIdle = !videoMetrics.hasVideoFrame
            // The idle card needs all three conditions: no frame yet, motion not locked and no
            // popover open. A lock or a popover hides it even before the first frame arrives.
            if (isStreamIdle && !isMotionLocked && !hasActivePopover) {
                Surface(
                    modifier = Modifier.align(Alignment.Center),
                    shape = RoundedCornerShape(20.dp),
                    color = colorScheme.surfaceContainerHigh.copy(alpha = 0.88f),
                    border = BorderStroke(
                        width = 1.dp,
                        color = colorScheme.outlineVariant
                    )
                ) {
                    // Card content is delegated to a helper that receives the connection flag and
                    // onToggleVideo, so the card can act on video without its own state.
                    ControlBackgroundStageLoadingContent(colorScheme, isConnected, typography, onToggleVideo)
                }
            }
        }
    } else {
        // When locked, the gradient stays neutral (surface to lowest container). When unlocked, it
        // starts with a 35% primaryContainer tint.
        val backgroundBrush = if (isMotionLocked) {
            Brush.verticalGradient(listOf(colorScheme.surface, colorScheme.surfaceContainerLowest))
        } else {
            Brush.verticalGradient(
                listOf(
                    colorScheme.primaryContainer.copy(alpha = 0.35f),
                    colorScheme.surfaceContainerLow,
                    colorScheme.surface
                )
            )
        }
        // An open popover fades the whole column to 14%. Alphas multiply, so the unlocked picture
        // at 0.92 ends near 0.13.
        val blurAlpha = if (hasActivePopover) 0.14f else 1f
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(backgroundBrush),
            contentAlignment = Alignment.Center
        ) {
            // The -14dp offset lifts the group slightly above the true center of the Box.
            Column(
                modifier = Modifier
                    .offset(y = (-14).dp)
                    .alpha(blurAlpha),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Image(
                    painter = painterResource(id = R.drawable.device_pairing_success),
                    contentDescription = null,
                    modifier = Modifier
                        .size(width = 156.dp, height = 120.dp)
                        .alpha(if (isMotionLocked) 0.45f else 0.92f),
                    contentScale = ContentScale.Fit
                )
                // While motion is locked, only the faded picture is shown, so video cannot be
                // switched on from this stage.
                if (!isMotionLocked) {
                    Text(
                        text = "实时画面未开启 · 当前可直接目视操控",
                        color = colorScheme.onSurfaceVariant,
                        style = typography.bodySmall,
                        fontWeight = FontWeight.Medium
                    )
                    // This button only ever requests video on, and it is enabled only when
                    // connected and no popover is open.
                    Button(
                        onClick = { onToggleVideo(true) },
                        modifier = Modifier.minimumInteractiveComponentSize(),
                        enabled = isConnected && !hasActivePopover,
                        shape = CircleShape
                    ) {
                        // Passes the button's RowScope receiver so the helper can lay out its
                        // content inside the button's row.
                        OpenVideoButtonContent(typography)
                    }
                }
            }
        }
    }
}

/*
 * Draws the top HUD strip of the robot control screen as one full-width Row of circular, bordered
 * Surfaces: a back button, a status pill, a flexible spacer, a camera button, a battery pill and
 * an emergency-stop button. All state comes in as parameters and user actions go out through the
 * callbacks, including the camera button's on-screen position. Each pill's inner content and
 * accessibility text are built by separate helper functions, which are passed the values they
 * need. Colours and text styles are read from MaterialTheme when the row is composed.
 */
// Top HUD row of pills: back, HUD name and motion, camera, battery and emergency stop.
@Composable
internal fun TopControlHudRow(
    isDarkChrome: Boolean,
    isConnected: Boolean,
    isVideoActive: Boolean,
    isEstop: Boolean,
    isMotionLocked: Boolean,
    hudName: String,
    hudMotion: String,
    healthText: String,
    healthColor: Color,
    battery: Int?,
    chargerConnected: Boolean,
    cameraPopoverOpen: Boolean,
    onBack: () -> Unit,
    onCameraClick: () -> Unit,
    onCameraAnchorPositioned: (Float, Float) -> Unit,
    onEmergencyStop: () -> Unit,
) {
    // The colour scheme is read once and passed to every helper, so all pills share the same
    // palette.
    val colors = MaterialTheme.colorScheme
    val typography = MaterialTheme.typography
    // Pill fill and border are slightly more transparent on dark chrome.
    val pillFill = colors.surfaceContainerHigh.copy(alpha = if (isDarkChrome) 0.8f else 0.9f)
    // For example, the border alpha is 0.72 on dark chrome and 0.85 otherwise.
    val pillBorder = colors.outlineVariant.copy(alpha = if (isDarkChrome) 0.72f else 0.85f)
    // spacedBy(8.dp) also puts gaps around the Spacers, so each Spacer adds to the 8dp gaps beside
    // it.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Back button.
        Surface(
            onClick = onBack,
            modifier = Modifier.size(44.dp),
            shape = CircleShape,
            color = pillFill,
            tonalElevation = 0.dp,
            border = androidx.compose.foundation.BorderStroke(1.dp, pillBorder)
        ) {
            // The icon content receives only the colour scheme, because this pill has no state of
            // its own.
            TopControlBackIcon(colors)
        }
        // Center HUD info — grows to fill the width but does not force over-wide rows.
        Surface(
            modifier = Modifier
                .weight(1f, fill = false)
                .height(44.dp)
                .semantics(mergeDescendants = true) {}
                // The descendants are merged, so a screen reader announces the name, motion
                // and health text as one node.
                .topControlHudDescription(hudName, hudMotion, healthText),
            shape = CircleShape,
            color = pillFill,
            tonalElevation = 0.dp,
            border = androidx.compose.foundation.BorderStroke(1.dp, pillBorder)
        ) {
            // healthColor is passed on for the helper to use with the health text, and isConnected
            // is passed along with it.
            TopControlHudContent(
                isConnected,
                colors,
                typography,
                hudName,
                hudMotion,
                healthText,
                healthColor
            )
        }
        // The leftover width is split by equal weights between this Spacer and the centre pill.
        // This pushes the camera, battery and stop pills to the right end.
        Spacer(Modifier.weight(1f))
        // Camera — opens a popover. The button's bounds are published via
        // onGloballyPositioned so the popover can be anchored to it.
        Surface(
            onClick = onCameraClick,
            modifier = Modifier
                .height(44.dp)
                .topControlCameraAnchor(onCameraAnchorPositioned)
                // The descendants are not merged, and the accessibility text depends only on
                // whether video is active.
                .topControlCameraDescription(isVideoActive),
            shape = CircleShape,
            color = pillFill,
            tonalElevation = 0.dp,
            border = androidx.compose.foundation.BorderStroke(
                1.dp,
                if (cameraPopoverOpen) colors.primary else pillBorder
            )
        ) {
            // The border above turns to the primary colour while the popover is open, and the
            // content also gets that flag.
            cameraStatusContent(isVideoActive, cameraPopoverOpen, colors, typography)
        }
        // Battery and motion-lock status.
        Surface(
            modifier = Modifier
                .height(44.dp)
                .semantics(mergeDescendants = true) {
                    // battery is nullable and is passed through unchanged, together with the
                    // motion-lock flag.
                    batteryDescription(battery, isMotionLocked)
                },
            shape = CircleShape,
            color = pillFill,
            tonalElevation = 0.dp,
            border = androidx.compose.foundation.BorderStroke(1.dp, pillBorder)
        ) {
            batteryStatusContent(
                battery,
                chargerConnected,
                colors,
                typography,
                isMotionLocked
            )
        }
        // Together with the two 8dp gaps, this makes the space before the stop button 18dp.
        Spacer(Modifier.width(2.dp))
        // Emergency stop — uses the error colour; disabled while not connected.
        val rc = colors
        // enabled = isConnected blocks clicks while disconnected, and alpha 0.48 shows that state.
        // Only this pill has a shadowElevation, which lifts it above the others.
        Surface(
            onClick = onEmergencyStop,
            modifier = Modifier
                .height(44.dp)
                .alpha(if (isConnected) 1f else 0.48f)
                .semantics(mergeDescendants = false) {
                    // The accessibility text depends only on isEstop.
                    estopDescription(isEstop)
                },
            enabled = isConnected,
            shape = CircleShape,
            color = rc.error,
            tonalElevation = 0.dp,
            shadowElevation = 6.dp,
            border = androidx.compose.foundation.BorderStroke(1.dp, rc.onError.copy(alpha = 0.25f))
        ) {
            // The content uses the same scheme through rc, so its colours match the error fill.
            topControlHudRowContent(rc, isEstop, typography)
        }
    }
}

/*
 * Builds parts of a top control bar in Compose: a back-arrow icon, a one-line status HUD row, and
 * modifiers for that bar. The HUD row shows a connection dot, a name, a motion text and a health
 * text. One set of modifiers gives screen readers a spoken summary of the HUD or camera button.
 * Another reports the bottom-right corner of a camera anchor in root coordinates to a
 * caller-supplied callback.
 */
/**
 * Draws the 20dp back arrow in the scheme's onSurface colour, with the spoken label "返回设备页".
 */
@Composable
private fun TopControlBackIcon(colors: ColorScheme) {
    Box(contentAlignment = Alignment.Center) {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回设备页",
            modifier = Modifier.size(20.dp),
            tint = colors.onSurface
        )
    }
}

/**
 * Joins the three values with full-width commas and puts "状态" before the health text, so ("A",
 * "idle", "OK") is read as "A，idle，状态OK".
 */
private fun Modifier.topControlHudDescription(
    hudName: String,
    hudMotion: String,
    healthText: String
): Modifier {
    return this.then(Modifier.semantics {
            contentDescription = hudName + "，" + hudMotion + "，状态" + healthText
        })
}

@Composable
private fun TopControlHudContent(
    isConnected: Boolean,
    colors: ColorScheme,
    typography: Typography,
    hudName: String,
    hudMotion: String,
    healthText: String,
    healthColor: Color
) {
    // Laid out as dot, name, divider, motion, divider, health, with 7dp gaps and 13dp side
    // padding.
    Row(
        modifier = Modifier.padding(horizontal = 13.dp),
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(7.dp)
                .clip(CircleShape)
                .background(if (isConnected) connectedDotGreen else warningAmber)
        )
        Text(
            text = hudName,
            modifier = Modifier.weight(1f, fill = false),
            color = colors.onSurface,
            fontWeight = FontWeight.SemiBold,
            fontFamily = FontFamily.Monospace,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = typography.labelMedium
        )
        // Thin 1dp by 12dp divider drawn in outlineVariant.
        Box(modifier = Modifier.width(1.dp).height(12.dp).background(colors.outlineVariant))
        Text(hudMotion, color = colors.onSurfaceVariant, softWrap = false, maxLines = 1, style = typography.labelMedium)
        Box(modifier = Modifier.width(1.dp).height(12.dp).background(colors.outlineVariant))
        Text(
            text = healthText,
            color = healthColor,
            fontWeight = FontWeight.SemiBold,
            softWrap = false,
            maxLines = 1,
            style = typography.labelMedium
        )
    }
}

private fun Modifier.topControlCameraAnchor(
    onCameraAnchorPositioned: (right: Float, bottom: Float) -> Unit
): Modifier {

    // This runs after each placement that changes position. It passes the right and bottom edges
    // in pixels: position (10, 20) with size 100x40 reports (110, 60).
    return this.then(Modifier.onGloballyPositioned { coords ->
            val pos = coords.positionInRoot()
            onCameraAnchorPositioned(pos.x + coords.size.width, pos.y + coords.size.height)
        })
}

/**
 * The spoken label ends with one phrase when isVideoActive is true and another when it is false,
 * so screen readers hear the current mode.
 */
private fun Modifier.topControlCameraDescription(isVideoActive: Boolean): Modifier {
    return this.then(Modifier.semantics {
            contentDescription = "相机与画面设置，" +
                if (isVideoActive) "实时画面已开启" else "目视操控模式"
        })
}

/*
 * Builds the status-bar pieces of the robot control screen: a camera chip, a
 * battery-and-motion-lock chip, and accessibility text for the battery and emergency-stop pills.
 * Each composable takes its state and the theme's ColorScheme and Typography as plain parameters,
 * so it holds no state and redraws whenever a caller passes new values. Battery icon and tint are
 * chosen separately from the same clamped charge value, while the lock state drives both the
 * chip's visuals and the battery description text.
 */
/**
 * The video flag picks the camera icon and the label, and the popover flag picks the tint and the
 * chevron. An open popover tints the camera icon primary and flips the chevron to ExpandLess,
 * marking this chip as the popover's anchor.
 */
@Composable
private fun cameraStatusContent(
    isVideoActive: Boolean,
    cameraPopoverOpen: Boolean,
    colors: ColorScheme,
    typography: Typography
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.padding(start = 12.dp, end = 10.dp)
    ) {
        Icon(
            imageVector = if (isVideoActive) Icons.Filled.Videocam else Icons.Filled.VideocamOff,
            contentDescription = null,
            tint = if (cameraPopoverOpen) colors.primary else colors.onSurface,
            modifier = Modifier.size(17.dp)
        )
        // maxLines = 1 with softWrap = false keeps the label on a single line instead of wrapping
        // inside the narrow chip.
        Text(text = if (isVideoActive) "相机" else "开启画面", style = typography.labelMedium, color = colors.onSurface, fontWeight = FontWeight.SemiBold, maxLines = 1, softWrap = false)
        Icon(
            imageVector = if (cameraPopoverOpen) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
            contentDescription = null,
            tint = colors.onSurfaceVariant,
            modifier = Modifier.size(16.dp)
        )
    }
}

// 电量与锁定状态合并为一条无障碍描述，如 "电量 87%，运动已锁定"
private fun SemanticsPropertyReceiver.batteryDescription(battery: Int?, isMotionLocked: Boolean) {
    // A null battery reads as unknown, so an unlocked robot with no reading yields "电量 未知，已解锁".
    contentDescription = "电量 ${battery?.let { "$it%" } ?: "未知"}，${if (isMotionLocked) "运动已锁定" else "已解锁"}"
}

@Composable
private fun batteryStatusContent(battery: Int?, chargerConnected: Boolean, colors: ColorScheme, typography: Typography, isMotionLocked: Boolean) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.padding(horizontal = 12.dp)
    ) {
        // 插充电器时永远显示充电；其余按档：≤20 危 / ≤40 警 / 其余 常态。
        val soc = battery ?: 100
        // The charger check comes first and overrides every level. Without a charger, 15 gives
        // BatteryAlert, 85 gives BatteryFull, and 30 or 60 both give BatteryStd, because the icon
        // has no separate warning step.
        val batIcon = when {
            chargerConnected -> Icons.Outlined.BatteryChargingFull
            soc <= 20 -> Icons.Outlined.BatteryAlert   // 危：红叹号
            soc >= 80 -> Icons.Outlined.BatteryFull    // 满
            else -> Icons.Outlined.BatteryStd          // 常态/警态
        }
        // These tint thresholds differ from the icon's. At 30 the BatteryStd icon turns amber, at
        // 60 it stays green, and at 20 or below it turns red.
        val batColor = when {
            chargerConnected -> connectedDotGreen      // 充电绿
            soc <= 20 -> colors.error                  // 危急红
            soc <= 40 -> warningAmber                  // 放电警
            else -> connectedDotGreen                  // 健康常态
        }
        Icon(
            imageVector = batIcon,
            contentDescription = null,
            tint = batColor,
            modifier = Modifier.size(17.dp)
        )
        // Tabular figures plus a monospace font keep each digit the same width, so the chip does
        // not shift as the percentage changes. A null battery prints "--%".
        Text(text = "${battery?.let { "$it%" } ?: "--%"}", style = typography.labelMedium.copy(fontFeatureSettings = "tnum"), color = colors.onSurface, maxLines = 1, softWrap = false, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.SemiBold)
        // A 1dp by 12dp rule separates the battery reading from the lock state.
        Box(Modifier.width(1.dp).height(12.dp).background(colors.outlineVariant))
        // The lock state sets the icon and its error-red tint together with the label below, so
        // both always agree.
        Icon(
            imageVector = if (isMotionLocked) Icons.Filled.Lock else Icons.Filled.LockOpen,
            contentDescription = null,
            tint = if (isMotionLocked) colors.error else colors.onSurfaceVariant,
            modifier = Modifier.size(15.dp)
        )
        Text(text = if (isMotionLocked) "已锁" else "解锁", style = typography.labelMedium, color = if (isMotionLocked) colors.error else colors.onSurface, maxLines = 1, softWrap = false, fontWeight = FontWeight.Medium)
    }
}

// Accessibility text of the emergency-stop pill, depending on whether e-stop is latched.
private fun SemanticsPropertyReceiver.estopDescription(isEstop: Boolean) {
    // The latched state replaces the default action label with a triggered message.
    contentDescription = if (isEstop) "急停已触发" else "紧急停止"
}

/*
 * Renders the emergency-stop indicators of the robot control screen as Compose UI. A pill-shaped
 * warning banner reads colors and typography from MaterialTheme once and passes them down to its
 * content. A row helper draws a stop icon beside a one-line label whose text depends on whether
 * the emergency stop is active. Both take isEstop from the caller, so they hold no state of their
 * own and simply recompose when it changes.
 */
// Stop-button content of the top control HUD row.
@Composable
private fun topControlHudRowContent(
    colors: ColorScheme,
    isEstop: Boolean,
    typography: Typography
) {
    Row(
        modifier = Modifier.padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        // No content description is set, so screen readers rely on the text label beside the icon.
        Icon(
            imageVector = Icons.Outlined.StopCircle,
            contentDescription = null,
            modifier = Modifier.size(17.dp),
            tint = colors.onError
        )
        // The label switches to a longer text while isEstop is true, and maxLines keeps it on one
        // line.
        Text(
            text = if (isEstop) "急停中" else "急停",
            color = colors.onError,
            style = typography.labelMedium,
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
    }
}

@Composable
internal fun LockWarningBanner(isEstop: Boolean) {
    // Theme values are read once here and handed to the content function as parameters.
    val colors = MaterialTheme.colorScheme
    val typography = MaterialTheme.typography
    // On a surface wider than it is tall, CircleShape gives fully rounded ends, so the banner
    // draws as a pill.
    val bannerShape = CircleShape
    // Zero tonal elevation leaves the errorContainer color untinted, while the shadow still lifts
    // the banner.
    Surface(
        // Announced assertively so accessibility services report the lock immediately.
        modifier = Modifier.semantics(mergeDescendants = true) {
            liveRegion = LiveRegionMode.Assertive
        },
        shape = bannerShape,
        color = colors.errorContainer,
        contentColor = colors.onErrorContainer,
        tonalElevation = 0.dp,
        shadowElevation = 8.dp,
        border = BorderStroke(1.dp, colors.error.copy(alpha = 0.65f))
    ) {
        lockWarningBannerContent(colors, isEstop, typography)
    }
}

/*
 * Draws the warning row saying that motion control is locked. The lock banner chooses its headline
 * and hint from isEstop, switching between emergency-stop wording and general control-lock
 * wording. It keeps no state, so callers decide when it appears.
 */

@Composable
private fun lockWarningBannerContent(
    colors: ColorScheme,
    isEstop: Boolean,
    typography: Typography
) {
    // Draws no background of its own, and every element is tinted with onErrorContainer.
    Row(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // contentDescription is null because the headline text next to it already states the
        // warning, so screen readers skip the icon.
        Icon(
            imageVector = Icons.Filled.Warning,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = colors.onErrorContainer,
        )
        Column {
            Text(
                text = if (isEstop) "急停已触发 · 运动控制已锁定" else "控制已锁定 · 运动输入已禁用",
                color = colors.onErrorContainer,
                style = typography.labelLarge,
                fontWeight = FontWeight.Bold,
            )
            // The hint is capped at one line with an ellipsis, so long wording cannot make the
            // banner taller. Its 0.86 alpha ranks it below the bold headline.
            Text(
                text = if (isEstop) "摇杆与动作已禁用，请确认环境安全后在机身复位急停开关" else "摇杆与动作已禁用，请在机身解除控制锁定后继续操作",
                color = colors.onErrorContainer.copy(alpha = 0.86f),
                style = typography.labelSmall,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}

/*
 * Two stateless Compose banners for the robot control screen. ChargingTaskBanner shows a spinner,
 * a message that depends on the docking direction, and a cancel pill. TransientStatusBanner shows
 * a short status pill with an optional spinner. Both read colors from MaterialTheme and pick
 * alphas and elevation from isDarkChrome. Callers decide when each banner is shown, and the cancel
 * action is passed back through onCancel.
 */
/**
 * The banner keeps no state and never hides itself: the caller owns isDocking and visibility and
 * must react when onCancel fires.
 */
@Composable
internal fun ChargingTaskBanner(
  isDocking: Boolean,
  isDarkChrome: Boolean,
  onCancel: () -> Unit,
  modifier: Modifier = Modifier,
) {
  val colors = MaterialTheme.colorScheme
  val typography = MaterialTheme.typography
  // Dark chrome gets a 10dp elevation and a 0.98 container alpha, while light chrome gets 3dp and
  // 1. The frost alphas sent are 0.98 for light and 0.76 for dark.
  ModernMaterialPanel(
    // A polite live region announces isDocking flipping without cutting off speech in progress.
    modifier = modifier.semantics { liveRegion = LiveRegionMode.Polite },
    shape = RoundedCornerShape(18.dp),
    containerColor = immersiveFrostContainer(isDarkChrome, lightAlpha = 0.98f, darkAlpha = 0.76f),
    borderColor = immersivePanelOutline(isDarkChrome),
    containerAlpha = if (isDarkChrome) 0.98f else 1f,
    elevation = if (isDarkChrome) 10.dp else 3.dp,
  ) {
    // The end padding is smaller (6dp against 14dp at the start) because the cancel pill at the
    // row's end brings its own padding and minimum touch size.
    Row(
      modifier = Modifier.padding(start = 14.dp, top = 4.dp, end = 6.dp, bottom = 4.dp),
      horizontalArrangement = Arrangement.spacedBy(10.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      CircularProgressIndicator(
        modifier = Modifier.size(15.dp),
        strokeWidth = 2.dp,
        color = colors.primary,
      )
      Text(
        text = if (isDocking) {
          "正在执行自动回充，摇杆与动作已锁定"
        } else {
          "正在退出充电状态..."
        },
        style = typography.labelMedium,
        color = colors.onSurface,
        fontWeight = FontWeight.SemiBold,
      )
      // minimumInteractiveComponentSize grows the small pill to Material's minimum touch target. A
      // tap calls onCancel directly, with no confirmation step.
      Surface(
        onClick = onCancel,
        modifier = Modifier.minimumInteractiveComponentSize(),
        shape = CircleShape,
        color = colors.surfaceContainerHighest,
      ) {
        Text(
          text = "取消",
          modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
          style = typography.labelMedium,
          color = colors.onSurface,
          fontWeight = FontWeight.Bold,
        )
      }
    }
  }
}

// A rounded panel: the container colour at containerAlpha, a 1 dp border and a shadow of
// elevation.
@Composable
private fun ModernMaterialPanel(
  modifier: Modifier = Modifier,
  shape: Shape,
  containerColor: Color,
  borderColor: Color,
  containerAlpha: Float,
  elevation: Dp,
  content: @Composable () -> Unit,
) {
  Surface(
    modifier = modifier,
    shape = shape,
    color = containerColor.copy(alpha = containerColor.alpha * containerAlpha),
    border = BorderStroke(1.dp, borderColor),
    shadowElevation = elevation,
    content = content,
  )
}

// Panel fill over the live video or the light page, at the alpha given for each.
@Composable
private fun immersiveFrostContainer(isDarkChrome: Boolean, lightAlpha: Float, darkAlpha: Float): Color =
  MaterialTheme.colorScheme.surfaceContainerHigh.copy(alpha = if (isDarkChrome) darkAlpha else lightAlpha)

// Panel border, with the same alphas as the HUD pills.
@Composable
private fun immersivePanelOutline(isDarkChrome: Boolean): Color =
  MaterialTheme.colorScheme.outlineVariant.copy(alpha = if (isDarkChrome) 0.72f else 0.85f)

@Composable
internal fun TransientStatusBanner(
  text: String,
  isDarkChrome: Boolean,
  showProgress: Boolean,
) {
  val colors = MaterialTheme.colorScheme
  // Because mergeDescendants is set, the spinner and the text are read as one accessibility node.
  Surface(
    // Announce text changes politely to accessibility services.
    modifier = Modifier.semantics(mergeDescendants = true) {
      liveRegion = LiveRegionMode.Polite
    },
    shape = CircleShape,
    color = colors.surfaceContainerHigh.copy(alpha = if (isDarkChrome) 0.86f else 0.94f),
    border = BorderStroke(1.dp, colors.outlineVariant),
  ) {
    Row(
      modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
      horizontalArrangement = Arrangement.spacedBy(8.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // Without progress the row holds only the text, so the 8dp spacing goes unused.
      if (showProgress) {
        val progressModifier = Modifier.size(14.dp)
        CircularProgressIndicator(
          modifier = progressModifier,
          strokeWidth = 2.dp,
          color = colors.primary,
        )
      }
      Text(
        text = text,
        style = MaterialTheme.typography.bodySmall,
        color = colors.onSurface,
        fontWeight = FontWeight.Medium,
      )
    }
  }
}

/*
 * Draws a pill-shaped bottom dock for the robot with two posture chips and three popover chips.
 * Posture state and the open popover come in as parameters, and taps go back out through
 * callbacks, so the dock keeps no state of its own. Two gates decide which chips are disabled.
 * isMotionInputBlocked disables the stand, lie-down and action chips, while the gait and more
 * chips are disabled whenever motion is locked or the robot is not connected.
 */
/**
 * The stand and lie-down taps are passed straight to onStand and onLieDown. Each popover chip
 * instead passes its own RobotControlPopover value to onTogglePopover, and the caller decides what
 * opening or closing it means.
 */
@Composable
internal fun BottomControlDock(
    isDarkChrome: Boolean,
    isConnected: Boolean,
    isMotionLocked: Boolean,
    isMotionInputBlocked: Boolean,
    postureState: RobotPostureState?,
    activePopover: RobotControlPopover?,
    onStand: () -> Unit,
    onLieDown: () -> Unit,
    onTogglePopover: (RobotControlPopover) -> Unit,
    modifier: Modifier = Modifier
) {
    val colors = MaterialTheme.colorScheme
    // When postureState is null, both isStanding and isGrounded are false, so neither posture chip
    // is highlighted.
    val isStanding = postureState == RobotPostureState.Standing
    // Sitting counts as grounded, so the lie-down chip is highlighted when the robot sits as well
    // as when it lies.
    val isGrounded = postureState == RobotPostureState.Lying || postureState == RobotPostureState.Sitting

    // A locked dock is drawn at half opacity, chips included. The surface alpha is 0.82 for dark
    // chrome and 0.92 otherwise.
    Surface(
        modifier = modifier
            .height(56.dp)
            .alpha(if (isMotionLocked) 0.5f else 1f),
        shape = CircleShape,
        color = colors.surfaceContainerHigh.copy(alpha = if (isDarkChrome) 0.82f else 0.92f),
        tonalElevation = 0.dp,
        shadowElevation = 8.dp,
        border = BorderStroke(1.dp, colors.outlineVariant)
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Posture highlighting is turned off while motion is locked, even if the posture
            // matches.
            DockActionChip(
                title = "站立",
                icon = Icons.Outlined.ArrowUpward,
                isActive = isStanding && !isMotionLocked,
                showArrow = false,
                disabled = isMotionInputBlocked,
                onClick = onStand
            )

            DockActionChip(
                title = "趴下",
                icon = Icons.Outlined.ArrowDownward,
                isActive = isGrounded && !isMotionLocked,
                showArrow = false,
                disabled = isMotionInputBlocked,
                onClick = onLieDown
            )

            // This thin vertical rule separates the posture commands from the popover toggles.
            Box(
                modifier = Modifier
                    .padding(horizontal = 2.dp)
                    .width(1.dp)
                    .height(20.dp)
                    .background(colors.outlineVariant)
            )

            // This chip is highlighted only by the open popover, so it stays highlighted even
            // while disabled.
            DockActionChip(
                title = "步态",
                icon = Icons.AutoMirrored.Filled.DirectionsWalk,
                isActive = activePopover == RobotControlPopover.Gait,
                showArrow = true,
                disabled = isMotionLocked || !isConnected,
                onClick = { onTogglePopover(RobotControlPopover.Gait) }
            )

            // Unlike its neighbours, this chip shares the posture chips' isMotionInputBlocked
            // gate.
            DockActionChip(
                title = "动作",
                icon = Icons.Outlined.AutoAwesome,
                isActive = activePopover == RobotControlPopover.Actions,
                showArrow = true,
                disabled = isMotionInputBlocked,
                onClick = { onTogglePopover(RobotControlPopover.Actions) }
            )

            DockActionChip(
                title = "更多",
                icon = Icons.Filled.MoreHoriz,
                isActive = activePopover == RobotControlPopover.More,
                showArrow = true,
                disabled = isMotionLocked || !isConnected,
                onClick = { onTogglePopover(RobotControlPopover.More) }
            )
        }
    }
}

// One chip of the bottom dock: an icon and a title, with a chevron on the popover chips.
@Composable
private fun DockActionChip(
    title: String,
    icon: ImageVector,
    isActive: Boolean,
    showArrow: Boolean,
    disabled: Boolean,
    onClick: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    Surface(
        onClick = onClick,
        modifier = Modifier
            .height(44.dp)
            .alpha(if (disabled) 0.48f else 1f),
        enabled = !disabled,
        shape = CircleShape,
        color = if (isActive) colors.primaryContainer else Color.Transparent,
        contentColor = if (isActive) colors.onPrimaryContainer else colors.onSurface,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(18.dp))
            Text(text = title, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold, maxLines = 1, softWrap = false)
            if (showArrow) {
                Icon(
                    imageVector = if (isActive) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp)
                )
            }
        }
    }
}

/*
 * Draws a round touch joystick with a draggable knob, crosshair guides and a label, and reports
 * the normalised vector through a callback. MultiTouchJoystickPointerHandler follows one finger and
 * clamps its offset from the centre to a travel radius. It passes the vector through
 * RobotJoystickMath.normalize and writes the clamped offset into the knob offset state, which the
 * knob's offset modifier reads. Tuning values and the callback reach the long-lived gesture coroutine
 * through rememberUpdatedState, while disabling restarts that coroutine and recentres the knob.
 * Lifting the finger always recentres the knob and reports (0, 0, false).
 */
// Labelled circular joystick that tracks a touch, moves its knob and reports changes.
@Composable
internal fun MultiTouchJoystick(
    label: String,
    diameter: Dp,
    isDarkChrome: Boolean,
    isLocked: Boolean,
    isDisabled: Boolean,
    deadZone: Float,
    smoothCurve: Boolean,
    sensitivity: Float,
    fullOutputRange: Boolean,
    onChange: (Float, Float, Boolean) -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val density = LocalDensity.current
    val diameterPx = with(density) { diameter.toPx() }
    // The knob is 39% of the joystick's diameter.
    val knobSize = diameter * 0.39f
    val knobSizePx = with(density) { knobSize.toPx() }
    val safetyMarginPx = with(density) { 4.dp.toPx() }
    // Travel radius is half the free space around the knob minus a 4 dp margin, so the knob stays
    // inside the ring. For a 160 dp joystick at density 1 the knob is 62.4 px, giving (160 - 62.4)
    // * 0.5 - 4 = 44.8 px. The floor of 1 keeps the divisions in normalize off zero and negative
    // values.
    val maxVisualRadius = ((diameterPx - knobSizePx) * 0.5f - safetyMarginPx).coerceAtLeast(1f)
    // Knob offsets are in pixels from the centre. The gesture code writes them and the knob's
    // offset lambda reads them.
    val knobOffsetX = remember { mutableFloatStateOf(0f) }
    val knobOffsetY = remember { mutableFloatStateOf(0f) }
    // This holds whether a finger is being tracked, and it drives the ring and knob colours.
    val touching = remember { mutableStateOf(false) }
    // The pointerInput block below is keyed only on isDisabled, so its coroutine outlives changes
    // to these values. Reading them through these holders keeps the gesture loop from using values
    // captured when it started.
    val latestTravelRadius = rememberUpdatedState(maxVisualRadius)
    val latestDeadZone = rememberUpdatedState(deadZone)
    val latestSmoothCurve = rememberUpdatedState(smoothCurve)
    val latestSensitivity = rememberUpdatedState(sensitivity)
    val latestFullRange = rememberUpdatedState(fullOutputRange)
    val latestOnChange = rememberUpdatedState(onChange)
    val pointerHandler = remember(isDisabled) {
        MultiTouchJoystickPointerHandler(
            isDisabled, latestOnChange, latestTravelRadius, latestDeadZone, latestSmoothCurve,
            latestSensitivity, latestFullRange, knobOffsetX, knobOffsetY, touching,
        )
    }

    // Disabling recentres the knob and clears the touching look. Because pointerInput is keyed on
    // the same flag, any running gesture is also cancelled.
    LaunchedEffect(isDisabled) {
        if (isDisabled) {
            knobOffsetX.floatValue = 0f
            knobOffsetY.floatValue = 0f
            touching.value = false
        }
    }

    val ringColor = if (touching.value) colors.primary else colors.outlineVariant
    val guideColor = colors.onSurface.copy(alpha = 0.14f)
    val markerColor = colors.onSurface.copy(alpha = 0.34f)

    Column(
        modifier = Modifier.semantics(mergeDescendants = true) {
            contentDescription = label
            // The disabled state takes precedence over the locked state.
            stateDescription = when {
                isDisabled -> "复位中"
                isLocked -> "已锁定"
                else -> "正常拖动"
            }
        },
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(diameter)
                .systemGestureExclusion()
                .alpha(if (isDisabled) 0.42f else 1f)
                .clip(CircleShape)
                .background(
                    color = colors.surfaceContainerHigh.copy(alpha = if (isDarkChrome) 0.72f else 0.80f),
                )
                .border(
                    width = if (touching.value) 2.dp else 1.25.dp,
                    color = ringColor,
                    shape = CircleShape,
                )
                // While disabled, the restarted handler returns at once, so touches are ignored
                // until the flag clears.
                .pointerInput(isDisabled, pointerHandler),
            contentAlignment = Alignment.Center,
        ) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                val c = Offset(size.width * 0.5f, size.height * 0.5f)
                // The guide ring is inset by 1 dp so it is not cut off by the circular clip.
                drawCircle(color = guideColor, radius = size.minDimension * 0.5f - 1.dp.toPx())
                // The vertical and horizontal crosshair lines stop 6 dp short of the edges.
                drawLine(
                    color = guideColor.copy(alpha = 0.22f),
                    start = Offset(c.x, 6.dp.toPx()),
                    end = Offset(c.x, size.height - 6.dp.toPx()),
                    strokeWidth = 1.dp.toPx(),
                )
                drawLine(
                    color = guideColor.copy(alpha = 0.22f),
                    start = Offset(6.dp.toPx(), c.y),
                    end = Offset(size.width - 6.dp.toPx(), c.y),
                    strokeWidth = 1.dp.toPx(),
                )
                // The small dot marks the centre, where the knob rests.
                drawCircle(color = markerColor, radius = 1.8.dp.toPx(), center = c)
            }

            Surface(
                modifier = Modifier
                    .offset {
                        // The lambda form of offset reads the knob state during placement, so
                        // moving the knob repositions it without recomposing. Pixels are rounded
                        // to whole numbers.
                        IntOffset(knobOffsetX.floatValue.roundToInt(), knobOffsetY.floatValue.roundToInt())
                    }
                    .size(knobSize),
                shape = CircleShape,
                color = if (isLocked) {
                    colors.onSurface.copy(alpha = 0.14f)
                } else if (touching.value) {
                    colors.primary
                } else {
                    Color.White
                },
                shadowElevation = 6.dp,
                border = BorderStroke(
                    width = 1.dp,
                    color = if (touching.value) colors.onPrimary.copy(alpha = 0.50f) else colors.outlineVariant,
                ),
            ) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    // The inner ring fills 30% of the knob. It gets a fill only when locked.
                    Box(
                        modifier = Modifier
                            .fillMaxSize(0.30f)
                            .background(
                                color = if (isLocked) colors.onSurface.copy(alpha = 0.18f) else Color.Transparent,
                                shape = CircleShape,
                            )
                            .border(
                                width = 1.dp,
                                color = if (isLocked) colors.onSurface.copy(alpha = 0.34f) else colors.outline.copy(alpha = 0.34f),
                                shape = CircleShape,
                            ),
                    )
                }
            }
        }

        // The label stays on one line without wrapping under the joystick.
        Text(
            text = label,
            color = colors.onSurfaceVariant,
            fontWeight = FontWeight.Medium,
            softWrap = false,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
