/*
 * Reports whether gait and skill codes are known, returning a label for listed codes and null
 * otherwise.
 */
package com.evnevik.blackpanther

internal object RobotMotionDescriptor {
    /**
     * 先按 compositeGait 匹配标签，未命中时再按 rawGait 匹配。
     */
    fun gaitLabel(compositeGait: Int?, rawGait: Int?): String? = when {
        // Null inputs match neither set.
        compositeGait in setOf(1, 2, 3, 4, 5, 6, 7, 13, 14, 21, 22, 23, 24, 25) ||
            rawGait in setOf(1, 2, 3, 4, 5, 6, 7, 8, 9, 12, 13, 14) -> ""
        else -> null
    }

    fun skillLabel(skillId: Int?): String? = when (skillId) {
        0, 1, 2, 3, 4, 6, 7, 13 -> ""
        else -> null
    }
}
