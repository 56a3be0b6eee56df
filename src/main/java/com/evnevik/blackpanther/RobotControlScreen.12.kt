/*
 * Draws a pill-shaped bottom dock for the robot with two posture chips and three popover chips.
 * Posture state and the open popover come in as parameters, and taps go back out through
 * callbacks, so the dock keeps no state of its own. Two gates decide which chips are disabled.
 * isMotionInputBlocked disables the stand, lie-down and action chips, while the gait and more
 * chips are disabled whenever motion is locked or the robot is not connected.
 */
package com.evnevik.blackpanther

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DirectionsWalk
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.outlined.ArrowDownward
import androidx.compose.material.icons.outlined.ArrowUpward
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp

/**
 * The stand and lie-down taps are passed straight to onStand and onLieDown. Each popover chip
 * instead passes its own RobotControlPopover value to onTogglePopover, and the caller decides what
 * opening or closing it means.
 */
@Composable
private fun BottomControlDock(
    isDarkChrome: Boolean,
    isConnected: Boolean,
    isMotionLocked: Boolean,
    isMotionInputBlocked: Boolean,
    postureState: RobotPostureState?,
    activePopover: RobotControlPopover?,
    onStand: () -> Unit,
    onLieDown: () -> Unit,
    onTogglePopover: (RobotControlPopover) -> Unit,
    modifier: Modifier = Modifier
) {
    val colors = MaterialTheme.colorScheme
    // When postureState is null, both isStanding and isGrounded are false, so neither posture chip
    // is highlighted.
    val isStanding = postureState == RobotPostureState.Standing
    // Sitting counts as grounded, so the lie-down chip is highlighted when the robot sits as well
    // as when it lies.
    val isGrounded = postureState == RobotPostureState.Lying || postureState == RobotPostureState.Sitting

    // A locked dock is drawn at half opacity, chips included. The surface alpha is 0.82 for dark
    // chrome and 0.92 otherwise.
    Surface(
        modifier = modifier
            .height(56.dp)
            .alpha(if (isMotionLocked) 0.5f else 1f),
        shape = CircleShape,
        color = colors.surfaceContainerHigh.copy(alpha = if (isDarkChrome) 0.82f else 0.92f),
        tonalElevation = 0.dp,
        shadowElevation = 8.dp,
        border = BorderStroke(1.dp, colors.outlineVariant)
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Posture highlighting is turned off while motion is locked, even if the posture
            // matches.
            DockActionChip(
                title = "站立",
                icon = Icons.Outlined.ArrowUpward,
                isActive = isStanding && !isMotionLocked,
                showArrow = false,
                disabled = isMotionInputBlocked,
                onClick = onStand
            )

            DockActionChip(
                title = "趴下",
                icon = Icons.Outlined.ArrowDownward,
                isActive = isGrounded && !isMotionLocked,
                showArrow = false,
                disabled = isMotionInputBlocked,
                onClick = onLieDown
            )

            // This thin vertical rule separates the posture commands from the popover toggles.
            Box(
                modifier = Modifier
                    .padding(horizontal = 2.dp)
                    .width(1.dp)
                    .height(20.dp)
                    .background(colors.outlineVariant)
            )

            // This chip is highlighted only by the open popover, so it stays highlighted even
            // while disabled.
            DockActionChip(
                title = "步态",
                icon = Icons.AutoMirrored.Filled.DirectionsWalk,
                isActive = activePopover == RobotControlPopover.Gait,
                showArrow = true,
                disabled = isMotionLocked || !isConnected,
                onClick = { onTogglePopover(RobotControlPopover.Gait) }
            )

            // Unlike its neighbours, this chip shares the posture chips' isMotionInputBlocked
            // gate.
            DockActionChip(
                title = "动作",
                icon = Icons.Outlined.AutoAwesome,
                isActive = activePopover == RobotControlPopover.Actions,
                showArrow = true,
                disabled = isMotionInputBlocked,
                onClick = { onTogglePopover(RobotControlPopover.Actions) }
            )

            DockActionChip(
                title = "更多",
                icon = Icons.Filled.MoreHoriz,
                isActive = activePopover == RobotControlPopover.More,
                showArrow = true,
                disabled = isMotionLocked || !isConnected,
                onClick = { onTogglePopover(RobotControlPopover.More) }
            )
        }
    }
}
