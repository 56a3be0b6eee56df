/*
 * Holds joystick and appearance settings as whole percentages, derives scales, a matching preset
 * and a summary string from them, and provides clamping helpers that keep raw input in range.
 */
package com.evnevik.blackpanther

import kotlin.math.roundToInt

data class AppSettingsState(
    val moveSensitivityPercent: Int = DEFAULT_SENSITIVITY_PERCENT,
    val turnSensitivityPercent: Int = DEFAULT_SENSITIVITY_PERCENT,
    val deadZonePercent: Int = DEFAULT_DEAD_ZONE_PERCENT,
    val smoothCurveEnabled: Boolean = true,
    val autoStartVideo: Boolean = true,
    val hapticsEnabled: Boolean = true,
    val appearanceMode: AppAppearanceMode = AppAppearanceMode.System,
) {
    val moveSensitivityScale: Float
        get() = moveSensitivityPercent / 100f

    val turnSensitivityScale: Float
        get() = turnSensitivityPercent / 100f

    val deadZoneFraction: Float
        get() = deadZonePercent / 100f

    val unifiedSensitivityPercent: Int
        get() = ((moveSensitivityPercent + turnSensitivityPercent) / 2f).roundToInt()

    val matchedPreset: JoystickSensitivityPreset?
        get() = if (moveSensitivityPercent == turnSensitivityPercent) {
            // A preset can match only when move and turn are equal; otherwise the result is null.
            JoystickSensitivityPreset.entries.firstOrNull { it.percent == moveSensitivityPercent }
        } else {
            null
        }

    /**
     * Unequal values, e.g. 40 and 60, are shown as separate move and turn percentages.
     */
    val sensitivitySummaryText: String
        get() = matchedPreset?.let { "${it.label} · ${it.percent}%" }
            ?: if (moveSensitivityPercent == turnSensitivityPercent) {
                "$moveSensitivityPercent%"
            } else {
                "平移 ${moveSensitivityPercent}% / 转向 ${turnSensitivityPercent}%"
            }

    /**
     * appearanceMode is not checked, so any mode still counts as default.
     */
    val isDefaultControlConfig: Boolean
        get() = moveSensitivityPercent == DEFAULT_SENSITIVITY_PERCENT &&
            turnSensitivityPercent == DEFAULT_SENSITIVITY_PERCENT &&
            deadZonePercent == DEFAULT_DEAD_ZONE_PERCENT &&
            smoothCurveEnabled &&
            autoStartVideo &&
            hapticsEnabled

    companion object {
        const val MIN_SENSITIVITY_PERCENT = 15
        const val MAX_SENSITIVITY_PERCENT = 100
        const val DEFAULT_SENSITIVITY_PERCENT = 15
        const val MIN_DEAD_ZONE_PERCENT = 0
        const val MAX_DEAD_ZONE_PERCENT = 20
        const val DEFAULT_DEAD_ZONE_PERCENT = 8

        fun clampSensitivity(raw: Int): Int {
            val ranged = raw.coerceIn(MIN_SENSITIVITY_PERCENT, MAX_SENSITIVITY_PERCENT)
            val step = 5
            // Snaps to the nearest multiple of 5, e.g. 37 gives 7.4 steps, which rounds to 7, so
            // the result is 35.
            return ((ranged / step.toDouble()).roundToInt() * step)
                .coerceIn(MIN_SENSITIVITY_PERCENT, MAX_SENSITIVITY_PERCENT)
        }

        /**
         * The dead zone is only bounded, not stepped.
         */
        fun clampDeadZone(raw: Int): Int = raw.coerceIn(MIN_DEAD_ZONE_PERCENT, MAX_DEAD_ZONE_PERCENT)
    }
}
