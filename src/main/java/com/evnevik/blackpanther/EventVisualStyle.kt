/*
 * Bundles the Compose icon and colors for drawing one event: icon tint, circle background, and tag
 * foreground and background.
 */
package com.evnevik.blackpanther

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

data class EventVisualStyle(
    val icon: ImageVector,
    val iconTint: Color,
    val circleBg: Color,
    val tagFg: Color,
    val tagBg: Color,
)
