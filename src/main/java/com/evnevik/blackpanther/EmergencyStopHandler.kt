/*
 * Packages the emergency-stop action as a no-argument function object: it holds the device
 * library, haptics, settings and the Compose state for popovers, sticks and the status banner, and
 * each call hands all of them to handleEmergencyStop.
 */
package com.evnevik.blackpanther

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback

/**
 * Because it implements () -> Unit, an instance can be passed wherever a plain click lambda is
 * expected.
 */
internal class EmergencyStopHandler(
    private val devices: DeviceLibrary,
    private val haptic: HapticFeedback,
    private val appSettings: State<AppSettingsState>,
    private val activePopover: MutableState<RobotControlPopover?>,
    private val leftStick: MutableState<StickOutputState>,
    private val rightStick: MutableState<StickOutputState>,
    private val statusBannerText: MutableState<String?>,
    private val statusBannerShowsProgress: MutableState<Boolean>,
    private val bannerDurationMs: MutableLongState,
    private val bannerNonce: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // The state holders themselves are forwarded rather than their values, so the handler
        // works on whatever they contain at call time.
        handleEmergencyStop(
            devices = devices,
            haptic = haptic,
            appSettings = appSettings,
            activePopover = activePopover,
            leftStick = leftStick,
            rightStick = rightStick,
            statusBannerText = statusBannerText,
            statusBannerShowsProgress = statusBannerShowsProgress,
            bannerDurationMs = bannerDurationMs,
            bannerNonce = bannerNonce,
        )
    }
}
