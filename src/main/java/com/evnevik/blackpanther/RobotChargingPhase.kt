/*
 * Derives a charging phase from state text and the charger flag; the phase's flags then tell
 * whether input is blocked, a task is active, or external power is attached.
 */
package com.evnevik.blackpanther

/**
 * 充电状态，可由 charging_state 文本与充电器接入标志解析得到。
 */
enum class RobotChargingPhase(val statusLabel: String) {
    Idle("未在充电"),
    /** 充电器接入。 */
    WiredCharging("外接充电中"),
    /** 自动回充 */
    Docking("自动回充中"),
    Charging("自主充电中"),
    Stopping("退出充电中");

    val isInputBlocked: Boolean
        get() = this == Docking || this == Stopping

    /** 任务占用态（自动回充/充电/退出） */
    val isActiveTask: Boolean
        get() = this == Docking || this == Charging || this == Stopping

    val isExternalPower: Boolean
        get() = this == WiredCharging

    companion object {
        fun parse(chargingState: String?, chargerConnected: Boolean?): RobotChargingPhase {
            // A null or blank state becomes empty, so only the charger flag decides the phase.
            val s = chargingState?.trim()?.lowercase() ?: ""
            if (s.isNotEmpty()) {
                when {
                    // Exit words are checked first, so "undocking" yields Stopping even though it
                    // also contains "dock".
                    s.contains("stop") || s.contains("undock") || s.contains("exit") ||
                        s.contains("leave") || s.contains("over") -> return Stopping
                    s.contains("search") || s.contains("dock") || s.contains("approach") ||
                        s.contains("nav") || s.contains("task") || s.contains("run") -> return Docking
                    // Negating words exclude Charging: "discharging" contains "dis" and falls
                    // through.
                    s.contains("charg") && !s.contains("not") && !s.contains("un") &&
                        !s.contains("dis") && !s.contains("idle") && !s.contains("none") -> return Charging
                }
            }
            // Unmatched text ends here too; a null flag counts as not connected.
            return if (chargerConnected == true) WiredCharging else Idle
        }
    }
}
