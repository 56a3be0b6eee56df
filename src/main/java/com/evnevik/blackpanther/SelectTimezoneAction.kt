/*
 * Packages one timezone option with the screen state it needs into a no-argument click callback
 * that forwards everything to selectTimezone, so a row can hold one object instead of a fresh
 * lambda.
 */
package com.evnevik.blackpanther

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope

/**
 * Every field is fixed at construction; applyingTimezoneId is a shared MutableState reference, so
 * whatever selectTimezone writes to it is seen by the screen that passed it in.
 */
internal class SelectTimezoneAction(
    private val option: RobotTimezoneOption,
    private val isOnline: Boolean,
    private val keyboard: SoftwareKeyboardController?,
    private val scope: CoroutineScope,
    private val applyingTimezoneId: MutableState<String?>,
    private val devices: DeviceLibrary,
    private val onBack: () -> Unit,
    private val snackbarHostState: SnackbarHostState,
) : () -> Unit {
    override fun invoke() {
        selectTimezone(
            isOnline = isOnline,
            keyboard = keyboard,
            scope = scope,
            applyingTimezoneId = applyingTimezoneId,
            devices = devices,
            onBack = onBack,
            snackbarHostState = snackbarHostState,
            option = option,
        )
    }
}
