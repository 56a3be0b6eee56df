/*
 * Draws the empty state of the devices tab: full-bleed artwork, a surface-coloured scrim over it,
 * a header, and a block of add actions pinned to the bottom of the viewport. Every add path calls
 * onAdd with a string resource id that names the chosen method (scan, album or manual), and the
 * Wi-Fi entry calls onWifi instead. EmptyDevicesScreen owns the layout and the status bar
 * appearance. It places DevicesHeader at the top and DeviceEmptyActions at the bottom. The whole
 * stack scrolls vertically, so short or landscape screens can still reach every button.
 * DevicesScreen shows that empty state or the saved devices, and hosts the add, photo, pairing
 * and all-devices sheets (SheetMode) with the top-level actions their callback classes call.
 */
package com.evnevik.blackpanther

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import kotlinx.coroutines.ensureActive

/**
 * The insets are applied as padding inside the scrolling column, not to the artwork, so the image
 * and scrim extend under the system bars while the text and buttons stay clear of them.
 */
@Composable
fun EmptyDevicesScreen(
    modifier: Modifier,
    insets: PaddingValues,
    onAdd: (Int) -> Unit,
    onWifi: () -> Unit,
) {
    // LocalActivity can be null, for example outside an Activity; the controller is then null and
    // the effect below changes nothing.
    val activity = LocalActivity.current
    // Used both for the scrim alphas and as an effect key, so a theme switch disposes and re-runs
    // the status bar effect.
    val dark = isSystemInDarkTheme()
    val surface = MaterialTheme.colorScheme.surface
    // Dark status bar icons over the light artwork; the previous appearance is restored on dispose.
    DisposableEffect(activity, dark) {
        val window = activity?.window
        val controller = window?.let { WindowCompat.getInsetsController(it, it.decorView) }
        // Captured before the override so onDispose can put it back; it falls back to false when
        // there is no controller.
        val previous = controller?.isAppearanceLightStatusBars ?: false
        controller?.isAppearanceLightStatusBars = true
        onDispose { controller?.isAppearanceLightStatusBars = previous }
    }
    BoxWithConstraints(modifier = modifier) {
        // Read here, outside verticalScroll, because inside the scroll the height constraint is
        // unbounded; the Column below uses it as its minimum height.
        val viewportHeight = maxHeight
        // In landscape, the bias of -0.5 places the crop window halfway between centre and top, so
        // the cropped image keeps more of the artwork's upper part; portrait crops evenly around
        // the centre.
        val imageAlignment =
            if (maxWidth > maxHeight) BiasAlignment(0f, -0.5f) else Alignment.Center
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            contentAlignment = Alignment.TopStart,
        ) {
            // Both the image and the scrim use matchParentSize, so they do not size the Box; the
            // Column does, and the artwork then covers the full scrolled height.
            Image(
                painter = painterResource(R.drawable.device_empty_hero),
                contentDescription = null,
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.Crop,
                alignment = imageAlignment,
            )
            // The top 45% stays fully transparent, then the surface colour ramps up toward the
            // bottom so the action text reads against it; dark theme uses slightly stronger
            // alphas, for example 0.78 instead of 0.72 at the 68% stop.
            Box(
                Modifier
                    .matchParentSize()
                    .background(
                        Brush.verticalGradient(
                            0.45f to surface.copy(alpha = 0f),
                            0.68f to surface.copy(alpha = if (dark) 0.78f else 0.72f),
                            0.86f to surface.copy(alpha = if (dark) 0.94f else 0.9f),
                            1f to surface.copy(alpha = if (dark) 0.98f else 0.96f),
                        ),
                    ),
            )
            // The minimum height equal to the viewport lets SpaceBetween push the header to the
            // top and the actions to the bottom; when content is taller than the viewport it
            // simply scrolls.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = viewportHeight)
                    .padding(insets)
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.Start,
            ) {
                DevicesHeader(onAdd = onAdd, onArtwork = true)
                Column {
                    // Keeps at least 120dp between the header and the actions when the viewport is
                    // too short for SpaceBetween to add a gap.
                    Spacer(Modifier.height(120.dp))
                    DeviceEmptyActions(
                        onAdd = onAdd,
                        onWifi = onWifi,
                    )
                }
            }
        }
    }
}

@Composable
fun DevicesHeader(
    onAdd: (Int) -> Unit,
    onArtwork: Boolean = true,
) {
    // On the artwork the title uses a fixed near-black regardless of theme, matching the dark
    // status bar icons; off it, the theme's onSurface is used.
    val titleColor =
        if (onArtwork) Color(0xFF111315) else MaterialTheme.colorScheme.onSurface
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp, bottom = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = stringResource(R.string.tab_devices),
            style = MaterialTheme.typography.headlineLarge,
            fontWeight = FontWeight.Bold,
            color = titleColor,
            modifier = Modifier.semantics { heading() },
        )
        // Reports device_scan, the same id as the primary scan button, so both lead to the same
        // add flow.
        FilledTonalIconButton(
            onClick = { onAdd(R.string.device_scan) },
            colors = if (onArtwork) {
                // A translucent white container with a dark icon keeps the button visible over the
                // light artwork.
                IconButtonDefaults.filledTonalIconButtonColors(
                    containerColor = Color.White.copy(alpha = 0.75f),
                    contentColor = Color(0xFF111315),
                )
            } else {
                IconButtonDefaults.filledTonalIconButtonColors()
            },
        ) {
            Icon(Icons.Filled.Add, stringResource(R.string.device_add))
        }
    }
}

@Composable
private fun DeviceEmptyActions(
    onAdd: (Int) -> Unit,
    onWifi: () -> Unit,
) {
    // The 12dp spacing plus the 4dp spacer below gives 16dp between the hint text and the primary
    // button.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                text = stringResource(R.string.device_empty_title),
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.onSurface,
                modifier = Modifier.semantics { heading() },
            )
            Text(
                text = stringResource(R.string.device_empty_hint),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Spacer(Modifier.height(4.dp))
        // The primary button is at least 52dp tall, taller than the 48dp minimum of the tonal
        // buttons below.
        Button(
            onClick = { onAdd(R.string.device_scan) },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 52.dp),
        ) {
            Icon(painterResource(R.drawable.ic_devices), contentDescription = null)
            Spacer(Modifier.width(8.dp))
            // Labels are kept to a single unwrapped line, so a long translation is cut off instead
            // of growing the button.
            Text(
                text = stringResource(R.string.device_primary_scan),
                maxLines = 1,
                softWrap = false,
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both tonal buttons use weight(1f), so each takes half of the row width left after
            // the 12dp gap.
            FilledTonalButton(
                onClick = { onAdd(R.string.device_album) },
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 48.dp),
            ) {
                Icon(Icons.Filled.Photo, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                Text(
                    text = stringResource(R.string.device_album),
                    maxLines = 1,
                    softWrap = false,
                )
            }
            FilledTonalButton(
                onClick = { onAdd(R.string.device_manual) },
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 48.dp),
            ) {
                Icon(Icons.Filled.Keyboard, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                Text(
                    text = stringResource(R.string.device_manual),
                    maxLines = 1,
                    softWrap = false,
                )
            }
        }
        // Centred, unlike the start-aligned content above. It calls onWifi rather than onAdd, so
        // it passes no resource id.
        TextButton(onClick = onWifi, modifier = Modifier.align(Alignment.CenterHorizontally)) {
            Icon(Icons.Filled.Wifi, contentDescription = null)
            Spacer(Modifier.width(4.dp))
            Text(
                text = stringResource(R.string.wifi_hotspot_title),
                maxLines = 1,
                softWrap = false,
            )
        }
    }
}

/**
 * The devices tab. Every piece of sheet state is a MutableState held here and handed as the holder
 * itself to the action classes (StartAlbumAction, DismissAllAction, ...), so what they write is
 * what the sheets read. Pairing goes through devices.connect; DeviceLibrary saves the device once
 * its phase is Connected, and the list below follows devices.saved.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DevicesScreen(
    modifier: Modifier,
    innerPadding: PaddingValues,
    devices: DeviceLibrary,
    onOpenDevice: (SavedDevice) -> Unit,
    onOpenDeviceDiagnostics: (SavedDevice) -> Unit,
    onOpenDeviceSettings: (SavedDevice) -> Unit,
) {
    val context = LocalContext.current
    val phase by devices.connection.phase.collectAsState()
    val sheetMode = remember { mutableStateOf(SheetMode.None) }
    val addTab = remember { mutableStateOf(AddDeviceTab.Scan) }
    // The serial being paired (empty when none) and the Wi-Fi name read beside it, if any.
    val activeSerial = remember { mutableStateOf("") }
    val activeWifiName = remember { mutableStateOf<String?>(null) }
    // The connected serial that the pairing replaces, empty when nothing was connected.
    val pendingSwitchFrom = remember { mutableStateOf("") }
    // Set when a sheet was opened from the all-devices sheet, which closing it then returns to.
    val returnToAllDevices = remember { mutableStateOf(false) }
    val photo = remember { mutableStateOf<Uri?>(null) }
    val photoPreview = remember { mutableStateOf<Bitmap?>(null) }
    val photoError = remember { mutableStateOf<String?>(null) }
    val reviewCandidates = remember { mutableStateOf(emptyList<RecognizedSerial>()) }
    // True while the system photo picker is in front; the scanner stays paused meanwhile.
    val selectingSystemAlbum = remember { mutableStateOf(false) }

    val dismissSheetOnly = remember(devices) {
        DismissSheetOnlyAction(devices, activeSerial, photo, photoError, pendingSwitchFrom, sheetMode, returnToAllDevices)
    }
    val cancelPairing = remember(devices) {
        DismissSheetOnlyAction(devices, activeSerial, photo, photoError, pendingSwitchFrom, sheetMode, returnToAllDevices)
    }
    val pickerCancelled = remember(devices) {
        DismissSheetOnlyAction(devices, activeSerial, photo, photoError, pendingSwitchFrom, sheetMode, returnToAllDevices)
    }
    val dismissAll = remember(devices) {
        DismissAllAction(devices, activeSerial, photo, photoError, pendingSwitchFrom, returnToAllDevices, sheetMode, photoPreview, reviewCandidates, activeWifiName)
    }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        selectingSystemAlbum.value = false
        if (uri == null) {
            pickerCancelled()
        } else {
            photo.value = uri
            sheetMode.value = SheetMode.ReadingPhoto
        }
    }
    val openAlbum = StartAlbumAction(photoError, photoPreview, reviewCandidates, sheetMode, picker, selectingSystemAlbum)
    val openAlbumFromScanner = StartAlbumAction(photoError, photoPreview, reviewCandidates, sheetMode, picker, selectingSystemAlbum)
    val openSystemAlbum = OpenSystemAlbumAction(picker, sheetMode, selectingSystemAlbum, photoError)
    val openWifi = remember(context) { OpenWifiAction(context) }

    // Replaces the connected robot, if any, with the one being paired: RobotPairing ignores a new
    // serial while another is active unless it is named as the one replaced.
    val startPairing: (String, String?) -> Unit = { serial, wifiName ->
        val current = devices.connection.phase.value
        val connected = when (current) {
            is PairingPhase.Connected, is PairingPhase.Reconnecting -> current.serial
            else -> null
        }
        activeSerial.value = serial
        activeWifiName.value = wifiName
        pendingSwitchFrom.value = connected?.takeIf { it != serial }.orEmpty()
        sheetMode.value = SheetMode.Pairing
        devices.connect(serial, pendingSwitchFrom.value.ifEmpty { null })
    }
    val openAdd: (Int) -> Unit = { id ->
        if (id == R.string.device_album) {
            openAlbum()
        } else {
            addTab.value = if (id == R.string.device_manual) AddDeviceTab.Manual else AddDeviceTab.Scan
            sheetMode.value = SheetMode.AddEntry
        }
    }

    // serialFromPhoto runs once per picked photo; one candidate goes straight to pairing.
    LaunchedEffect(sheetMode.value, photo.value) {
        val uri = photo.value
        if (sheetMode.value != SheetMode.ReadingPhoto || uri == null) return@LaunchedEffect
        val outcome = runCatching { serialFromPhoto(context, uri) }.getOrNull()
        // A sheet closed meanwhile cancels this effect; the caught cancellation must not read as
        // an unreadable photo.
        ensureActive()
        photoPreview.value = outcome?.preview
        when (val result = outcome?.result) {
            is RecognitionResult.Single -> startPairing(result.candidate.value, result.candidate.wifiName)
            is RecognitionResult.Multiple -> {
                reviewCandidates.value = result.candidates
                sheetMode.value = SheetMode.Review
            }
            RecognitionResult.Missing -> {
                photoError.value = "照片中没有识别到设备 SN，请换一张清晰的铭牌照片，或手动输入"
                sheetMode.value = SheetMode.PhotoError
            }
            null -> {
                photoError.value = "无法读取这张照片，请重新选择"
                sheetMode.value = SheetMode.PhotoError
            }
        }
    }

    if (devices.saved.isEmpty()) {
        EmptyDevicesScreen(modifier = modifier, insets = innerPadding, onAdd = openAdd, onWifi = openWifi)
    } else {
        Column(
            modifier = modifier
                .padding(innerPadding)
                .padding(horizontal = 16.dp),
        ) {
            DevicesHeader(onAdd = openAdd, onArtwork = false)
            LazyColumn(
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                items(devices.saved, key = { it.serial }) { device ->
                    DeviceCard(
                        device = device,
                        phase = phase.takeIf { it.serial == device.serial },
                        onOpen = { onOpenDevice(device) },
                        onDiagnostics = { onOpenDeviceDiagnostics(device) },
                        onSettings = { onOpenDeviceSettings(device) },
                    )
                }
                item {
                    OutlinedButton(
                        onClick = { sheetMode.value = SheetMode.AllDevices },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text("全部设备（${devices.saved.size}）")
                    }
                }
            }
        }
    }

    if (sheetMode.value != SheetMode.None) {
        ModalBottomSheet(
            onDismissRequest = dismissSheetOnly,
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp)
                    .padding(bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                when (sheetMode.value) {
                    SheetMode.AddEntry -> AddEntrySheet(
                        tab = addTab,
                        paused = selectingSystemAlbum.value,
                        onSerial = startPairing,
                        onPickAlbum = openAlbumFromScanner,
                        onWifi = remember(context) { OpenWifiAction(context) },
                        onHotspot = remember(context) { OpenWifiAction(context) },
                    )
                    SheetMode.Album -> {
                        SheetTitle("从相册识别")
                        Text("请选择一张拍有机身 SN 码或铭牌的照片", color = MaterialTheme.colorScheme.onSurfaceVariant)
                        Button(onClick = openSystemAlbum, modifier = Modifier.fillMaxWidth()) { Text("打开相册") }
                    }
                    SheetMode.ReadingPhoto -> {
                        SheetTitle("正在识别照片")
                        PhotoPreview(photoPreview.value)
                        LinearProgressIndicator(Modifier.fillMaxWidth())
                    }
                    SheetMode.Review -> {
                        SheetTitle("识别到多个 SN")
                        PhotoPreview(photoPreview.value)
                        Text("请选择机身上的设备 SN", color = MaterialTheme.colorScheme.onSurfaceVariant)
                        reviewCandidates.value.forEach { candidate ->
                            ListItem(
                                headlineContent = { Text(candidate.value) },
                                supportingContent = candidate.wifiName?.let { { Text("热点 $it") } },
                                modifier = Modifier.clickable { startPairing(candidate.value, candidate.wifiName) },
                                colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                            )
                        }
                    }
                    SheetMode.PhotoError -> {
                        SheetTitle("未能识别")
                        PhotoPreview(photoPreview.value)
                        Text(photoError.value.orEmpty(), color = MaterialTheme.colorScheme.error)
                        Button(onClick = openSystemAlbum, modifier = Modifier.fillMaxWidth()) { Text("重新选择照片") }
                        TextButton(
                            onClick = {
                                addTab.value = AddDeviceTab.Manual
                                sheetMode.value = SheetMode.AddEntry
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text(stringResource(R.string.device_manual)) }
                    }
                    SheetMode.Pairing -> PairingSheet(
                        serial = activeSerial.value,
                        wifiName = activeWifiName.value,
                        switchingFrom = pendingSwitchFrom.value,
                        phase = phase.takeIf { it.serial == activeSerial.value },
                        onRetry = { devices.connect(activeSerial.value, pendingSwitchFrom.value.ifEmpty { null }) },
                        onCancel = cancelPairing,
                        onDone = dismissAll,
                    )
                    SheetMode.AllDevices -> {
                        SheetTitle("全部设备")
                        devices.saved.forEach { device ->
                            val devicePhase = phase.takeIf { it.serial == device.serial }
                            ListItem(
                                headlineContent = { Text(device.model ?: "机器狗") },
                                supportingContent = { Text("SN ${device.serial} · ${statusLabel(devicePhase)}") },
                                colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                                trailingContent = {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        if (devicePhase == null || devicePhase is PairingPhase.Failed) {
                                            TextButton(onClick = {
                                                returnToAllDevices.value = true
                                                startPairing(device.serial, null)
                                            }) { Text(if (phase is PairingPhase.Connected) "切换" else "连接") }
                                        }
                                        IconButton(onClick = { devices.remove(device.serial) }) {
                                            Icon(Icons.Outlined.Delete, contentDescription = "删除 ${device.serial}")
                                        }
                                    }
                                },
                            )
                        }
                        Button(
                            onClick = {
                                returnToAllDevices.value = true
                                addTab.value = AddDeviceTab.Scan
                                sheetMode.value = SheetMode.AddEntry
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text(stringResource(R.string.device_add)) }
                    }
                    SheetMode.None -> Unit
                }
            }
        }
    }
}

@Composable
private fun SheetTitle(text: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.titleLarge,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.semantics { heading() },
    )
}

@Composable
private fun PhotoPreview(preview: Bitmap?) {
    if (preview == null) return
    Image(
        bitmap = preview.asImageBitmap(),
        contentDescription = null,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 220.dp)
            .clip(RoundedCornerShape(16.dp)),
        contentScale = ContentScale.Fit,
    )
}

/**
 * The two add tabs: the live scanner, and a serial field that accepts only what
 * DeviceSerial.input accepts, so an empty or malformed serial never reaches pairing.
 */
@Composable
private fun AddEntrySheet(
    tab: MutableState<AddDeviceTab>,
    paused: Boolean,
    onSerial: (String, String?) -> Unit,
    onPickAlbum: () -> Unit,
    onWifi: () -> Unit,
    onHotspot: () -> Unit,
) {
    SheetTitle(stringResource(R.string.device_add))
    PrimaryTabRow(selectedTabIndex = tab.value.ordinal) {
        AddDeviceTab.entries.forEach { entry ->
            Tab(
                selected = tab.value == entry,
                onClick = { tab.value = entry },
                text = { Text(entry.label) },
            )
        }
    }
    when (tab.value) {
        AddDeviceTab.Scan -> InlineScannerStage(
            modifier = Modifier.height(460.dp),
            paused = paused,
            onSerial = { onSerial(it.value, it.wifiName) },
            onPickAlbum = onPickAlbum,
            onSwitchManual = { tab.value = AddDeviceTab.Manual },
            onWifi = onWifi,
        )
        AddDeviceTab.Manual -> {
            var text by rememberSaveable { mutableStateOf("") }
            val serial = DeviceSerial.input(text)
            val malformed = text.isNotBlank() && serial == null
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("设备 SN") },
                supportingText = {
                    Text(if (malformed) "SN 格式不正确，只能包含字母、数字、点、下划线和连字符" else "见机身铭牌上的 SN 编号")
                },
                isError = malformed,
                singleLine = true,
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { serial?.let { onSerial(it, null) } }),
            )
            Button(
                onClick = { serial?.let { onSerial(it, null) } },
                enabled = serial != null,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("连接") }
            TextButton(onClick = onHotspot, modifier = Modifier.fillMaxWidth()) {
                Icon(Icons.Filled.Wifi, contentDescription = null)
                Spacer(Modifier.width(4.dp))
                Text(stringResource(R.string.wifi_hotspot_title))
            }
        }
    }
}

/**
 * Pairing progress in three steps read from the phase of the serial being paired: a phase of
 * another serial (the old one, before RobotPairing takes the new serial) counts as the first step.
 */
@Composable
private fun PairingSheet(
    serial: String,
    wifiName: String?,
    switchingFrom: String,
    phase: PairingPhase?,
    onRetry: () -> Unit,
    onCancel: () -> Unit,
    onDone: () -> Unit,
) {
    val failed = phase as? PairingPhase.Failed
    val reached = when (phase) {
        is PairingPhase.Syncing -> 1
        is PairingPhase.Connected, is PairingPhase.Reconnecting -> pairingSteps.size
        is PairingPhase.Failed -> when (phase.stage) {
            FailureStage.Connecting -> 0
            FailureStage.WaitingForStatus -> 1
            FailureStage.Disconnected -> 2
        }
        else -> 0
    }
    SheetTitle(
        when {
            failed != null -> "连接失败"
            reached == pairingSteps.size -> "已连接"
            else -> "正在连接设备"
        },
    )
    Text(
        text = buildString {
            append("SN $serial")
            wifiName?.let { append(" · 热点 $it") }
            if (switchingFrom.isNotEmpty()) append("\n将断开 $switchingFrom")
        },
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    pairingSteps.forEachIndexed { index, label ->
        val state = when {
            index < reached -> StepState.Done
            index == reached -> StepState.Active
            else -> StepState.Pending
        }
        PairingStep(label, state, failed = failed != null)
    }
    when {
        failed != null -> {
            Text(failed.reason, color = MaterialTheme.colorScheme.error)
            Button(onClick = onRetry, modifier = Modifier.fillMaxWidth()) { Text("重试") }
            TextButton(onClick = onCancel, modifier = Modifier.fillMaxWidth()) { Text("关闭") }
        }
        reached == pairingSteps.size ->
            Button(onClick = onDone, modifier = Modifier.fillMaxWidth()) { Text("完成") }
        else -> TextButton(onClick = onCancel, modifier = Modifier.fillMaxWidth()) { Text("取消") }
    }
}

private val pairingSteps = listOf("连接设备", "同步设备状态", "完成配对")

@Composable
private fun PairingStep(label: String, state: StepState, failed: Boolean) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        when {
            state == StepState.Done ->
                Icon(Icons.Filled.CheckCircle, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            state == StepState.Active && failed ->
                Icon(Icons.Filled.Error, contentDescription = null, tint = MaterialTheme.colorScheme.error)
            state == StepState.Active ->
                CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
            else ->
                Icon(Icons.Outlined.RadioButtonUnchecked, contentDescription = null, tint = MaterialTheme.colorScheme.outline)
        }
        Text(
            text = label,
            color = if (state == StepState.Pending) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface,
        )
    }
}

/** phase is the pairing phase when it belongs to this device, else null. */
private fun statusLabel(phase: PairingPhase?): String = when (phase) {
    is PairingPhase.Connected -> phase.battery?.let { "已连接 · 电量 $it%" } ?: "已连接"
    is PairingPhase.Reconnecting -> "重新连接中"
    is PairingPhase.Connecting, is PairingPhase.Syncing -> "连接中"
    is PairingPhase.Failed -> "连接失败"
    else -> "未连接"
}

@Composable
private fun DeviceCard(
    device: SavedDevice,
    phase: PairingPhase?,
    onOpen: () -> Unit,
    onDiagnostics: () -> Unit,
    onSettings: () -> Unit,
) {
    ElevatedCard(onClick = onOpen, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(device.model ?: "机器狗", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            Text("SN ${device.serial}", color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(
                text = statusLabel(phase),
                style = MaterialTheme.typography.labelLarge,
                color = if (phase is PairingPhase.Connected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilledTonalButton(onClick = onOpen) { Text("控制") }
                TextButton(onClick = onDiagnostics) { Text("诊断") }
                TextButton(onClick = onSettings) { Text(stringResource(R.string.device_settings_title)) }
            }
        }
    }
}

/** Starts the album path from scratch: the old photo's result is cleared and the picker opens. */
internal fun devicesScreenOpenAlbum(
    photoError: MutableState<String?>,
    photoPreview: MutableState<Bitmap?>,
    reviewCandidates: MutableState<List<RecognizedSerial>>,
    sheetMode: MutableState<SheetMode>,
    picker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    selectingSystemAlbum: MutableState<Boolean>,
) {
    photoPreview.value = null
    reviewCandidates.value = emptyList()
    devicesScreenOpenSystemAlbum(picker, sheetMode, selectingSystemAlbum, photoError)
}

/** The same start for a holder whose error is never null: "" means no error. */
internal fun openAlbum(
    photoError: MutableState<String>,
    photoPreview: MutableState<Bitmap?>,
    reviewCandidates: MutableState<List<RecognizedSerial>>,
    sheetMode: MutableState<SheetMode>,
    picker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    selectingSystemAlbum: MutableState<Boolean>,
) {
    photoError.value = ""
    devicesScreenOpenAlbum(mutableStateOf(null), photoPreview, reviewCandidates, sheetMode, picker, selectingSystemAlbum)
}

/** Opens the system photo picker (images only) over the album sheet. */
internal fun devicesScreenOpenSystemAlbum(
    picker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    sheetMode: MutableState<SheetMode>,
    selectingSystemAlbum: MutableState<Boolean>,
    photoError: MutableState<String?>,
) {
    photoError.value = null
    sheetMode.value = SheetMode.Album
    selectingSystemAlbum.value = true
    picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
}

/** Opens the system Wi-Fi settings, where the phone can join the robot's hotspot. */
internal fun devicesScreenOpenWifi(context: Context) {
    val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
    if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(intent)
}

internal fun openWifi(context: Context) = devicesScreenOpenWifi(context)

/**
 * Closes the current sheet, cancelling a pairing that has not connected yet, and goes back to the
 * all-devices sheet when the closed one was opened from there.
 */
internal fun devicesScreenDismissSheetOnly(
    devices: DeviceLibrary,
    activeSerial: MutableState<String>,
    photo: MutableState<Uri?>,
    photoError: MutableState<String?>,
    pendingSwitchFrom: MutableState<String>,
    sheetMode: MutableState<SheetMode>,
    returnToAllDevices: MutableState<Boolean>,
) {
    if (activeSerial.value.isNotEmpty()) devices.connection.cancelPending(activeSerial.value)
    activeSerial.value = ""
    photo.value = null
    photoError.value = null
    pendingSwitchFrom.value = ""
    sheetMode.value = if (returnToAllDevices.value) SheetMode.AllDevices else SheetMode.None
    returnToAllDevices.value = false
}

/** Closes every sheet, the all-devices one included, and forgets the photo and its candidates. */
internal fun devicesScreenDismissAll(
    devices: DeviceLibrary,
    activeSerial: MutableState<String>,
    photo: MutableState<Uri?>,
    photoError: MutableState<String?>,
    pendingSwitchFrom: MutableState<String>,
    returnToAllDevices: MutableState<Boolean>,
    sheetMode: MutableState<SheetMode>,
    photoPreview: MutableState<Bitmap?>,
    reviewCandidates: MutableState<List<RecognizedSerial>>,
    activeWifiName: MutableState<String?>,
) {
    returnToAllDevices.value = false
    devicesScreenDismissSheetOnly(devices, activeSerial, photo, photoError, pendingSwitchFrom, sheetMode, returnToAllDevices)
    photoPreview.value = null
    reviewCandidates.value = emptyList()
    activeWifiName.value = null
}
