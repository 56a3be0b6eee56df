/*
 * Renders one timezone row of a lazy list. It looks up the option by index, works out square
 * corners at the list's ends, marks the current and in-flight rows, and attaches a cached
 * SelectTimezoneAction as the click handler. applyingTimezoneId is both read here and handed to
 * the action, so a pending apply disables every row but shows busy only on its own.
 */
package com.evnevik.blackpanther

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope

class TimezoneItemContent(
    private val items: List<RobotTimezoneOption>,
    private val searchResults: List<RobotTimezoneOption>,
    private val robotTimezoneId: String?,
    private val isOnline: Boolean,
    private val keyboard: SoftwareKeyboardController?,
    private val scope: CoroutineScope,
    private val devices: DeviceLibrary,
    private val onBack: () -> Unit,
    private val applyingTimezoneId: MutableState<String?>,
    private val snackbarHostState: SnackbarHostState,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val item = items[index]
        val forceSquareTop = index == 0
        // With 5 items, index 4 is the last card and gets the square bottom.
        val forceSquareBottom = index == items.lastIndex
        TimezonePickerRowCard(
            row = item,
            firstInGroup = forceSquareTop,
            lastInGroup = forceSquareBottom,
            isSelected = robotTimezoneId == item.id,
            isApplying = applyingTimezoneId.value == item.id,
            onRowClick = remember(
                isOnline,
                keyboard,
                scope,
                devices,
                item,
                onBack,
            ) {
                // The action is remembered per row and rebuilt only when one of the listed keys
                // changes. snackbarHostState and applyingTimezoneId are not keys, so they stay as
                // captured when it was built.
                SelectTimezoneAction(
                    option = item,
                    isOnline = isOnline,
                    keyboard = keyboard,
                    scope = scope,
                    snackbarHostState = snackbarHostState,
                    applyingTimezoneId = applyingTimezoneId,
                    devices = devices,
                    onBack = onBack,
                )
            },
            rowEnabled = isOnline && applyingTimezoneId.value == null,
        )
    }
}
