/*
 * Turns pointer events inside the joystick's input area into a knob position and a normalized
 * stick output. The handler follows one pointer from its first press until it lifts or goes
 * missing, writing the clamped knob offset into knobOffsetX and knobOffsetY and the touch flag
 * into touching for drawing. The callback and tuning values are read through State objects on
 * every event, so changes made after the handler starts apply without restarting it.
 */
package com.evnevik.blackpanther

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.hypot

/** Pointer input handler for [MultiTouchJoystick].
 *
 * Tracks a single pointer at a time, keeps the knob inside the travel
 * radius around the centre of the input area and reports the normalized
 * stick output through [latestOnChange].
 */
internal class MultiTouchJoystickPointerHandler(
    private val isDisabled: Boolean,
    private val latestOnChange: State<(Float, Float, Boolean) -> Unit>,
    private val latestTravelRadius: State<Float>,
    private val latestDeadZone: State<Float>,
    private val latestSmoothCurve: State<Boolean>,
    private val latestSensitivity: State<Float>,
    private val latestFullRange: State<Boolean>,
    private val knobOffsetX: MutableFloatState,
    private val knobOffsetY: MutableFloatState,
    private val touching: MutableState<Boolean>,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        // Disabled joysticks don't listen for pointer events.
        if (isDisabled) return
        try {
            awaitPointerEventScope {
                // Null means idle; only the pointer whose id is stored here moves the knob, so a
                // second finger is ignored until the first one ends.
                var activePointerId: PointerId? = null
                while (true) {
                    val event = awaitPointerEvent()
                    // Centre and radius are recomputed per event, so a resize or a new travel
                    // radius applies from the next event.
                    val centerX = size.width * 0.5f
                    val centerY = size.height * 0.5f
                    val maxRadius = latestTravelRadius.value

                    // Handle NEW press when not already tracking
                    if (activePointerId == null) {
                        // Only a fresh down counts: a pointer already held when tracking ended is
                        // not picked up until it is pressed again.
                        val newPress = event.changes.firstOrNull {
                            it.pressed && !it.previousPressed
                        }
                        if (newPress != null) {
                            activePointerId = newPress.id
                            newPress.consume()
                            // Clamp the knob within circular travel radius
                            val dx = newPress.position.x - centerX
                            val dy = newPress.position.y - centerY
                            val dist = hypot(dx, dy)
                            // Points outside the circle are pulled back onto it: with maxRadius
                            // 100 and dx=120, dy=160, dist is 200 and scale 0.5, giving an offset
                            // of (60, 80); the dist > 0f check avoids dividing by a zero distance.
                            val scale = if (dist > maxRadius && dist > 0f) maxRadius / dist else 1f
                            knobOffsetX.floatValue = dx * scale
                            knobOffsetY.floatValue = dy * scale
                            touching.value = true
                            // Emit initial event
                            val (nx, ny) = RobotJoystickMath.normalize(
                                dx, dy,
                                maxRadius,
                                latestDeadZone.value,
                                latestSmoothCurve.value,
                                latestSensitivity.value,
                                latestFullRange.value,
                            )
                            // normalize receives the unclamped offsets, not the clamped knob
                            // values; the true flag reports an active touch.
                            latestOnChange.value(nx, ny, true)
                        }
                        // Events before a press, and the press event itself, skip the tracking
                        // branch below.
                        continue
                    }

                    // Locate the tracked change
                    val trackedChange = event.changes.firstOrNull {
                        it.id == activePointerId
                    }

                    // Any event in which the tracked pointer is absent or no longer pressed falls
                    // to the release branch.
                    if (trackedChange != null && trackedChange.pressed) {
                        trackedChange.consume()
                        // Translate screen position to knob-local coordinates
                        val localX = trackedChange.position.x - centerX
                        val localY = trackedChange.position.y - centerY
                        val dist = hypot(localX, localY)
                        val scale = if (dist > maxRadius && dist > 0f) maxRadius / dist else 1f
                        // Update compose state for smooth knob rendering
                        knobOffsetX.floatValue = localX * scale
                        knobOffsetY.floatValue = localY * scale
                        val (nx, ny) = RobotJoystickMath.normalize(
                            localX, localY,
                            maxRadius,
                            latestDeadZone.value,
                            latestSmoothCurve.value,
                            latestSensitivity.value,
                            latestFullRange.value,
                        )
                        latestOnChange.value(nx, ny, true)
                    } else {
                        if (trackedChange != null) {
                            // A lift of the tracked pointer is consumed too, so the release is
                            // marked handled just like its moves.
                            trackedChange.consume()
                        }
                        // Pointer lifted or lost — reset the knob and emit a released (0,0).
                        activePointerId = null
                        knobOffsetX.floatValue = 0f
                        knobOffsetY.floatValue = 0f
                        touching.value = false
                        // Callers get a (0, 0, false) report whenever tracking ends, clearing the
                        // last output.
                        latestOnChange.value(0f, 0f, false)
                    }
                }
            }
        } finally {
            // If the coroutine was cancelled/torn down while still touching,
            // recover knob visual position.
            if (touching.value || knobOffsetX.floatValue != 0f || knobOffsetY.floatValue != 0f) {
                // The loop only exits by cancellation or an exception; a knob left off-centre or
                // still touching is reset with one release report, while an idle stick reports
                // nothing.
                knobOffsetX.floatValue = 0f
                knobOffsetY.floatValue = 0f
                touching.value = false
                latestOnChange.value(0f, 0f, false)
            }
        }
    }
}
