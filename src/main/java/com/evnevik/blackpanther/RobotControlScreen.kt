/*
 * Composes the live control screen for one saved robot. It derives connection, lock, charging and
 * video state from the DeviceLibrary's flows, and it holds local UI state such as sticks,
 * popovers, banners and pending confirmations. Motion goes from stick state through a 20 ms send
 * loop into sendLinear and sendAngular. Every path that stops control (blocking, pause, disposal)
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
    val isEstop = info?.isEstopActive() == true
    val isControlLocked = info?.isControlLockedActive() == true
    val isMotionLocked = isEstop || isControlLocked
    val chargingPhase = info?.chargingPhase ?: RobotChargingPhase.Idle
    // Locked states force the video (dark) styling even when streaming is off; for example, an
    // e-stop with video disabled still gives isVideoActive true.
    val isVideoActive = isVideoStreamEnabled || isMotionLocked
    val isPoseTracking = info?.activeGaitOption == RobotGaitOption.PoseTracking
    var activePopover by remember { mutableStateOf<RobotControlPopover?>(null) }
    var leftStick by remember { mutableStateOf(StickOutputState()) }
    var rightStick by remember { mutableStateOf(StickOutputState()) }
    var statusBannerText by remember { mutableStateOf<String?>(null) }
    var statusBannerShowsProgress by remember { mutableStateOf(false) }
    var bannerNonce by remember { mutableIntStateOf(0) }
    var bannerDurationMs by remember { mutableLongStateOf(2200L) }
    var isJointResetRunning by remember { mutableStateOf(false) }
    var pendingConfirm by remember { mutableStateOf<ControlConfirmDialog?>(null) }
    // Seeded from autoStartVideo only on first composition; later settings changes do not
    // overwrite it.
    var wantsVideoEnabled by remember { mutableStateOf(appSettings.autoStartVideo) }
    var resumeVideoOnForeground by remember { mutableStateOf(false) }
    // Set by whichever teardown path runs first, so the disconnect and zero commands are issued
    // once.
    var didCleanupSession by remember { mutableStateOf(false) }
    var cameraAnchorRightPx by remember { mutableFloatStateOf(0f) }
    var cameraAnchorBottomPx by remember { mutableFloatStateOf(0f) }

    // 未连接、急停/锁止、充电阶段或关节复位期间禁止所有运动输入
    val isMotionInputBlocked = !isConnected || isMotionLocked || chargingPhase.isInputBlocked() || isJointResetRunning

    // 摇杆归零并向机器人发送零速
    fun resetSticksAndZero() {
        // The fresh states replace the old ones before sending, so the zero commands carry a
        // default silentBlock rather than the last touched stick's.
        leftStick = StickOutputState()
        rightStick = StickOutputState()
        devices.sendLinear(0f, leftStick.silentBlock)
        devices.sendAngular(0f, rightStick.silentBlock)
    }

    fun sendCurrentSticks(left: StickOutputState, right: StickOutputState) {
        // The same guard that the send loop relies on: a blocked screen drops stick values instead
        // of forwarding them. Linear speed comes from the left stick's y, angular speed from the
        // right stick's x.
        if (isMotionInputBlocked) return
        devices.sendLinear(left.y, left.silentBlock)
        devices.sendAngular(right.x, right.silentBlock)
    }

    // These wrappers let the long-lived lifecycle observer and the loops below read current values
    // without restarting their effects.
    val latestIsConnected by rememberUpdatedState(isConnected)
    val latestWantsVideo by rememberUpdatedState(wantsVideoEnabled)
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
                // Video is switched off and zero speeds are sent before disconnectCurrentSession,
                // so the robot is told to stop while the session still exists.
                wantsVideoEnabled = false
                resumeVideoOnForeground = false
                devices.setVideoStreamEnabled(false)
                devices.sendLinear(0f, leftStick.silentBlock)
                devices.sendAngular(0f, rightStick.silentBlock)
                devices.disconnectCurrentSession()
            }
        }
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
                        devices.sendLinear(0f, leftStick.silentBlock)
                        devices.sendAngular(0f, rightStick.silentBlock)
                        devices.setVideoStreamEnabled(false)
                    }
                }

                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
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

    BackHandler(enabled = false) {
        when {
            activePopover != null -> activePopover = null
            pendingConfirm != null -> pendingConfirm = null
            else -> {
                // 返回时中断当前连接。
                didCleanupSession = true
                wantsVideoEnabled = false
                resumeVideoOnForeground = false
                devices.setVideoStreamEnabled(false)
                devices.sendLinear(0f, leftStick.silentBlock)
                devices.sendAngular(0f, rightStick.silentBlock)
                devices.disconnectCurrentSession()
                onBack()
            }
        }
    }

    val latestLeftStick by rememberUpdatedState(leftStick)
    val latestRightStick by rememberUpdatedState(rightStick)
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

    // Rendering is delegated to RobotControlContent under the chosen scheme, with the derived
    // state and the library passed down.
    MaterialTheme(colorScheme = controlColors) {
        RobotControlContent(
            info = info,
            device = device,
            isEstop = isEstop,
            isConnected = isConnected,
            isVideoActive = isVideoActive,
            phase = phase,
            density = density,
            isMotionLocked = isMotionLocked,
            devices = devices,
            isVideoStreamEnabled = isVideoStreamEnabled,
            activePopover = activePopover,
            remoteVideoTrack = remoteVideoTrack,
            videoMetrics = videoMetrics,
            wantsVideoEnabled = wantsVideoEnabled,
            resumeVideoOnForeground = resumeVideoOnForeground,
            onBack = onBack,
            appSettings = appSettings,
            haptic = haptic,
            pendingConfirm = pendingConfirm,
            didCleanupSession = didCleanupSession,
            leftStick = leftStick,
            rightStick = rightStick,
            cameraAnchorRightPx = cameraAnchorRightPx,
            cameraAnchorBottomPx = cameraAnchorBottomPx,
            statusBannerText = statusBannerText,
            statusBannerShowsProgress = statusBannerShowsProgress,
            bannerDurationMs = bannerDurationMs,
            bannerNonce = bannerNonce,
            chargingPhase = chargingPhase,
            isMotionInputBlocked = isMotionInputBlocked,
            isPoseTracking = isPoseTracking,
            isJointResetRunning = isJointResetRunning,
        )
    }
}
