/*
 * Maps each robot control action to the bit index it sets, whether that bit belongs to the second
 * button set, and its display title.
 */
package com.evnevik.blackpanther

/**
 * 机器人控制位。
 */
enum class RobotControlBit(
    /** 控制位下标 */
    val bitIndex: Int,
    val isButtons2: Boolean,
    val displayTitle: String
) {
    Stand(0, false, "站立"),
    LieDown(3, false, "趴下"),
    EmergencyStop(4, false, "急停"),
    JointReset(16, false, "关节重置"),
    RecoveryStand(17, false, "倒地爬起"),
    LeftRoll(18, false, "左侧翻"),
    RightRoll(19, false, "右侧翻"),
    GaitWalk(22, false, "行走"),
    GaitJump(23, false, "跳跃"),
    GaitStroll(24, false, "遛步"),
    GaitStraightLegJump(25, false, "直腿跳"),
    /**
     * The only entry in the second set, so its index 2 is counted there, apart from the first
     * set's indices.
     */
    GaitPoseTracking(2, true, "原地扭动");

    fun isSideRoll(): Boolean = this == LeftRoll || this == RightRoll
}
