/*
 * Builds parts of a top control bar in Compose: a back-arrow icon, a one-line status HUD row, and
 * modifiers for that bar. The HUD row shows a connection dot, a name, a motion text and a health
 * text. One set of modifiers gives screen readers a spoken summary of the HUD or camera button.
 * Another reports the bottom-right corner of a camera anchor in root coordinates to a
 * caller-supplied callback.
 */
package com.evnevik.blackpanther

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Draws the 20dp back arrow in the scheme's onSurface colour, with the spoken label "返回设备页".
 */
@Composable
private fun TopControlBackIcon(colors: ColorScheme) {
    Box(contentAlignment = Alignment.Center) {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回设备页",
            modifier = Modifier.size(20.dp),
            tint = colors.onSurface
        )
    }
}

/**
 * Joins the three values with full-width commas and puts "状态" before the health text, so ("A",
 * "idle", "OK") is read as "A，idle，状态OK".
 */
private fun Modifier.topControlHudDescription(
    hudName: String,
    hudMotion: String,
    healthText: String
): Modifier {
    return this.then(Modifier.semantics {
            contentDescription = hudName + "，" + hudMotion + "，状态" + healthText
        })
}

@Composable
private fun TopControlHudContent(
    isConnected: Boolean,
    colors: ColorScheme,
    typography: Typography,
    hudName: String,
    hudMotion: String,
    healthText: String,
    healthColor: Color
) {
    // Laid out as dot, name, divider, motion, divider, health, with 7dp gaps and 13dp side
    // padding.
    Row(
        modifier = Modifier.padding(horizontal = 13.dp),
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(7.dp)
                .clip(CircleShape)
                .background(if (isConnected) connectedDotGreen else warningAmber)
        )
        Text(
            text = hudName,
            modifier = Modifier.weight(1f, fill = false),
            color = colors.onSurface,
            fontWeight = FontWeight.SemiBold,
            fontFamily = FontFamily.Monospace,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = typography.labelMedium
        )
        // Thin 1dp by 12dp divider drawn in outlineVariant.
        Box(modifier = Modifier.width(1.dp).height(12.dp).background(colors.outlineVariant))
        Text(hudMotion, color = colors.onSurfaceVariant, softWrap = false, maxLines = 1, style = typography.labelMedium)
        Box(modifier = Modifier.width(1.dp).height(12.dp).background(colors.outlineVariant))
        Text(
            text = healthText,
            color = healthColor,
            fontWeight = FontWeight.SemiBold,
            softWrap = false,
            maxLines = 1,
            style = typography.labelMedium
        )
    }
}

private fun Modifier.topControlCameraAnchor(
    onCameraAnchorPositioned: (right: Float, bottom: Float) -> Unit
): Modifier {

    // This runs after each placement that changes position. It passes the right and bottom edges
    // in pixels: position (10, 20) with size 100x40 reports (110, 60).
    return this.then(Modifier.onGloballyPositioned { coords ->
            val pos = coords.positionInRoot()
            onCameraAnchorPositioned(pos.x + coords.size.width, pos.y + coords.size.height)
        })
}

/**
 * The spoken label ends with one phrase when isVideoActive is true and another when it is false,
 * so screen readers hear the current mode.
 */
private fun Modifier.topControlCameraDescription(isVideoActive: Boolean): Modifier {
    return this.then(Modifier.semantics {
            contentDescription = "相机与画面设置，" +
                if (isVideoActive) "实时画面已开启" else "目视操控模式"
        })
}
