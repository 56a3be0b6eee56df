/*
 * The diagnostics page of one device: the robot's current state as the connection reports it
 * (battery, temperatures, e-stop, charging and its error, active faults), the robot picture with
 * its 2D / 3D switch, a refresh that asks the robot for its state again, and the entry to the
 * diagnostics history. It also holds the top bar with a back arrow that the history page shares.
 */
package com.evnevik.blackpanther

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.Locale

/**
 * Reads the shared pairing phase, keeps it only when it belongs to this device, and fills the
 * status and fault cards from the Connected snapshot. The picture's 2D/3D mode is local screen
 * state that is not sent anywhere.
 */
@Composable
fun DiagnosticsScreen(
    device: SavedDevice,
    devices: DeviceLibrary,
    onBack: () -> Unit,
    onOpenHistory: () -> Unit,
) {
    val phase by devices.connection.phase.collectAsState()
    // Only this device's session counts; while it reconnects, its last known state is shown.
    val current = phase.takeIf { it.serial == device.serial }
    // state is the Connected phase itself, or the snapshot held by Reconnecting. In every other
    // case it is null, and the value rows and the fault card are hidden.
    val state = (current as? PairingPhase.Connected) ?: (current as? PairingPhase.Reconnecting)?.previous
    // The chosen view mode survives recreation and starts in 3D.
    var mode by rememberSaveable { mutableStateOf(StageViewMode.Perspective3D) }
    // Refresh is enabled only for a live Connected phase. While reconnecting, the last state is
    // still shown, but refresh stays disabled.
    DiagnosticsScaffold(
        title = R.string.diagnostics_title,
        onBack = onBack,
        actions = {
            IconButton(onClick = { devices.refreshDiagnosticsState() }, enabled = current is PairingPhase.Connected) {
                // The icon's accessibility label reuses the Wi-Fi page's refresh string.
                Icon(Icons.Outlined.Refresh, contentDescription = stringResource(R.string.device_wifi_refresh))
            }
        },
    ) {
        DiagnosticsCard {
            Column(
                modifier = Modifier.padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Only Perspective3D selects the 3D drawable. Any other mode shows the 2D one.
                Image(
                    painter = painterResource(
                        if (mode == StageViewMode.Perspective3D) R.drawable.diagnostics_bpx_3d else R.drawable.diagnostics_bpx_2d,
                    ),
                    contentDescription = stringResource(mode.labelRes),
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(180.dp),
                    contentScale = ContentScale.Fit,
                )
                // itemShape takes the index and the entry count, so only the first and last
                // buttons get rounded outer ends.
                SingleChoiceSegmentedButtonRow {
                    StageViewMode.entries.forEachIndexed { index, option ->
                        SegmentedButton(
                            selected = mode == option,
                            onClick = { mode = option },
                            shape = SegmentedButtonDefaults.itemShape(index, StageViewMode.entries.size),
                        ) { Text(stringResource(option.labelRes)) }
                    }
                }
            }
        }
        DiagnosticsCard {
            // The when takes the device-filtered phase. Its else branch covers both null, meaning
            // another device's session or none, and any phase not listed, showing 未连接.
            StatusRow(
                "连接状态",
                when (current) {
                    is PairingPhase.Connected -> "已连接"
                    is PairingPhase.Connecting, is PairingPhase.Syncing -> "连接中"
                    is PairingPhase.Reconnecting -> "重连中"
                    is PairingPhase.Failed -> "连接失败：${current.reason}"
                    else -> "未连接"
                },
            )
            if (state != null) {
                // A null battery value shows 未知 rather than a percentage.
                StatusRow("电量", state.battery?.let { "$it%" } ?: "未知")
                StatusRow("电池温度", celsius(state.batteryTemp))
                StatusRow("电机最高温度", celsius(state.motorMaxTemp))
                StatusRow("驱动器最高温度", celsius(state.driverMaxTemp))
                // The text follows the three-valued hardEstop field, while the red highlight
                // follows isEstopActive.
                StatusRow(
                    "硬件急停",
                    when (state.hardEstop) {
                        true -> "已触发"
                        false -> "未触发"
                        null -> "未知"
                    },
                    alert = state.isEstopActive,
                )
                StatusRow("充电状态", state.chargingPhase?.statusLabel ?: "未知")
                // A null error code shows 无 and is not highlighted.
                StatusRow("充电错误", state.chargingErrorCode ?: "无", alert = state.chargingErrorCode != null)
            }
        }
        if (state != null) {
            DiagnosticsCard {
                // The count appears only when hasActiveIssue is true. Otherwise the row shows 无
                // whatever effectiveFaultCount holds.
                StatusRow(
                    "活动故障",
                    if (state.hasActiveIssue) "${state.effectiveFaultCount} 项" else "无",
                    alert = state.hasActiveIssue,
                )
                // A divider is placed before each fault code, which separates the first code from
                // the summary row and each code from the next.
                state.activeFaultCodes.forEach { code ->
                    HorizontalDivider()
                    StatusRow("故障码", code, alert = true)
                }
            }
        }
        DiagnosticsCard {
            ListItem(
                headlineContent = { Text(stringResource(R.string.diagnostics_history_title)) },
                leadingContent = { Icon(Icons.Outlined.History, contentDescription = null) },
                trailingContent = { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null) },
                colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                modifier = Modifier.clickable(onClick = onOpenHistory),
            )
        }
    }
}

/** One decimal and the degree sign, or 未知 when the robot did not report the value. */
private fun celsius(value: Double?): String = value?.let { String.format(Locale.CHINA, "%.1f ℃", it) } ?: "未知"

/**
 * alert switches the value text to the theme's error colour. Without it, the value uses the normal
 * onSurface colour.
 */
@Composable
private fun StatusRow(label: String, value: String, alert: Boolean = false) {
    ListItem(
        headlineContent = { Text(label) },
        trailingContent = {
            Text(
                value,
                fontWeight = FontWeight.SemiBold,
                color = if (alert) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
            )
        },
        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
    )
}

/**
 * This card is shared with the history and device settings pages. It fills the width and uses a 22
 * dp corner radius on the low surface container colour.
 */
@Composable
internal fun DiagnosticsCard(content: @Composable () -> Unit) {
    ElevatedCard(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.elevatedCardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
    ) {
        content()
    }
}

/** Top bar with title and back arrow over a column; [scrolls] is false when the content is a lazy list. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun DiagnosticsScaffold(
    title: Int,
    onBack: () -> Unit,
    actions: @Composable RowScope.() -> Unit = {},
    scrolls: Boolean = true,
    content: @Composable () -> Unit,
) {
    // The title is a string resource id. actions fill the top bar's trailing slot, which is empty
    // by default.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = stringResource(title),
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleLarge,
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // The back arrow only calls onBack, and the caller decides where that
                        // leads.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.action_back))
                    }
                },
                actions = actions,
            )
        },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .then(if (scrolls) Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp) else Modifier),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // When scrolls is true, the scroll is applied before the padding, so the padding
            // scrolls with the content. When it is false, neither scroll nor padding is added and
            // the content must supply its own. In both cases the children are spaced 12 dp apart.
            content()
        }
    }
}
