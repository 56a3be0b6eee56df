/*
 * Lists the selectable gaits, each with a composite gait code and a control bit, and maps a
 * reported code back to its entry.
 */
package com.evnevik.blackpanther

internal enum class RobotGaitOption(
    val title: String,
    val compositeGaitCode: Int?,
    val controlBit: RobotControlBit?,
) {
    Walk("", 1, RobotControlBit.GaitWalk),
    Jump("", 3, RobotControlBit.GaitJump),
    Stroll("", 2, RobotControlBit.GaitStroll),
    StraightLegJump("", 4, RobotControlBit.GaitStraightLegJump),
    PoseTracking("", 14, RobotControlBit.GaitPoseTracking),
    Charging("", null, null);

    companion object {
        fun fromCompositeGait(code: Int?): RobotGaitOption? {
            // Null or unmatched codes give null, and Charging has no code, so it is never returned
            // here.
            return code?.let { raw -> entries.firstOrNull { it.compositeGaitCode == raw } }
        }
    }
}
