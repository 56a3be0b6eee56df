/*
 * Draws two status banners for a robot control screen: a warning row saying that motion control is
 * locked, and a pill-shaped charging-task banner. The lock banner chooses its headline and hint
 * from isEstop, switching between emergency-stop wording and general control-lock wording. The
 * charging banner reads theme colors and typography once and passes them, with the docking flag
 * and cancel callback, into chargingTaskBannerContent. Neither function keeps state, so callers
 * decide when each banner appears.
 */
package com.evnevik.blackpanther

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// This file holds a slice of the screen's top-level functions: the lock warning banner
// and the charging task banner. Other slices define the helper below, which is used here:
// @Composable fun chargingTaskBannerContent(colors: ColorScheme, isDocking: Boolean, typography: Typography, onCancel: () -> Unit)

@Composable
private fun lockWarningBannerContent(
    colors: ColorScheme,
    isEstop: Boolean,
    typography: Typography
) {
    // Draws no background of its own, and every element is tinted with onErrorContainer.
    Row(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // contentDescription is null because the headline text next to it already states the
        // warning, so screen readers skip the icon.
        Icon(
            imageVector = Icons.Filled.Warning,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = colors.onErrorContainer,
        )
        Column {
            Text(
                text = if (isEstop) "急停已触发 · 运动控制已锁定" else "控制已锁定 · 运动输入已禁用",
                color = colors.onErrorContainer,
                style = typography.labelLarge,
                fontWeight = FontWeight.Bold,
            )
            // The hint is capped at one line with an ellipsis, so long wording cannot make the
            // banner taller. Its 0.86 alpha ranks it below the bold headline.
            Text(
                text = if (isEstop) "摇杆与动作已禁用，请确认环境安全后在机身复位急停开关" else "摇杆与动作已禁用，请在机身解除控制锁定后继续操作",
                color = colors.onErrorContainer.copy(alpha = 0.86f),
                style = typography.labelSmall,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}

@Composable
private fun ChargingTaskBanner(
    isDocking: Boolean,
    onCancel: () -> Unit,
) {
    // These are read once here so the helper gets the same theme values as the surface around it.
    val colors = MaterialTheme.colorScheme
    val typography = MaterialTheme.typography
    // A polite live region lets accessibility services announce content changes, such as isDocking
    // flipping, without cutting off speech already in progress. CircleShape on a wide surface
    // gives fully rounded ends.
    Surface(
        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
        shape = CircleShape,
        color = colors.surfaceContainerHigh.copy(alpha = 0.92f),
        border = BorderStroke(1.dp, colors.outlineVariant),
    ) {
        chargingTaskBannerContent(
            colors = colors,
            isDocking = isDocking,
            typography = typography,
            onCancel = onCancel,
        )
    }
}
