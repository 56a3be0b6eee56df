/*
 * Renders the emergency-stop indicators of the robot control screen as Compose UI. A pill-shaped
 * warning banner reads colors and typography from MaterialTheme once and passes them down to its
 * content. A row helper draws a stop icon beside a one-line label whose text depends on whether
 * the emergency stop is active. Both take isEstop from the caller, so they hold no state of their
 * own and simply recompose when it changes.
 */
package com.evnevik.blackpanther

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.StopCircle
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Stop-button content of the top control HUD row.
@Composable
private fun topControlHudRowContent(
    colors: ColorScheme,
    isEstop: Boolean,
    typography: Typography
) {
    Row(
        modifier = Modifier.padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        // No content description is set, so screen readers rely on the text label beside the icon.
        Icon(
            imageVector = Icons.Outlined.StopCircle,
            contentDescription = null,
            modifier = Modifier.size(17.dp),
            tint = colors.onError
        )
        // The label switches to a longer text while isEstop is true, and maxLines keeps it on one
        // line.
        Text(
            text = if (isEstop) "急停中" else "急停",
            color = colors.onError,
            style = typography.labelMedium,
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
    }
}

@Composable
private fun LockWarningBanner(isEstop: Boolean) {
    // Theme values are read once here and handed to the content function as parameters.
    val colors = MaterialTheme.colorScheme
    val typography = MaterialTheme.typography
    // On a surface wider than it is tall, CircleShape gives fully rounded ends, so the banner
    // draws as a pill.
    val bannerShape = CircleShape
    // Zero tonal elevation leaves the errorContainer color untinted, while the shadow still lifts
    // the banner.
    Surface(
        // Announced assertively so accessibility services report the lock immediately.
        modifier = Modifier.semantics(mergeDescendants = true) {
            liveRegion = LiveRegionMode.Assertive
        },
        shape = bannerShape,
        color = colors.errorContainer,
        contentColor = colors.onErrorContainer,
        tonalElevation = 0.dp,
        shadowElevation = 8.dp,
        border = BorderStroke(1.dp, colors.error.copy(alpha = 0.65f))
    ) {
        lockWarningBannerContent(colors, isEstop, typography)
    }
}
