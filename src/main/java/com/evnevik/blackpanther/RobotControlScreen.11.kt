/*
 * Two stateless Compose banners for the robot control screen. ChargingTaskBanner shows a spinner,
 * a message that depends on the docking direction, and a cancel pill. TransientStatusBanner shows
 * a short status pill with an optional spinner. Both read colors from MaterialTheme and pick
 * alphas and elevation from isDarkChrome. Callers decide when each banner is shown, and the cancel
 * action is passed back through onCancel.
 */
package com.evnevik.blackpanther

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The banner keeps no state and never hides itself: the caller owns isDocking and visibility and
 * must react when onCancel fires.
 */
@Composable
internal fun ChargingTaskBanner(
  isDocking: Boolean,
  isDarkChrome: Boolean,
  onCancel: () -> Unit,
  modifier: Modifier = Modifier,
) {
  val colors = MaterialTheme.colorScheme
  val typography = MaterialTheme.typography
  // Dark chrome gets a 10dp elevation and a 0.98 container alpha, while light chrome gets 3dp and
  // 1. The frost alphas sent are 0.98 for light and 0.76 for dark.
  ModernMaterialPanel(
    modifier = modifier,
    shape = RoundedCornerShape(18.dp),
    containerColor = immersiveFrostContainer(isDarkChrome, lightAlpha = 0.98f, darkAlpha = 0.76f),
    borderColor = immersivePanelOutline(isDarkChrome),
    containerAlpha = if (isDarkChrome) 0.98f else 1f,
    elevation = if (isDarkChrome) 10.dp else 3.dp,
  ) {
    // The end padding is smaller (6dp against 14dp at the start) because the cancel pill at the
    // row's end brings its own padding and minimum touch size.
    Row(
      modifier = Modifier.padding(start = 14.dp, top = 4.dp, end = 6.dp, bottom = 4.dp),
      horizontalArrangement = Arrangement.spacedBy(10.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      CircularProgressIndicator(
        modifier = Modifier.size(15.dp),
        strokeWidth = 2.dp,
        color = colors.primary,
      )
      Text(
        text = if (isDocking) {
          "正在执行自动回充，摇杆与动作已锁定"
        } else {
          "正在退出充电状态..."
        },
        style = typography.labelMedium,
        color = colors.onSurface,
        fontWeight = FontWeight.SemiBold,
      )
      // minimumInteractiveComponentSize grows the small pill to Material's minimum touch target. A
      // tap calls onCancel directly, with no confirmation step.
      Surface(
        onClick = onCancel,
        modifier = Modifier.minimumInteractiveComponentSize(),
        shape = CircleShape,
        color = colors.surfaceContainerHighest,
      ) {
        Text(
          text = "取消",
          modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
          style = typography.labelMedium,
          color = colors.onSurface,
          fontWeight = FontWeight.Bold,
        )
      }
    }
  }
}

@Composable
private fun TransientStatusBanner(
  text: String,
  isDarkChrome: Boolean,
  showProgress: Boolean,
) {
  val colors = MaterialTheme.colorScheme
  // Because mergeDescendants is set, the spinner and the text are read as one accessibility node.
  Surface(
    // Announce text changes politely to accessibility services.
    modifier = Modifier.semantics(mergeDescendants = true) {
      liveRegion = LiveRegionMode.Polite
    },
    shape = CircleShape,
    color = colors.surfaceContainerHigh.copy(alpha = if (isDarkChrome) 0.86f else 0.94f),
    border = BorderStroke(1.dp, colors.outlineVariant),
  ) {
    Row(
      modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
      horizontalArrangement = Arrangement.spacedBy(8.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // Without progress the row holds only the text, so the 8dp spacing goes unused.
      if (showProgress) {
        val progressModifier = Modifier.size(14.dp)
        CircularProgressIndicator(
          modifier = progressModifier,
          strokeWidth = 2.dp,
          color = colors.primary,
        )
      }
      Text(
        text = text,
        style = MaterialTheme.typography.bodySmall,
        color = colors.onSurface,
        fontWeight = FontWeight.Medium,
      )
    }
  }
}
