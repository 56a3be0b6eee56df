/*
 * Turns raw joystick drag offsets into stick axes: normalize applies the dead zone, curve and
 * sensitivity, the axis functions remap each stick, and quantize converts the result to integers.
 */
package com.evnevik.blackpanther

import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

internal object RobotJoystickMath {
    /** 摇杆默认调节参数 */
    const val DEFAULT_DEAD_ZONE = 0.08f
    const val DEFAULT_SENSITIVITY = 0.15f
    const val EXPO_POWER = 1.35

    /** 摇杆 dx/dy 偏移按半径归一化到 [-1, 1]，含死区、指数曲线与灵敏度缩放 */
    fun normalize(
        dx: Float,
        dy: Float,
        radius: Float,
        deadZone: Float = DEFAULT_DEAD_ZONE,
        smoothCurve: Boolean = true,
        sensitivity: Float = DEFAULT_SENSITIVITY,
        fullOutputRange: Boolean,
    ): Pair<Float, Float> {
        // A non-positive radius would divide by zero, so it yields a centred stick.
        if (radius <= 0f) return 0f to 0f
        val rawX = dx / radius
        val rawY = dy / radius

        val magnitude = kotlin.math.hypot(rawX.toDouble(), rawY.toDouble()).toFloat()
        val dz = deadZone.coerceIn(0f, 0.3f)
        // Offsets inside the dead zone, and NaN or infinite magnitudes, output zero.
        if (!magnitude.isFinite() || magnitude <= dz) return 0f to 0f

        val clampedMagnitude = magnitude.coerceAtMost(1f)
        // Example: dx 50, dy 0 and radius 100 with the defaults give magnitude 0.5, mapped 0.457,
        // curved 0.347, and after scaling by 0.15 about 0.052 on X; with fullOutputRange it stays
        // 0.347.
        val deadMapped = (clampedMagnitude - dz) / (1f - dz).coerceAtLeast(0.01f)
        val curvedMagnitude = if (smoothCurve) {
            deadMapped.toDouble().pow(EXPO_POWER).toFloat()
        } else {
            deadMapped
        }
        val scaledMagnitude = curvedMagnitude * if (fullOutputRange) 1f else sensitivity.coerceIn(0.15f, 1f)
        // 除以未截断的模长，得到单位方向乘以输出幅度
        val scale = scaledMagnitude / magnitude
        val nx = (rawX * scale).coerceIn(-1f, 1f)
        val ny = (rawY * scale).coerceIn(-1f, 1f)
        return nx to ny
    }

    /** 左摇杆：分量取反并交换，X 为负时减半 */
    fun leftAxes(rawX: Float, rawY: Float): Pair<Float, Float> {
        var axisX = -rawY
        // Example: rawX 0.2 and rawY 0.6 give axisX -0.3 after halving and axisY -0.2.
        if (axisX < 0f) axisX *= 0.5f
        val axisY = -rawX
        return axisX to axisY
    }

    /** 右摇杆：交换分量，X 取反 */
    fun rightAxes(rawX: Float, rawY: Float): Pair<Float, Float> {
        return rawY to -rawX
    }

    /** ±1.0 浮点量化到 ±1000 整数 */
    fun quantize(axis: Float): Int = (axis * 1000f).roundToInt().coerceIn(-1000, 1000)
}
