/*
 * The robot's Wi-Fi page: the network the robot is on, its saved networks and the ones it sees
 * nearby, each list ordered connected first, then by signal, then by SSID. Opening the page (and
 * its refresh action) reloads the lists with a scan. Tapping a network inspects it in a dialog
 * that joins it (with a password when it is secured and not saved), rejoins a saved one,
 * disconnects or forgets it. Each command's outcome message shows on the page, a failure in the
 * dialog too.
 */
package com.evnevik.blackpanther

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Wifi
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * One comparator built once and shared by both sections, so saved and nearby lists are sorted the
 * same way; each comparator wraps the next one as its constructor argument.
 */
private val wifiOrder = SsidComparator(SignalQualityComparator(ConnectedFirstComparator()))

/**
 * Works out whether this device is the one online, merges the robot's Wi-Fi state into a saved
 * list and a nearby list, and sends every dialog action through runCommand, which tracks busy and
 * the last outcome.
 */
@Composable
fun RobotWifiSettingsScreen(
    device: SavedDevice,
    devices: DeviceLibrary,
    onBack: () -> Unit,
) {
    val phase by devices.connection.phase.collectAsState()
    val wifi by devices.connection.wifiState.collectAsState()
    // Online only when the connection is Connected and its serial matches this device; while a
    // different robot is connected the page counts as offline, so refresh and all dialog commands
    // stay disabled.
    val isOnline = phase is PairingPhase.Connected && phase.serial == device.serial
    val scope = rememberCoroutineScope()
    // The network shown in the dialog; null means no dialog is open.
    var inspected by remember { mutableStateOf<InspectedWifiDetail?>(null) }
    // True while a command is running; it disables the dialog's action buttons so a second command
    // can't start on top of the first.
    var busy by remember { mutableStateOf(false) }

    // Keyed on isOnline, so the list loads each time the device comes online; a change of key
    // cancels a refresh still running from the previous launch.
    LaunchedEffect(isOnline) { if (isOnline) refreshWifiList(devices) }

    // The robot's status reports decide which network is current; the flags of an older scan may lag.
    val current = wifi.connectedSsid
    // Mutable so the current network can be added below when the saved list lacks it.
    val saved = wifi.savedNetworks.map { it.copy(isConnected = it.ssid == current) }.toMutableList()
    // Example: saved holds A and B and the status reports C, so C is added as connected and then
    // counts as saved, getting Forget and Disconnect in the dialog.
    if (current != null && saved.none { it.ssid == current }) {
        saved += RobotWifiNetwork(current, wifi.connectedSignal, isConnected = true)
    }
    // Includes a current network added above, so it never shows again in the nearby list.
    val savedSsids = saved.map { it.ssid }.toSet()
    // Each SSID appears in one section only, and no nearby row is marked connected, because the
    // current network always sits in the saved list.
    val nearby = wifi.nearbyNetworks.filter { it.ssid !in savedSsids }.map { it.copy(isConnected = false) }

    // A success closes the dialog; the message shows on the page and, for a failure, in the open dialog.
    var outcome by remember { mutableStateOf<DeviceCommandOutcome?>(null) }
    // The finally resets busy even when the command throws; outcome is set only when the command
    // returns.
    fun runCommand(command: suspend () -> DeviceCommandOutcome) {
        busy = true
        outcome = null
        scope.launch {
            val result = try { command() } finally { busy = false }
            outcome = result
            if (result.succeeded) inspected = null
        }
    }
    // Opening a network clears the last outcome, so an earlier failure doesn't show in the new
    // dialog or linger on the page.
    val inspect = { detail: InspectedWifiDetail -> inspected = detail; outcome = null }

    DiagnosticsScaffold(
        title = R.string.device_wifi_title,
        onBack = onBack,
        actions = {
            IconButton(
                onClick = { scope.launch { refreshWifiList(devices) } },
                enabled = isOnline && !wifi.isRefreshing,
            ) {
                Icon(Icons.Outlined.Refresh, contentDescription = stringResource(R.string.device_wifi_refresh))
            }
        },
    ) {
        Text(
            stringResource(R.string.device_wifi_instructions),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        if (!isOnline) Text("设备未连接，请先连接设备后再操作。", color = MaterialTheme.colorScheme.error)
        // Green-for-success or error colour; the message stays until the next command starts or
        // another network is opened.
        outcome?.let { Text(it.message, color = if (it.succeeded) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error) }
        if (wifi.isRefreshing || wifi.isScanning) LinearProgressIndicator(Modifier.padding(vertical = 4.dp))
        // The IP is added in full-width parentheses only when connectedIp is non-null.
        Text(
            if (current == null) "机器狗未连入 Wi-Fi" else "当前网络：$current" + (wifi.connectedIp?.let { "（$it）" } ?: ""),
            style = MaterialTheme.typography.titleSmall,
        )
        // Only the saved section gets the IP, since the connected row can only be there.
        WifiSection("已保存的网络", saved.sortedWith(wifiOrder), savedSsids, wifi.connectedIp, inspect)
        WifiSection("附近的网络", nearby.sortedWith(wifiOrder), savedSsids, null, inspect)
        // WifiSection draws nothing for an empty list, so this line is the only sign of an empty
        // nearby list, and only once a scan has loaded.
        if (wifi.hasLoadedScan && nearby.isEmpty()) Text("附近没有其他网络", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }

    // Every callback captures detail.ssid, so the command targets the network the dialog was
    // opened for.
    inspected?.let { detail ->
        WifiDetailDialog(
            detail = detail,
            failure = outcome?.takeIf { !it.succeeded }?.message,
            enabled = isOnline && !busy,
            onDismiss = { inspected = null },
            onConnect = { password -> runCommand { devices.connection.connectRobotWifi(detail.ssid, password) } },
            onConnectSaved = { runCommand { devices.connection.connectSavedRobotWifi(detail.ssid) } },
            onDisconnect = { runCommand { devices.connection.disconnectRobotWifi(detail.ssid) } },
            onForget = { runCommand { devices.connection.forgetRobotWifi(detail.ssid) } },
        )
    }
}

@Composable
private fun WifiSection(
    title: String,
    networks: List<RobotWifiNetwork>,
    savedSsids: Set<String>,
    connectedIp: String?,
    onInspect: (InspectedWifiDetail) -> Unit,
) {
    // An empty list draws neither its title nor its card.
    if (networks.isEmpty()) return
    Text(title, style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.primary)
    DiagnosticsCard {
        networks.forEachIndexed { index, network ->
            if (index > 0) HorizontalDivider()
            val detail = InspectedWifiDetail(
                ssid = network.ssid,
                isConnected = network.isConnected,
                isSaved = network.ssid in savedSsids,
                isSecured = network.isSecured,
                signalQuality = network.signalQuality,
                lanIp = if (network.isConnected) connectedIp else null,
            )
            // supportingContent is null when wifiSummary has nothing to show, so the row gets no
            // second line.
            ListItem(
                headlineContent = { Text(network.ssid) },
                supportingContent = wifiSummary(detail)?.let { { Text(it) } },
                leadingContent = { Icon(Icons.Outlined.Wifi, contentDescription = null) },
                trailingContent = if (network.isSecured) {
                    { Icon(Icons.Outlined.Lock, contentDescription = "已加密") }
                } else null,
                colors = ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
                modifier = Modifier.clickable { onInspect(detail) },
            )
        }
    }
}

/**
 * Example: connected at 80 with an IP gives "已连接 · 信号 80% · <ip>"; not connected with no signal
 * and no IP joins to an empty string and returns null.
 */
private fun wifiSummary(detail: InspectedWifiDetail): String? = listOfNotNull(
    "已连接".takeIf { detail.isConnected },
    detail.signalQuality?.let { "信号 $it%" },
    detail.lanIp,
).joinToString(" · ").ifEmpty { null }

@Composable
private fun WifiDetailDialog(
    detail: InspectedWifiDetail,
    failure: String?,
    enabled: Boolean,
    onDismiss: () -> Unit,
    onConnect: (String) -> Unit,
    onConnectSaved: () -> Unit,
    onDisconnect: () -> Unit,
    onForget: () -> Unit,
) {
    // Keyed on the SSID, so opening another network starts with an empty field.
    var password by remember(detail.ssid) { mutableStateOf("") }
    // A new network needs its password unless it is open; a saved one is rejoined with the robot's copy.
    val needsPassword = !detail.isSaved && detail.isSecured
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(detail.ssid) },
        text = {
            Column {
                wifiSummary(detail)?.let { Text(it) }
                // The field is hidden for a connected network, because its only action is
                // Disconnect.
                if (!detail.isConnected && needsPassword) {
                    OutlinedTextField(
                        value = password,
                        onValueChange = { password = it },
                        label = { Text("密码") },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        modifier = Modifier.padding(top = 8.dp),
                    )
                }
                failure?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(top = 8.dp)) }
            }
        },
        confirmButton = {
            Row {
                // Forget is offered next to the other action for any saved network, connected or
                // not.
                if (detail.isSaved) TextButton(onClick = onForget, enabled = enabled) { Text("忘记") }
                when {
                    // Connected gives Disconnect, saved gives a rejoin without a password, and
                    // anything else connects with the typed password; for an open network that
                    // password is the empty string, and the button is enabled without one.
                    detail.isConnected -> TextButton(onClick = onDisconnect, enabled = enabled) { Text("断开") }
                    detail.isSaved -> TextButton(onClick = onConnectSaved, enabled = enabled) { Text("连接") }
                    else -> TextButton(
                        onClick = { onConnect(password) },
                        enabled = enabled && (!needsPassword || password.isNotEmpty()),
                    ) { Text("连接") }
                }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}
