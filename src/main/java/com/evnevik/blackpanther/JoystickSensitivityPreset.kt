/*
 * Three sensitivity levels, each with a display label and percentage.
 */
package com.evnevik.blackpanther

enum class JoystickSensitivityPreset(val label: String, val percent: Int) {
    Slowest("最慢", 15),
    Standard("标准", 40),
    Agile("敏捷", 70)
}
