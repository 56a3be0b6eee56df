/*
 * Renders one entry of a lazy timezone list by looking it up by position in a flattened list of
 * group headers and rows. Headers become styled primary-coloured labels. Rows compare their option
 * id with the robot's current timezone id and with the shared applying-id state, then pass the
 * resulting flags and a click handler to TimezonePickerRowCard. The applying-id state is shared by
 * every row, so while any change is pending, all rows are disabled.
 */
package com.evnevik.blackpanther

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

// Content for one entry of the flattened timezone list: either a group header or a selectable row.
class RobotTimezonePickerItemContent(
    private val items: List<TimezoneFlatItem>,
    private val robotTimezoneId: String?,
    private val isOnline: Boolean,
    private val keyboard: SoftwareKeyboardController?,
    private val scope: CoroutineScope,
    private val devices: DeviceLibrary,
    private val onBack: () -> Unit,
    private val applyingTimezoneIdState: MutableState<String?>,
    private val snackbarHostState: SnackbarHostState,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // The index is used directly, so it must be below items.size or the lookup throws.
        when (val item = items[index]) {
            is TimezoneFlatItem.Header -> {
                Text(
                    item.title,
                    modifier = Modifier.padding(start = 6.dp, top = 14.dp, bottom = 6.dp),
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
            is TimezoneFlatItem.Row -> {
                val option = item.option
                val firstInGroup = item.isFirstInGroup
                val lastInGroup = item.isLastInGroup
                // A row can be both selected and applying, for example when the pending id equals
                // the robot's current id.
                val selected = robotTimezoneId == item.option.id
                val applying = applyingTimezoneIdState.value == item.option.id
                // Rows can only be picked while online and no other change is being applied.
                val rowEnabled = isOnline && applyingTimezoneIdState.value == null
                // The handler is rebuilt only when one of these keys changes; it receives the
                // MutableState itself rather than its value, so it can set or clear the applying
                // id.
                val onRowClick =
                    remember(isOnline, keyboard, scope, devices, onBack, item) {
                        SelectTimezoneFlatAction(
                            item,
                            isOnline,
                            keyboard,
                            scope,
                            applyingTimezoneIdState,
                            devices,
                            onBack,
                            snackbarHostState,
                        )
                    }
                // The card gets the option plus its group-edge flags, presumably for shaping
                // grouped cards.
                TimezonePickerRowCard(
                    row = option,
                    firstInGroup = firstInGroup,
                    lastInGroup = lastInGroup,
                    isSelected = selected,
                    isApplying = applying,
                    rowEnabled = rowEnabled,
                    onRowClick = onRowClick,
                )
            }
        }
    }
}
