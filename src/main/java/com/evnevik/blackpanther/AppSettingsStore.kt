/*
 * Keeps the app's joystick, control and appearance settings in a private SharedPreferences file
 * and mirrors them in a StateFlow for observers. The flow is seeded once from storage when the
 * store is built. Each setter clamps numeric input, updates the in-memory state first and then
 * writes the same value to storage, so readers see the change at once. The defaults in readState
 * and resetControlDefaults must stay identical.
 */
package com.evnevik.blackpanther

import android.content.Context
import androidx.core.content.edit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class AppSettingsStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(
        "app_settings",
        Context.MODE_PRIVATE
    )

    /**
     * This must come after prefs because readState reads from it, and property initialisers run in
     * declaration order.
     */
    private val mutableState = MutableStateFlow(readState())
    val state: StateFlow<AppSettingsState> = mutableState.asStateFlow()

    /**
     * Clamping before both writes keeps the flow and the stored value in agreement.
     */
    fun setMoveSensitivity(percent: Int) {
        val clamped = AppSettingsState.clampSensitivity(percent)
        mutableState.update { it.copy(moveSensitivityPercent = clamped) }
        prefs.edit { putInt(KEY_MOVE_SENSITIVITY, clamped) }
    }

    fun setTurnSensitivity(percent: Int) {
        val clamped = AppSettingsState.clampSensitivity(percent)
        mutableState.update { it.copy(turnSensitivityPercent = clamped) }
        prefs.edit { putInt(KEY_TURN_SENSITIVITY, clamped) }
    }

    /**
     * Move and turn change in one state update and one edit, so observers never see only one of
     * them changed.
     */
    fun setUnifiedSensitivity(percent: Int) {
        val clamped = AppSettingsState.clampSensitivity(percent)
        mutableState.update {
            it.copy(moveSensitivityPercent = clamped, turnSensitivityPercent = clamped)
        }
        prefs.edit {
            putInt(KEY_MOVE_SENSITIVITY, clamped)
            putInt(KEY_TURN_SENSITIVITY, clamped)
        }
    }

    /**
     * A preset carries a single percent, which goes to both axes and is clamped like any manual
     * value.
     */
    fun applyPreset(preset: JoystickSensitivityPreset) {
        setUnifiedSensitivity(preset.percent)
    }

    fun setDeadZone(percent: Int) {
        val clamped = AppSettingsState.clampDeadZone(percent)
        mutableState.update { it.copy(deadZonePercent = clamped) }
        prefs.edit { putInt(KEY_DEAD_ZONE, clamped) }
    }

    fun setSmoothCurveEnabled(enabled: Boolean) {
        mutableState.update { it.copy(smoothCurveEnabled = enabled) }
        prefs.edit { putBoolean(KEY_SMOOTH_CURVE, enabled) }
    }

    fun setAutoStartVideo(enabled: Boolean) {
        mutableState.update { it.copy(autoStartVideo = enabled) }
        prefs.edit { putBoolean(KEY_AUTO_START_VIDEO, enabled) }
    }

    fun setHapticsEnabled(enabled: Boolean) {
        mutableState.update { it.copy(hapticsEnabled = enabled) }
        prefs.edit { putBoolean(KEY_HAPTICS, enabled) }
    }

    fun setAppearanceMode(mode: AppAppearanceMode) {
        mutableState.update { it.copy(appearanceMode = mode) }
        // This stores the wire value, not the enum name, and readState maps it back through
        // fromWire.
        prefs.edit { putString(KEY_APPEARANCE, mode.wireValue) }
    }

    // Restores control settings to defaults; the appearance mode is kept.
    fun resetControlDefaults() {
        // The same defaults as the fallbacks in readState, so a reset and a fresh install agree.
        mutableState.update {
            it.copy(
                moveSensitivityPercent = AppSettingsState.DEFAULT_SENSITIVITY_PERCENT,
                turnSensitivityPercent = AppSettingsState.DEFAULT_SENSITIVITY_PERCENT,
                deadZonePercent = AppSettingsState.DEFAULT_DEAD_ZONE_PERCENT,
                smoothCurveEnabled = true,
                autoStartVideo = true,
                hapticsEnabled = true,
            )
        }
        prefs.edit {
            putInt(KEY_MOVE_SENSITIVITY, AppSettingsState.DEFAULT_SENSITIVITY_PERCENT)
            putInt(KEY_TURN_SENSITIVITY, AppSettingsState.DEFAULT_SENSITIVITY_PERCENT)
            putInt(KEY_DEAD_ZONE, AppSettingsState.DEFAULT_DEAD_ZONE_PERCENT)
            putBoolean(KEY_SMOOTH_CURVE, true)
            putBoolean(KEY_AUTO_START_VIDEO, true)
            putBoolean(KEY_HAPTICS, true)
        }
    }

    /**
     * A missing key falls back to its default, and numbers are clamped again so an out-of-range
     * stored value never reaches the state. For example, a missing dead-zone key gives 8, which
     * then passes through clampDeadZone.
     */
    private fun readState(): AppSettingsState = AppSettingsState(
        moveSensitivityPercent = AppSettingsState.clampSensitivity(
            prefs.getInt(KEY_MOVE_SENSITIVITY, AppSettingsState.DEFAULT_SENSITIVITY_PERCENT)
        ),
        turnSensitivityPercent = AppSettingsState.clampSensitivity(
            prefs.getInt(KEY_TURN_SENSITIVITY, AppSettingsState.DEFAULT_SENSITIVITY_PERCENT)
        ),
        deadZonePercent = AppSettingsState.clampDeadZone(
            prefs.getInt(KEY_DEAD_ZONE, AppSettingsState.DEFAULT_DEAD_ZONE_PERCENT)
        ),
        smoothCurveEnabled = prefs.getBoolean(KEY_SMOOTH_CURVE, true),
        autoStartVideo = prefs.getBoolean(KEY_AUTO_START_VIDEO, true),
        hapticsEnabled = prefs.getBoolean(KEY_HAPTICS, true),
        appearanceMode = AppAppearanceMode.fromWire(prefs.getString(KEY_APPEARANCE, null)),
    )

    /**
     * These strings are the names on disk, so renaming one orphans the saved value and that
     * setting reverts to its default.
     */
    private companion object {
        const val KEY_MOVE_SENSITIVITY = "joystick_move_sensitivity_percent"
        const val KEY_TURN_SENSITIVITY = "joystick_turn_sensitivity_percent"
        const val KEY_DEAD_ZONE = "joystick_dead_zone_percent"
        const val KEY_SMOOTH_CURVE = "joystick_smooth_curve_enabled"
        const val KEY_AUTO_START_VIDEO = "control_auto_start_video"
        const val KEY_HAPTICS = "control_haptics_enabled"
        const val KEY_APPEARANCE = "app_appearance_mode"
    }
}
