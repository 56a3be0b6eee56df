/*
 * Works like SelectTimezoneAction, but is built from a flattened list item and forwards that
 * item's wrapped option, plus the screen state, to selectTimezone.
 */
package com.evnevik.blackpanther

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope

internal class SelectTimezoneFlatAction(
    private val item: TimezoneFlatItem,
    private val isOnline: Boolean,
    private val keyboard: SoftwareKeyboardController?,
    private val scope: CoroutineScope,
    private val applyingTimezoneId: MutableState<String?>,
    private val devices: DeviceLibrary,
    private val onBack: () -> Unit,
    private val snackbarHostState: SnackbarHostState,
) : () -> Unit {
    override fun invoke() {
        // The item must be a TimezoneFlatItem.Row; any other variant makes this cast throw
        // ClassCastException when the callback runs, so attach this only to row entries.
        selectTimezone(
            isOnline = isOnline,
            keyboard = keyboard,
            scope = scope,
            applyingTimezoneId = applyingTimezoneId,
            devices = devices,
            onBack = onBack,
            snackbarHostState = snackbarHostState,
            option = (item as TimezoneFlatItem.Row).option,
        )
    }
}
