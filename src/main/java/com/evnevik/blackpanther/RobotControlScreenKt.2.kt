/*
 * Builds the robot control screen inside a BoxWithConstraints, stacking layers in drawing order:
 * the video background stage, a lock border, a column with the HUD row, banners and the joystick
 * and dock row, then the open popover on top. Joystick size comes from the box constraints.
 * `activePopover` drives the HUD camera highlight, the dock, the outside-tap layer and which
 * popover is shown. The camera anchor floats go to the HUD drag callback and set where the camera
 * popover is placed. Every user action is forwarded, with the shared state it needs, to the
 * top-level functions named in each callback.
 */
package com.evnevik.blackpanther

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
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

import org.webrtc.VideoTrack

// Content of the control screen's BoxWithConstraints: video stage, HUD row, banners,
// joysticks, bottom dock and the open popover.
@Composable
private fun BoxWithConstraintsScope.RobotControlBoxContent(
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
    appSettings: State<AppSettings>,
    haptic: HapticFeedback,
    pendingConfirm: MutableState<Boolean>,
    didCleanupSession: MutableState<Boolean>,
    leftStick: MutableState<StickState>,
    rightStick: MutableState<StickState>,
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
        { `RobotControlScreen$lambda$142$lambda$128$lambda$71$lambda$70`(devices) },
        { first: Int, second: Int ->
            `RobotControlScreen$lambda$142$lambda$128$lambda$73$lambda$72`(devices, first, second)
        },
        { enabled: Boolean ->
            `RobotControlScreen$lambda$142$lambda$128$lambda$75$lambda$74`(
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
            `RobotControlScreenKt$RobotControlScreen$11$1$4$1$1`(
                onBack, activePopover, pendingConfirm, devices, didCleanupSession,
                wantsVideoEnabled, resumeVideoOnForeground, leftStick, rightStick
            ) as () -> Unit,
            { `RobotControlScreen$lambda$142$lambda$128$lambda$99$lambda$78$lambda$77`(activePopover) },
            { dx: Float, dy: Float ->
                `RobotControlScreen$lambda$142$lambda$128$lambda$99$lambda$80$lambda$79`(
                    cameraAnchorRightPx, cameraAnchorBottomPx, dx, dy
                )
            },
            `RobotControlScreenKt$RobotControlScreen$11$1$4$4$1`(
                devices, haptic, appSettings, activePopover, leftStick, rightStick,
                statusBannerText, statusBannerShowsProgress, bannerDurationMs, bannerNonce
            ) as () -> Unit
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
                    { `RobotControlScreen$lambda$142$lambda$128$lambda$99$lambda$84$lambda$83$lambda$82`(pendingConfirm) }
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
                        `RobotControlScreen$lambda$142$lambda$128$lambda$99$lambda$98$lambda$87$lambda$86$lambda$85`(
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
                        `RobotControlScreen$lambda$142$lambda$128$lambda$99$lambda$98$lambda$94$lambda$89$lambda$88`(
                            devices, haptic, appSettings, activePopover, leftStick, rightStick,
                            statusBannerText, statusBannerShowsProgress, bannerDurationMs, bannerNonce
                        )
                    },
                    {
                        `RobotControlScreen$lambda$142$lambda$128$lambda$99$lambda$98$lambda$94$lambda$91$lambda$90`(
                            devices, haptic, appSettings, activePopover, leftStick, rightStick,
                            statusBannerText, statusBannerShowsProgress, bannerDurationMs, bannerNonce
                        )
                    },
                    { popover: RobotControlPopover ->
                        `RobotControlScreen$lambda$142$lambda$128$lambda$99$lambda$98$lambda$94$lambda$93$lambda$92`(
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
                        `RobotControlScreen$lambda$142$lambda$128$lambda$99$lambda$98$lambda$97$lambda$96$lambda$95`(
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
                onClick = { `RobotControlScreen$lambda$142$lambda$128$lambda$127$lambda$102$lambda$101`(activePopover) }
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
                                    `RobotControlScreen$lambda$142$lambda$128$lambda$127$lambda$126$lambda$113$lambda$112`(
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
                                    `RobotControlScreen$lambda$142$lambda$128$lambda$127$lambda$126$lambda$115$lambda$114`(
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
                                    `RobotControlScreen$lambda$142$lambda$128$lambda$127$lambda$126$lambda$117$lambda$116`(
                                        devices, haptic, appSettings, preset
                                    )
                                },
                                { percent ->
                                    `RobotControlScreen$lambda$142$lambda$128$lambda$127$lambda$126$lambda$119$lambda$118`(
                                        devices, percent
                                    )
                                },
                                {
                                    `RobotControlScreen$lambda$142$lambda$128$lambda$127$lambda$126$lambda$121$lambda$120`(
                                        activePopover, pendingConfirm
                                    )
                                },
                                {
                                    `RobotControlScreen$lambda$142$lambda$128$lambda$127$lambda$126$lambda$123$lambda$122`(
                                        activePopover, chargingPhase, pendingConfirm, statusBannerText,
                                        statusBannerShowsProgress, bannerDurationMs, bannerNonce
                                    )
                                },
                                {
                                    `RobotControlScreen$lambda$142$lambda$128$lambda$127$lambda$126$lambda$125$lambda$124`(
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
                        `RobotControlScreen$lambda$142$lambda$128$lambda$127$lambda$108$lambda$107`(
                            cameraLeftPx, cameraTopPx, this
                        )
                    }
                ) {
                    // Its toggle callback gets the same video-preference states as the background
                    // stage's toggle, plus activePopover.
                    ControlCameraPopover(
                        isVideoActive.value,
                        videoMetrics.value,
                        isConnected,
                        { enabled ->
                            `RobotControlScreen$lambda$142$lambda$128$lambda$127$lambda$111$lambda$110$lambda$109`(
                                activePopover, devices, wantsVideoEnabled, resumeVideoOnForeground, enabled
                            )
                        }
                    )
                }
            }
        }
    }
}
