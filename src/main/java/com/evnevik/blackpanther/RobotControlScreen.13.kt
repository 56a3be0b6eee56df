/*
 * Draws a round touch joystick with a draggable knob, crosshair guides and a label, and reports
 * the knob's mapped vector through a callback. A pointer-input loop follows one finger and clamps
 * its offset from the centre to a travel radius. It passes the normalised vector through
 * mapJoystickVector and writes the mapped result back into the knob offset state, which the knob's
 * offset modifier reads. Tuning values and the callback reach the long-lived gesture coroutine
 * through rememberUpdatedState, while disabling restarts that coroutine and recentres the knob.
 * Lifting the finger always recentres the knob and reports (0, 0, false).
 */
package com.evnevik.blackpanther

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.systemGestureExclusion
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.util.fastFirstOrNull
import kotlin.math.hypot
import kotlin.math.roundToInt

// Labelled circular joystick that tracks a touch, moves its knob and reports changes.
@Composable
private fun MultiTouchJoystick(
    label: String,
    diameter: Dp,
    isDarkChrome: Boolean,
    isLocked: Boolean,
    isDisabled: Boolean,
    deadZone: Float,
    smoothCurve: Boolean,
    sensitivity: Float,
    fullOutputRange: Boolean,
    onChange: (Float, Float, Boolean) -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val density = LocalDensity.current
    val diameterPx = with(density) { diameter.toPx() }
    // The knob is 39% of the joystick's diameter.
    val knobSize = diameter * 0.39f
    val knobSizePx = with(density) { knobSize.toPx() }
    val safetyMarginPx = with(density) { 4.dp.toPx() }
    // Travel radius is half the free space around the knob minus a 4 dp margin, so the knob stays
    // inside the ring. For a 160 dp joystick at density 1 the knob is 62.4 px, giving (160 - 62.4)
    // * 0.5 - 4 = 44.8 px. The floor of 1 keeps the divisions in sendVector off zero and negative
    // values.
    val maxVisualRadius = ((diameterPx - knobSizePx) * 0.5f - safetyMarginPx).coerceAtLeast(1f)
    // Knob offsets are in pixels from the centre. The gesture code writes them and the knob's
    // offset lambda reads them.
    val knobOffsetX = remember { mutableFloatStateOf(0f) }
    val knobOffsetY = remember { mutableFloatStateOf(0f) }
    // This holds the mapped active flag from sendVector, not raw finger contact, and it drives the
    // ring and knob colours.
    val touching = remember { mutableStateOf(false) }
    // The pointerInput block below is keyed only on isDisabled, so its coroutine outlives changes
    // to these values. Reading them through these holders keeps the gesture loop from using values
    // captured when it started.
    val latestTravelRadius = rememberUpdatedState(maxVisualRadius)
    val latestDeadZone = rememberUpdatedState(deadZone)
    val latestSmoothCurve = rememberUpdatedState(smoothCurve)
    val latestSensitivity = rememberUpdatedState(sensitivity)
    val latestFullRange = rememberUpdatedState(fullOutputRange)
    val latestOnChange = rememberUpdatedState(onChange)

    // Disabling recentres the knob and clears the touching look. Because pointerInput is keyed on
    // the same flag, any running gesture is also cancelled.
    LaunchedEffect(isDisabled) {
        if (isDisabled) {
            knobOffsetX.floatValue = 0f
            knobOffsetY.floatValue = 0f
            touching.value = false
        }
    }

    val ringColor = if (touching.value) colors.primary else colors.outlineVariant
    val guideColor = colors.onSurface.copy(alpha = 0.14f)
    val markerColor = colors.onSurface.copy(alpha = 0.34f)

    Column(
        modifier = Modifier.semantics(mergeDescendants = true) {
            contentDescription = label
            // The disabled state takes precedence over the locked state.
            stateDescription = when {
                isDisabled -> "复位中"
                isLocked -> "已锁定"
                else -> "正常拖动"
            }
        },
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(diameter)
                .systemGestureExclusion()
                .alpha(if (isDisabled) 0.42f else 1f)
                .clip(CircleShape)
                .background(
                    color = colors.surfaceContainerHigh.copy(alpha = if (isDarkChrome) 0.72f else 0.80f),
                )
                .border(
                    width = if (touching.value) 2.dp else 1.25.dp,
                    color = ringColor,
                    shape = CircleShape,
                )
                .pointerInput(isDisabled) {
                    // While disabled, the restarted block returns at once, so touches are ignored
                    // until the flag clears.
                    if (isDisabled) return@pointerInput
                    fun sendVector(): Boolean {
                        // The offsets are already clamped to the travel radius, so rawX and rawY
                        // lie within the unit circle.
                        val rawX = knobOffsetX.floatValue / latestTravelRadius.value
                        val rawY = knobOffsetY.floatValue / latestTravelRadius.value
                        val mapped = mapJoystickVector(
                            rawX = rawX,
                            rawY = rawY,
                            deadZone = latestDeadZone.value,
                            smoothCurve = latestSmoothCurve.value,
                            sensitivity = latestSensitivity.value,
                            fullOutputRange = latestFullRange.value,
                        )
                        // The mapped vector is scaled back to pixels, so the knob shows the mapped
                        // position (after dead zone, curve and sensitivity) rather than the raw
                        // finger position.
                        knobOffsetX.floatValue = mapped.x * latestTravelRadius.value
                        knobOffsetY.floatValue = mapped.y * latestTravelRadius.value
                        latestOnChange.value(mapped.x, mapped.y, mapped.active)
                        return mapped.active
                    }

                    fun updateTouchVector(change: PointerInputChange, end: Boolean = false) {
                        // Consuming each change keeps enclosing gesture handlers from acting on
                        // this joystick's touches.
                        change.consume()
                        if (end) {
                            knobOffsetX.floatValue = 0f
                            knobOffsetY.floatValue = 0f
                            touching.value = false
                            // The release always reports a zero, inactive vector, whatever the
                            // last mapped value was.
                            latestOnChange.value(0f, 0f, false)
                        } else {
                            val center = Offset(size.width * 0.5f, size.height * 0.5f)
                            val delta = change.position - center
                            val distance = hypot(delta.x, delta.y)
                            // Positions outside the travel radius are scaled onto its edge. With
                            // radius 44.8 and delta (60, 80), distance is 100 and ratio is 0.448,
                            // giving (26.88, 35.84), that is a raw vector of (0.6, 0.8).
                            if (distance > latestTravelRadius.value) {
                                val ratio = latestTravelRadius.value / distance
                                knobOffsetX.floatValue = delta.x * ratio
                                knobOffsetY.floatValue = delta.y * ratio
                            } else {
                                knobOffsetX.floatValue = delta.x
                                knobOffsetY.floatValue = delta.y
                            }
                            // touching follows the mapped active result, so a touch the mapping
                            // marks inactive keeps the idle colours.
                            touching.value = sendVector()
                        }
                    }

                    awaitEachGesture {
                        val initialDown = awaitFirstDown()
                        // Below a dead zone of 0.999, the down position itself is not applied. The
                        // knob first moves on the next pointer event for that finger. Otherwise
                        // the down point is applied at once before the same tracking loop.
                        if (latestDeadZone.value < 0.999f) {
                            while (true) {
                                val event = awaitPointerEvent()
                                // Only the pointer that began the gesture is followed. Other
                                // fingers inside the box are skipped, and the gesture ends once
                                // that pointer is no longer pressed.
                                val pressed = event.changes.fastFirstOrNull { it.id == initialDown.id && it.pressed }
                                if (pressed == null) {
                                    // The original down change serves only as the change to
                                    // consume. With end set, its position is ignored.
                                    updateTouchVector(initialDown, end = true)
                                    break
                                }
                                updateTouchVector(pressed)
                            }
                            return@awaitEachGesture
                        }
                        updateTouchVector(initialDown)
                        while (true) {
                            val event = awaitPointerEvent()
                            val pressed = event.changes.fastFirstOrNull { it.id == initialDown.id && it.pressed }
                            if (pressed == null) {
                                updateTouchVector(initialDown, end = true)
                                break
                            }
                            updateTouchVector(pressed)
                        }
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                val c = Offset(size.width * 0.5f, size.height * 0.5f)
                // The guide ring is inset by 1 dp so it is not cut off by the circular clip.
                drawCircle(color = guideColor, radius = size.minDimension * 0.5f - 1.dp.toPx())
                // The vertical and horizontal crosshair lines stop 6 dp short of the edges.
                drawLine(
                    color = guideColor.copy(alpha = 0.22f),
                    start = Offset(c.x, 6.dp.toPx()),
                    end = Offset(c.x, size.height - 6.dp.toPx()),
                    strokeWidth = 1.dp.toPx(),
                )
                drawLine(
                    color = guideColor.copy(alpha = 0.22f),
                    start = Offset(6.dp.toPx(), c.y),
                    end = Offset(size.width - 6.dp.toPx(), c.y),
                    strokeWidth = 1.dp.toPx(),
                )
                // The small dot marks the centre, where the knob rests.
                drawCircle(color = markerColor, radius = 1.8.dp.toPx(), center = c)
            }

            Surface(
                modifier = Modifier
                    .offset {
                        // The lambda form of offset reads the knob state during placement, so
                        // moving the knob repositions it without recomposing. Pixels are rounded
                        // to whole numbers.
                        IntOffset(knobOffsetX.floatValue.roundToInt(), knobOffsetY.floatValue.roundToInt())
                    }
                    .size(knobSize),
                shape = CircleShape,
                color = if (isLocked) {
                    colors.onSurface.copy(alpha = 0.14f)
                } else if (touching.value) {
                    colors.primary
                } else {
                    Color.White
                },
                shadowElevation = 6.dp,
                border = BorderStroke(
                    width = 1.dp,
                    color = if (touching.value) colors.onPrimary.copy(alpha = 0.50f) else colors.outlineVariant,
                ),
            ) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    // The inner ring fills 30% of the knob. It gets a fill only when locked.
                    Box(
                        modifier = Modifier
                            .fillMaxSize(0.30f)
                            .background(
                                color = if (isLocked) colors.onSurface.copy(alpha = 0.18f) else Color.Transparent,
                                shape = CircleShape,
                            )
                            .border(
                                width = 1.dp,
                                color = if (isLocked) colors.onSurface.copy(alpha = 0.34f) else colors.outline.copy(alpha = 0.34f),
                                shape = CircleShape,
                            ),
                    )
                }
            }
        }

        // The label stays on one line without wrapping under the joystick.
        Text(
            text = label,
            color = colors.onSurfaceVariant,
            fontWeight = FontWeight.Medium,
            softWrap = false,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
