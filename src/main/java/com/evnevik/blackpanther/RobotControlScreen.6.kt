/*
 * Draws the top HUD strip of the robot control screen as one full-width Row of circular, bordered
 * Surfaces: a back button, a status pill, a flexible spacer, a camera button, a battery pill and
 * an emergency-stop button. All state comes in as parameters and user actions go out through the
 * callbacks, including the camera button's on-screen position. Each pill's inner content and
 * accessibility text are built by separate helper functions, which are passed the values they
 * need. Colours and text styles are read from MaterialTheme when the row is composed.
 */
package com.evnevik.blackpanther

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

// Top HUD row of pills: back, HUD name and motion, camera, battery and emergency stop.
@Composable
private fun TopControlHudRow(
    isDarkChrome: Boolean,
    isConnected: Boolean,
    isVideoActive: Boolean,
    isEstop: Boolean,
    isMotionLocked: Boolean,
    hudName: String,
    hudMotion: String,
    healthText: String,
    healthColor: Color,
    battery: Int?,
    chargerConnected: Boolean,
    cameraPopoverOpen: Boolean,
    onBack: () -> Unit,
    onCameraClick: () -> Unit,
    onCameraAnchorPositioned: (Float, Float) -> Unit,
    onEmergencyStop: () -> Unit,
) {
    // The colour scheme is read once and passed to every helper, so all pills share the same
    // palette.
    val colors = MaterialTheme.colorScheme
    val typography = MaterialTheme.typography
    // Pill fill and border are slightly more transparent on dark chrome.
    val pillFill = colors.surfaceContainerHigh.copy(alpha = if (isDarkChrome) 0.8f else 0.9f)
    // For example, the border alpha is 0.72 on dark chrome and 0.85 otherwise.
    val pillBorder = colors.outlineVariant.copy(alpha = if (isDarkChrome) 0.72f else 0.85f)
    // spacedBy(8.dp) also puts gaps around the Spacers, so each Spacer adds to the 8dp gaps beside
    // it.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Back button.
        Surface(
            onClick = onBack,
            modifier = Modifier.size(44.dp),
            shape = CircleShape,
            color = pillFill,
            tonalElevation = 0.dp,
            border = androidx.compose.foundation.BorderStroke(1.dp, pillBorder)
        ) {
            // The icon content receives only the colour scheme, because this pill has no state of
            // its own.
            topControlHudRowLambda157(colors)
        }
        // Center HUD info — grows to fill the width but does not force over-wide rows.
        Surface(
            modifier = Modifier
                .weight(1f, fill = false)
                .height(44.dp)
                .semantics(mergeDescendants = true) {
                    // The descendants are merged, so a screen reader announces the name, motion
                    // and health text as one node.
                    topControlHudRowLambda159Lambda158(hudName, hudMotion, healthText, this)
                },
            shape = CircleShape,
            color = pillFill,
            tonalElevation = 0.dp,
            border = androidx.compose.foundation.BorderStroke(1.dp, pillBorder)
        ) {
            // healthColor is passed on for the helper to use with the health text, and isConnected
            // is passed along with it.
            topControlHudRowLambda161(
                isConnected,
                colors,
                typography,
                hudName,
                hudMotion,
                healthText,
                healthColor
            )
        }
        // The leftover width is split by equal weights between this Spacer and the centre pill.
        // This pushes the camera, battery and stop pills to the right end.
        Spacer(Modifier.weight(1f))
        // Camera — opens a popover. The button's bounds are published via
        // onGloballyPositioned so the popover can be anchored to it.
        Surface(
            onClick = onCameraClick,
            modifier = Modifier
                .height(44.dp)
                .onGloballyPositioned { coords ->
                    topControlHudRowLambda163Lambda162(onCameraAnchorPositioned, coords)
                }
                .semantics(mergeDescendants = false) {
                    // The descendants are not merged, and the accessibility text depends only on
                    // whether video is active.
                    topControlHudRowLambda165Lambda164(isVideoActive, this)
                },
            shape = CircleShape,
            color = pillFill,
            tonalElevation = 0.dp,
            border = androidx.compose.foundation.BorderStroke(
                1.dp,
                if (cameraPopoverOpen) colors.primary else pillBorder
            )
        ) {
            // The border above turns to the primary colour while the popover is open, and the
            // content also gets that flag.
            topControlHudRowLambda167(isVideoActive, cameraPopoverOpen, colors, typography)
        }
        // Battery and motion-lock status.
        Surface(
            modifier = Modifier
                .height(44.dp)
                .semantics(mergeDescendants = true) {
                    // battery is nullable and is passed through unchanged, together with the
                    // motion-lock flag.
                    topControlHudRowLambda170Lambda169(battery, isMotionLocked, this)
                },
            shape = CircleShape,
            color = pillFill,
            tonalElevation = 0.dp,
            border = androidx.compose.foundation.BorderStroke(1.dp, pillBorder)
        ) {
            topControlHudRowLambda173(
                battery,
                chargerConnected,
                colors,
                typography,
                isMotionLocked
            )
        }
        // Together with the two 8dp gaps, this makes the space before the stop button 18dp.
        Spacer(Modifier.width(2.dp))
        // Emergency stop — uses the error colour; disabled while not connected.
        val rc = colors
        // enabled = isConnected blocks clicks while disconnected, and alpha 0.48 shows that state.
        // Only this pill has a shadowElevation, which lifts it above the others.
        Surface(
            onClick = onEmergencyStop,
            modifier = Modifier
                .height(44.dp)
                .alpha(if (isConnected) 1f else 0.48f)
                .semantics(mergeDescendants = false) {
                    // The accessibility text depends only on isEstop.
                    topControlHudRowLambda175Lambda174(isEstop, this)
                },
            enabled = isConnected,
            shape = CircleShape,
            color = rc.error,
            tonalElevation = 0.dp,
            shadowElevation = 6.dp,
            border = androidx.compose.foundation.BorderStroke(1.dp, rc.onError.copy(alpha = 0.25f))
        ) {
            // The content uses the same scheme through rc, so its colours match the error fill.
            topControlHudRowLambda177(rc, isEstop, typography)
        }
    }
}
