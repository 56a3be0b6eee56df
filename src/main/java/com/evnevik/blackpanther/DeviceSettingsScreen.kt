/*
 * The settings page of one device: what the app knows of it (serial, model, connection state) and
 * the entries that open its Wi-Fi, hotspot and timezone pages. Like those pages, it uses the top
 * bar and cards of the diagnostics page.
 */
package com.evnevik.blackpanther

import androidx.compose.foundation.clickable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material.icons.outlined.Wifi
import androidx.compose.material.icons.outlined.WifiTethering
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource

/**
 * onReboot and onReset are taken as HomeTabs hands them, but the page offers neither: the robot
 * protocol in this code has no reboot or reset command.
 */
@Composable
fun DeviceSettingsScreen(
    device: SavedDevice,
    devices: DeviceLibrary,
    onBack: () -> Unit,
    onOpenWifi: () -> Unit,
    onOpenHotspot: () -> Unit,
    onOpenTimezone: () -> Unit,
    onReboot: () -> Unit,
    onReset: () -> Unit,
) {
    val phase by devices.connection.phase.collectAsState()
    // Only the phase of this device counts; another device's session leaves this one offline.
    val current = phase.takeIf { it.serial == device.serial }
    val connected = current as? PairingPhase.Connected
    val connectionText = when (current) {
        is PairingPhase.Connected -> if (current.isViaLan) "已连接（局域网）" else "已连接（设备热点）"
        is PairingPhase.Connecting, is PairingPhase.Syncing -> "连接中"
        is PairingPhase.Reconnecting -> "重连中"
        is PairingPhase.Failed -> "连接失败：${current.reason}"
        else -> "未连接"
    }
    DiagnosticsScaffold(R.string.device_settings_title, onBack) {
        DiagnosticsCard {
            InfoRow("序列号", device.serial)
            InfoRow("型号", connected?.model ?: device.model ?: "未知")
            InfoRow("连接状态", connectionText)
            (connected?.lanIp ?: device.lanIp)?.let { InfoRow("局域网 IP", it) }
        }
        DiagnosticsCard {
            EntryRow(Icons.Outlined.Wifi, stringResource(R.string.device_wifi), connected?.wifiSsid ?: device.wifiSsid, onOpenWifi)
            HorizontalDivider()
            EntryRow(Icons.Outlined.WifiTethering, stringResource(R.string.device_hotspot_title), null, onOpenHotspot)
            HorizontalDivider()
            EntryRow(Icons.Outlined.Public, stringResource(R.string.device_timezone_title), connected?.robotTimezoneText, onOpenTimezone)
        }
    }
}

@Composable
private fun InfoRow(label: String, value: String) {
    ListItem(
        headlineContent = { Text(label) },
        trailingContent = { Text(value, color = MaterialTheme.colorScheme.onSurfaceVariant) },
        colors = ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
    )
}

@Composable
private fun EntryRow(icon: ImageVector, title: String, summary: String?, onClick: () -> Unit) {
    ListItem(
        headlineContent = { Text(title) },
        supportingContent = summary?.let { { Text(it) } },
        leadingContent = { Icon(icon, contentDescription = null) },
        trailingContent = { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null) },
        colors = ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
        modifier = Modifier.clickable(onClick = onClick),
    )
}
