/*
 * Maps appearance modes to stored string values, and fromWire maps a stored value back to a mode,
 * returning System for null or any unrecognised string.
 */
package com.evnevik.blackpanther

enum class AppAppearanceMode(
    val wireValue: String,
    val label: String,
) {
    System(wireValue = "system", label = "跟随系统"),
    Light(wireValue = "light", label = "浅色"),
    Dark(wireValue = "dark", label = "深色"),
    ;

    companion object {
        fun fromWire(raw: String?): AppAppearanceMode {
            return entries.firstOrNull { it.wireValue == raw } ?: System
        }
    }
}
