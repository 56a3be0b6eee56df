/*
 * Draws a circular on-screen joystick that follows one finger and reports its position as
 * whole-number percentages. A pointer-input loop tracks only the first pointer of each gesture. It
 * moves the knob offset held in Compose state and calls onDrag with x and y scaled to the knob's
 * travel radius, with y flipped so up is positive. On release it reports (0, 0, true) at once
 * while a coroutine animates the knob back to center, and the next press stops that animation
 * first. Colors, the lock icon and the accessibility text all derive from isLocked, isDisabled and
 * the touching flag.
 */
package com.evnevik.blackpanther

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

@Composable
private fun MultiTouchJoystick(
    label: String,
    radius: Dp,
    isLocked: Boolean,
    isDisabled: Boolean,
    isActive: Boolean,
    deadZone: Float,
    showGuide: Boolean,
    ringScale: Float,
    isTouchEnabled: Boolean,
    onDrag: (xPercent: Int, yPercent: Int, isReleased: Boolean) -> Unit
) {
    // Knob displacement from the ring center in pixels; both the gesture loop and the return
    // animation write these values.
    var knobOffsetX by remember { mutableFloatStateOf(0f) }
    var knobOffsetY by remember { mutableFloatStateOf(0f) }
    // Drives the highlight colors of the border, markers and knob while a finger is down.
    var touching by remember { mutableStateOf(false) }

    // Travel radius used to scale percentages, e.g. radius 200.dp gives (200 - 50) / 2 = 75.dp
    // converted to pixels.
    val maxRadiusPx = with(LocalDensity.current) { (radius.toPx() - 50.dp.toPx()) / 2f }
    val scope = rememberCoroutineScope()
    // Holds animation progress from 0 to 1, not a position; the knob offsets are interpolated from
    // it.
    val snapAnim = remember { Animatable(0f) }

    val colors = MaterialTheme.colorScheme
    // Locked takes priority over touching, so a locked joystick stays in the error color even
    // while pressed.
    val joystickInteractionColor = if (isLocked) {
        colors.error
    } else if (touching) {
        colors.primary
    } else {
        colors.onSurfaceVariant
    }
    val guideColor = joystickInteractionColor.copy(alpha = 0.34f)
    // Markers are drawn stronger while touched or locked and match the faint guide ring otherwise.
    val markerColor = joystickInteractionColor.copy(alpha = if (touching || isLocked) 0.7f else 0.34f)

    Box(
        modifier = Modifier
            .pointerInput(isDisabled, maxRadiusPx) {

                fun handleTouch(touchPoint: Offset) {
                    // While disabled the knob does not move and onDrag is not called, but the
                    // release branch below still reports (0, 0, true).
                    if (isDisabled) return

                    // Measured from the center of this box, so the knob is placed exactly at the
                    // returned offset.
                    val targetOffset = calculateConstrainedOffset(
                        touchX = touchPoint.x,
                        touchY = touchPoint.y,
                        centerX = size.width / 2f,
                        centerY = size.height / 2f,
                        maxRadius = maxRadiusPx
                    )
                    knobOffsetX = targetOffset.x
                    knobOffsetY = targetOffset.y

                    // A target 37.5px right of center with a 75px travel radius gives 37.5 / 75 *
                    // 100 = 50.
                    val percentX = (targetOffset.x / maxRadiusPx * 100).roundToInt()
                    // Screen y grows downward, so a knob pushed up (negative offset) reports a
                    // positive percentage.
                    val percentY = -(targetOffset.y / maxRadiusPx * 100).roundToInt()
                    onDrag(percentX, percentY, false)
                }

                awaitEachGesture {
                    val firstEvent = awaitPointerEvent()
                    // The first change of the first event becomes the tracked pointer; an event
                    // with no changes ends the gesture early.
                    val activeTouch = firstEvent.changes.firstOrNull()?.id?.let { touchId ->
                        firstEvent.changes.firstOrNull { it.id == touchId }
                    }
                    val firstPointerId = activeTouch?.id ?: return@awaitEachGesture

                    touching = true
                    // Stopping the return animation keeps its update block from overwriting the
                    // new knob position set just below.
                    scope.launch { snapAnim.stop() } // 按下立即暂停回弹动画
                    handleTouch(activeTouch.position)

                    // 循环监听有效的拖动事件，忽略其他手指的干扰
                    do {
                        // Only the tracked pointer's id is honored; other fingers are ignored. The
                        // loop ends once that pointer is lifted or missing from an event.
                        val dragEvent = awaitPointerEvent()
                        val dragTouch = dragEvent.changes.firstOrNull { it.id == firstPointerId }

                        if (dragTouch != null && dragTouch.pressed) {
                            handleTouch(dragTouch.position)
                            dragTouch.consume()
                        }
                    } while (dragTouch != null && dragTouch.pressed)

                    // Reached after the tracked finger lifts, whether or not any drag events were
                    // handled.
                    touching = false
                    scope.launch {
                        // Start values are captured when the coroutine runs, so the knob returns
                        // from its last dragged position.
                        val startX = knobOffsetX
                        val startY = knobOffsetY
                        // Resetting progress to 0 lets each release replay the full 150 ms return
                        // from the start.
                        snapAnim.snapTo(0f)
                        snapAnim.animateTo(
                            targetValue = 1f,
                            animationSpec = tween(durationMillis = 150)
                        ) {
                            val progress = value
                            // Linear pull toward center, e.g. start 60px at progress 0.5 gives
                            // 30px.
                            knobOffsetX = startX * (1f - progress)
                            knobOffsetY = startY * (1f - progress)
                        }
                        // Sets the exact center once animateTo returns, so the knob ends at zero
                        // rather than at the last animated frame.
                        knobOffsetX = 0f
                        knobOffsetY = 0f
                    }
                    // Reported immediately, without waiting for the knob animation to finish.
                    onDrag(0, 0, true)
                }
            }
            .size(radius * ringScale)
            .clip(CircleShape)
            .border(
                width = 1.dp * ringScale,
                color = joystickInteractionColor,
                shape = CircleShape
            )
            .semantics {
                // The label is combined with a fixed suffix to form the spoken name.
                contentDescription = "${label}摇杆"
                // Locked is reported before disabled when both are set.
                stateDescription = when {
                    isLocked -> "已锁定"
                    isDisabled -> "不可用"
                    else -> "就绪"
                }
            },
        contentAlignment = Alignment.Center
    ) {
        // Dashed guide ring with four reference dots above, below, left and right of the center
        Canvas(modifier = Modifier.fillMaxSize()) {
            // For a 200px box the guide ring has a radius of 62px and the marker dots sit 78px
            // from center.
            val guideRadius = size.minDimension * 0.31f
            drawCircle(
                color = guideColor,
                radius = guideRadius,
                style = Stroke(
                    width = 1.dp.toPx(),
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 10f))
                )
            )
            val dotOffset = size.minDimension * 0.39f
            val dotRadius = 2.dp.toPx()
            drawCircle(
                color = markerColor,
                radius = dotRadius,
                center = center.copy(y = center.y - dotOffset)
            )
            drawCircle(
                color = markerColor,
                radius = dotRadius,
                center = center.copy(y = center.y + dotOffset)
            )
            drawCircle(
                color = markerColor,
                radius = dotRadius,
                center = center.copy(x = center.x - dotOffset)
            )
            drawCircle(
                color = markerColor,
                radius = dotRadius,
                center = center.copy(x = center.x + dotOffset)
            )
        }

        Text(
            text = label,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            color = if (isDisabled) {
                colors.outline
            } else {
                colors.primary
            }
        )

        // 摇杆小圆圈跟随手指滑动
        Surface(
            modifier = Modifier
                .offset { IntOffset(knobOffsetX.roundToInt(), knobOffsetY.roundToInt()) }
                .size(radius * ringScale * 0.4f),
            shape = CircleShape,
            color = when {
                // The knob uses the same priority as the border: locked, then touching, then idle.
                isLocked -> colors.surface.copy(alpha = 0.95f)
                touching -> colors.primary
                else -> colors.onSurfaceVariant
            }
        ) {
            // Only a locked joystick shows the lock glyph on its knob.
            if (isLocked) {
                Box(contentAlignment = Alignment.Center) {
                    Icon(
                        imageVector = Icons.Filled.Lock,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = colors.error
                    )
                }
            }
        }
    }
}
