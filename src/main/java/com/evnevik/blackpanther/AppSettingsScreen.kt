/*
 * The Settings tab: joystick sensitivity (presets, one value for both axes or move and turn apart),
 * dead zone, smooth curve, video auto-start, haptics and the appearance mode, all read from and
 * written to the library's AppSettingsStore. The control screen and HomeTabs read the same store.
 */
package com.evnevik.blackpanther

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/**
 * Draws every control from one collected snapshot of the settings store and sends each change
 * straight back through a store setter. No local copy is kept, so the screen always shows what the
 * store currently holds.
 */
@Composable
fun AppSettingsScreen(
    modifier: Modifier,
    innerPadding: PaddingValues,
    devices: DeviceLibrary,
) {
    val store = devices.settings
    // collectAsState recomposes the screen each time the store emits a new state. Every widget
    // below reads from this value rather than remembering its own, so a slider or switch moves
    // only after the store has taken the change.
    val state by store.state.collectAsState()
    Column(
        modifier = modifier
            .padding(innerPadding)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("设置", style = MaterialTheme.typography.headlineMedium)

        Text("摇杆灵敏度", style = MaterialTheme.typography.titleMedium)
        Text(state.sensitivitySummaryText, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A chip is selected only when state.matchedPreset equals it. Because the entries are
            // distinct, at most one chip is highlighted, and none is when the current values match
            // no preset.
            JoystickSensitivityPreset.entries.forEach { preset ->
                FilterChip(
                    selected = state.matchedPreset == preset,
                    onClick = { store.applyPreset(preset) },
                    label = { Text(preset.label) },
                )
            }
        }
        // All three sensitivity sliders share sensitivityRange. The unified slider and the
        // separate move and turn sliders are all shown at the same time, each bound to its own
        // store setter.
        SettingsSlider("整体灵敏度", state.unifiedSensitivityPercent, sensitivityRange, store::setUnifiedSensitivity)
        SettingsSlider("平移灵敏度", state.moveSensitivityPercent, sensitivityRange, store::setMoveSensitivity)
        SettingsSlider("转向灵敏度", state.turnSensitivityPercent, sensitivityRange, store::setTurnSensitivity)
        SettingsSlider("摇杆死区", state.deadZonePercent, deadZoneRange, store::setDeadZone)

        SettingsSwitch("平滑曲线", state.smoothCurveEnabled, store::setSmoothCurveEnabled)
        SettingsSwitch("进入控制页自动开启视频", state.autoStartVideo, store::setAutoStartVideo)
        SettingsSwitch("触感反馈", state.hapticsEnabled, store::setHapticsEnabled)

        Text("外观", style = MaterialTheme.typography.titleMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            AppAppearanceMode.entries.forEach { mode ->
                FilterChip(
                    selected = state.appearanceMode == mode,
                    onClick = { store.setAppearanceMode(mode) },
                    label = { Text(mode.label) },
                )
            }
        }

        // The reset button is enabled only while state.isDefaultControlConfig is false, so it
        // greys out as soon as the control settings are back at their defaults.
        TextButton(
            onClick = store::resetControlDefaults,
            enabled = !state.isDefaultControlConfig,
        ) {
            Text("恢复默认控制设置")
        }
    }
}

/**
 * The slider bounds come from the state's constants. These are inclusive IntRanges, so both the
 * minimum and the maximum can be chosen.
 */
private val sensitivityRange =
    AppSettingsState.MIN_SENSITIVITY_PERCENT..AppSettingsState.MAX_SENSITIVITY_PERCENT
private val deadZoneRange =
    AppSettingsState.MIN_DEAD_ZONE_PERCENT..AppSettingsState.MAX_DEAD_ZONE_PERCENT

/**
 * The slider is continuous, with no steps, and reports floats. Each drag rounds the value to a
 * whole percent and passes it to onChange. The thumb and the label both show the percent that
 * comes back from the store, not the raw float, so the thumb settles on whole-number positions.
 */
@Composable
private fun SettingsSlider(label: String, percent: Int, range: IntRange, onChange: (Int) -> Unit) {
    Column {
        Text("$label ${percent}%")
        Slider(
            value = percent.toFloat(),
            onValueChange = { onChange(it.roundToInt()) },
            valueRange = range.first.toFloat()..range.last.toFloat(),
        )
    }
}

/**
 * The label takes all the width left over through weight(1f), which pushes the switch to the row's
 * end.
 */
@Composable
private fun SettingsSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f))
        // Switch passes the new checked value to onChange, while checked itself comes from the
        // store's state.
        Switch(checked = checked, onCheckedChange = onChange)
    }
}
