/*
 * Maps a skill id and pitch to a posture. Listed skill ids decide directly, and otherwise pitch
 * near ±π/2 means Sitting.
 */
package com.evnevik.blackpanther

/** Derived posture label for UI. */
enum class RobotPostureState(val label: String) {
    Standing("站立"),
    Sitting("坐下"),
    Lying("趴下");

    companion object {
        fun derive(skillId: Int?, pitch: Double?): RobotPostureState? {
            when (skillId) {
                6, 1, 4 -> return Standing
                3 -> return Sitting
                2, 7, 13 -> return null
                null -> {}
                else -> {}
            }

            pitch?.let {
                val upright = Math.PI / 2
                // For example, pitch -1.5 gives |π/2 − 1.5| ≈ 0.07, so Sitting, while 0.5 gives
                // about 1.07, so Lying.
                return if (kotlin.math.abs(upright - kotlin.math.abs(it)) < 0.2) Sitting else Lying
            }

            return if (skillId != null) Lying else null
        }
    }
}
