/*
 * Supplies two Compose pieces for the robot control screen's video area: a loading panel shown
 * while live video starts, and the icon-plus-label content for an open-video button. The loading
 * panel reports only through the caller's onToggleVideo callback, and always with false. The
 * open-video content has no click handler of its own and must be called from a Row-scoped slot
 * that supplies the action.
 */
package com.evnevik.blackpanther

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Loading state of the background stage, with a chip that turns the live video off again.
@Composable
internal fun ControlBackgroundStageLoadingContent(
    colorScheme: ColorScheme,
    isConnected: Boolean,
    typography: Typography,
    onToggleVideo: (Boolean) -> Unit
) {
    // isConnected picks the message. True shows the live-video loading text, while false says the
    // device connection dropped and the screen is waiting for it to recover. The spinner and chip
    // appear in both cases.
    val loadingMessage = if (isConnected) "正在加载实时画面..." else "设备连接中断，正在等待恢复..."

    Column(
        modifier = Modifier.padding(horizontal = 22.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(26.dp),
            color = colorScheme.primary,
            strokeWidth = 2.5.dp
        )
        Text(
            text = loadingMessage,
            color = colorScheme.onSurface,
            style = typography.bodySmall,
            fontWeight = FontWeight.Medium
        )
        // The click always passes false, so this chip can only turn video off.
        // minimumInteractiveComponentSize enlarges the small text pill to the minimum touch-target
        // size.
        Surface(
            onClick = { onToggleVideo(false) },
            modifier = Modifier.minimumInteractiveComponentSize(),
            shape = CircleShape,
            color = colorScheme.surfaceContainerHighest
        ) {
            Text(
                text = "切回无画面目视态",
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                color = colorScheme.onSurface,
                style = typography.labelMedium,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}

/**
 * The icon's contentDescription is null because the label beside it already names the action for
 * accessibility. The function is private and RowScope-bound, so it can only be called from this
 * file, inside a Row-scoped lambda.
 */
@Composable
private fun RowScope.OpenVideoButtonContent(typography: Typography) {
    Icon(
        imageVector = Icons.Filled.Videocam,
        contentDescription = null,
        modifier = Modifier.size(18.dp)
    )
    Spacer(modifier = Modifier.width(6.dp))
    Text(
        text = "开启实时画面",
        style = typography.labelLarge
    )
}
