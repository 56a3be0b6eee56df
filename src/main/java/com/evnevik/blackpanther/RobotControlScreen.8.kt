/*
 * Builds the status-bar pieces of the robot control screen: a camera chip, a
 * battery-and-motion-lock chip, and accessibility text for the battery and emergency-stop pills.
 * Each composable takes its state and the theme's ColorScheme and Typography as plain parameters,
 * so it holds no state and redraws whenever a caller passes new values. Battery icon and tint are
 * chosen separately from the same clamped charge value, while the lock state drives both the
 * chip's visuals and the battery description text.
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material.icons.outlined.BatteryAlert
import androidx.compose.material.icons.outlined.BatteryChargingFull
import androidx.compose.material.icons.outlined.BatteryFull
import androidx.compose.material.icons.outlined.BatteryStd
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The video flag picks the camera icon and the label, and the popover flag picks the tint and the
 * chevron. An open popover tints the camera icon primary and flips the chevron to ExpandLess,
 * marking this chip as the popover's anchor.
 */
@Composable
private fun cameraStatusContent(
    isVideoActive: Boolean,
    cameraPopoverOpen: Boolean,
    colors: ColorScheme,
    typography: Typography
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.padding(start = 12.dp, end = 10.dp)
    ) {
        Icon(
            imageVector = if (isVideoActive) Icons.Filled.Videocam else Icons.Filled.VideocamOff,
            contentDescription = null,
            tint = if (cameraPopoverOpen) colors.primary else colors.onSurface,
            modifier = Modifier.size(17.dp)
        )
        // maxLines = 1 with softWrap = false keeps the label on a single line instead of wrapping
        // inside the narrow chip.
        Text(text = if (isVideoActive) "相机" else "开启画面", style = typography.labelMedium, color = colors.onSurface, fontWeight = FontWeight.SemiBold, maxLines = 1, softWrap = false)
        Icon(
            imageVector = if (cameraPopoverOpen) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
            contentDescription = null,
            tint = colors.onSurfaceVariant,
            modifier = Modifier.size(16.dp)
        )
    }
}

// 电量与锁定状态合并为一条无障碍描述，如 "电量 87%，运动已锁定"
private fun SemanticsPropertyReceiver.batteryDescription(battery: Int?, isMotionLocked: Boolean) {
    // A null battery reads as unknown, so an unlocked robot with no reading yields "电量 未知，已解锁".
    contentDescription = "电量 ${battery?.let { "$it%" } ?: "未知"}，${if (isMotionLocked) "运动已锁定" else "已解锁"}"
}

@Composable
private fun batteryStatusContent(battery: Int?, chargerConnected: Boolean, colors: ColorScheme, typography: Typography, isMotionLocked: Boolean) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.padding(horizontal = 12.dp)
    ) {
        // 插充电器时永远显示充电；其余按档：≤20 危 / ≤40 警 / 其余 常态。
        val soc = battery ?: 100
        // The charger check comes first and overrides every level. Without a charger, 15 gives
        // BatteryAlert, 85 gives BatteryFull, and 30 or 60 both give BatteryStd, because the icon
        // has no separate warning step.
        val batIcon = when {
            chargerConnected -> Icons.Outlined.BatteryChargingFull
            soc <= 20 -> Icons.Outlined.BatteryAlert   // 危：红叹号
            soc >= 80 -> Icons.Outlined.BatteryFull    // 满
            else -> Icons.Outlined.BatteryStd          // 常态/警态
        }
        // These tint thresholds differ from the icon's. At 30 the BatteryStd icon turns amber, at
        // 60 it stays green, and at 20 or below it turns red.
        val batColor = when {
            chargerConnected -> connectedDotGreen      // 充电绿
            soc <= 20 -> colors.error                  // 危急红
            soc <= 40 -> warningAmber                  // 放电警
            else -> connectedDotGreen                  // 健康常态
        }
        Icon(
            imageVector = batIcon,
            contentDescription = null,
            tint = batColor,
            modifier = Modifier.size(17.dp)
        )
        // Tabular figures plus a monospace font keep each digit the same width, so the chip does
        // not shift as the percentage changes. A null battery prints "--%".
        Text(text = "${battery?.let { "$it%" } ?: "--%"}", style = typography.labelMedium.copy(fontFeatureSettings = "tnum"), color = colors.onSurface, maxLines = 1, softWrap = false, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.SemiBold)
        // A 1dp by 12dp rule separates the battery reading from the lock state.
        Box(Modifier.width(1.dp).height(12.dp).background(colors.outlineVariant))
        // The lock state sets the icon and its error-red tint together with the label below, so
        // both always agree.
        Icon(
            imageVector = if (isMotionLocked) Icons.Filled.Lock else Icons.Filled.LockOpen,
            contentDescription = null,
            tint = if (isMotionLocked) colors.error else colors.onSurfaceVariant,
            modifier = Modifier.size(15.dp)
        )
        Text(text = if (isMotionLocked) "已锁" else "解锁", style = typography.labelMedium, color = if (isMotionLocked) colors.error else colors.onSurface, maxLines = 1, softWrap = false, fontWeight = FontWeight.Medium)
    }
}

// Accessibility text of the emergency-stop pill, depending on whether e-stop is latched.
private fun SemanticsPropertyReceiver.estopDescription(isEstop: Boolean) {
    // The latched state replaces the default action label with a triggered message.
    contentDescription = if (isEstop) "急停已触发" else "紧急停止"
}
