/*
 * Wraps the hotspot-settings submit handler as a no-argument function object. Its constructor
 * captures the flag, the keyboard controller, the scope and the form and result states. Each
 * invoke forwards them unchanged. Since the states are MutableState references, their current
 * values are used, but canSubmit stays fixed at construction.
 */
package com.evnevik.blackpanther

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope

internal class RobotHotspotSubmitAction(
    private val canSubmit: Boolean,
    private val keyboard: SoftwareKeyboardController?,
    private val scope: CoroutineScope,
    private val isSubmitting: MutableState<Boolean>,
    private val oldPassword: MutableState<String>,
    private val newPassword: MutableState<String>,
    private val devices: DeviceLibrary,
    private val confirmPassword: MutableState<String>,
    private val resultOutcome: MutableState<DeviceCommandOutcome?>
) : () -> Unit {

    override operator fun invoke() {
        submitHotspotPassword(
            canSubmit,
            keyboard,
            scope,
            isSubmitting,
            oldPassword,
            newPassword,
            devices,
            confirmPassword,
            resultOutcome
        )
    }
}
