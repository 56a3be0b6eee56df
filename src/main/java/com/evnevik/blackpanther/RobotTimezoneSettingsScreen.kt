/*
 * The robot's timezone page and its picker. The page shows the connected robot's current zone,
 * the switch that keeps the robot on the phone's zone (turning it on sends the phone's zone at
 * once) and the way to the picker, which is open only while the switch is off. The picker lists
 * the popular group and one group per index letter, with an index rail that jumps by tap and by
 * drag, and a search over the catalogue; tapping a row sets that zone on the robot and goes back,
 * or shows the failure in a snackbar.
 */
package com.evnevik.blackpanther

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Shows the robot's current zone and the auto-sync switch; the picker itself is a separate screen
 * reached through onSelectTimezone.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RobotTimezoneSettingsScreen(
    device: SavedDevice,
    devices: DeviceLibrary,
    onBack: () -> Unit,
    onSelectTimezone: () -> Unit,
) {
    val context = LocalContext.current
    val phase by devices.connection.phase.collectAsState()
    // Only a session with this device counts as online.
    val connected = (phase as? PairingPhase.Connected)?.takeIf { it.serial == device.serial }
    // The reported zone is normalized by canonicalId; a null result leads to "未知" below, and when
    // the device is offline connected is null as well.
    val robotTimezoneId = RobotTimezoneCatalog.canonicalId(connected?.robotTimezone)
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // Keyed on the serial, so opening the page for another device reads that device's stored flag
    // again instead of keeping the previous one.
    var autoEnabled by remember(device.serial) { mutableStateOf(RobotTimezoneCatalog.isAutoEnabled(context, device.serial)) }
    // True while a phone-zone sync is in flight; it disables the switch so a second sync cannot
    // start.
    var syncing by remember { mutableStateOf(false) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = RobotTimezoneScreenSlots.deviceTimezoneTitle,
                navigationIcon = { IconButton(onClick = onBack, content = RobotTimezoneScreenSlots.backIcon) },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            DiagnosticsCard {
                ListItem(
                    headlineContent = { Text("当前时区") },
                    supportingContent = {
                        Text(
                            when {
                                // The offline case comes first, so an offline device shows "设备未连接"
                                // rather than "未知".
                                connected == null -> "设备未连接"
                                robotTimezoneId == null -> "未知"
                                else -> "$robotTimezoneId · ${RobotTimezoneCatalog.gmtOffsetString(robotTimezoneId)}"
                            },
                        )
                    },
                    trailingContent = {
                        Text(
                            RobotTimezoneCatalog.shortDisplayName(robotTimezoneId) ?: "—",
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.SemiBold,
                        )
                    },
                    colors = ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
                )
            }
            DiagnosticsCard {
                ListItem(
                    headlineContent = { Text("自动同步手机时区") },
                    supportingContent = { Text("开启后将手机当前时区设置到机器狗") },
                    trailingContent = {
                        Switch(
                            checked = autoEnabled,
                            enabled = connected != null && !syncing,
                            onCheckedChange = { on ->
                                if (!on) {
                                    // Turning the switch off changes only the stored flag; nothing
                                    // is sent to the robot.
                                    autoEnabled = false
                                    RobotTimezoneCatalog.setAutoEnabled(context, device.serial, false)
                                } else {
                                    // autoEnabled is not set here, so the switch stays off during
                                    // the request and turns on only after the robot accepts.
                                    syncing = true
                                    scope.launch {
                                        val outcome = devices.connection.syncPhoneTimezone()
                                        // Cleared before the outcome is examined, so the switch is
                                        // enabled again whether the sync succeeded or not.
                                        syncing = false
                                        // The switch stays off when the robot did not take the phone's zone.
                                        if (outcome.succeeded) {
                                            autoEnabled = true
                                            RobotTimezoneCatalog.setAutoEnabled(context, device.serial, true)
                                        }
                                        // The message is shown for both success and failure;
                                        // showSnackbar suspends until the snackbar is dismissed.
                                        snackbarHostState.showSnackbar(outcome.message)
                                    }
                                }
                            },
                        )
                    },
                    colors = ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
                )
                HorizontalDivider()
                // Clickable only while the device is connected and auto-sync is off; for example,
                // with auto-sync on the row shows the hint and does nothing on tap.
                ListItem(
                    headlineContent = { Text(stringResource(R.string.device_timezone_picker_title)) },
                    supportingContent = { Text(if (autoEnabled) "关闭自动同步后可手动选择" else "手动选择机器狗所在时区") },
                    trailingContent = { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null) },
                    colors = ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
                    modifier = Modifier.clickable(enabled = connected != null && !autoEnabled, onClick = onSelectTimezone),
                )
            }
        }
    }
}

/**
 * Offers two modes: a blank query shows the indexed sections with a letter rail, and any other
 * query shows a flat list of search matches.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RobotTimezonePickerScreen(
    device: SavedDevice,
    devices: DeviceLibrary,
    onBack: () -> Unit,
) {
    val phase by devices.connection.phase.collectAsState()
    // Same rule as on the settings page: only a session with this device's serial counts as
    // online.
    val connected = (phase as? PairingPhase.Connected)?.takeIf { it.serial == device.serial }
    val isOnline = connected != null
    val robotTimezoneId = RobotTimezoneCatalog.canonicalId(connected?.robotTimezone)
    val keyboard = LocalSoftwareKeyboardController.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // Holds the id of the zone whose request is pending; null when nothing is being applied.
    val applyingTimezoneId = remember { mutableStateOf<String?>(null) }
    // Saved with rememberSaveable, so the search text survives a configuration change, unlike the
    // scroll position of the search list.
    var query by rememberSaveable { mutableStateOf("") }
    val listState = rememberLazyListState()
    val activeScrubLetter = remember { mutableStateOf<String?>(null) }
    // Starts at 1 and is later held at 1 or more, so any division by the rail height can never
    // divide by zero.
    val railHeightPx = remember { mutableIntStateOf(1) }
    val sections = RobotTimezoneCatalog.indexedSections
    // Each section becomes a header followed by its rows; the header's position is where the rail
    // jumps to. Rows are keyed by section too, since the popular group repeats lettered entries.
    val (sectionStartIndexById, flatItems) = remember(sections) {
        // For each section id, its header's index in the flat list; the rail handlers and
        // jumpToSection look up scroll targets here.
        val starts = HashMap<String, Int>()
        val items = buildList {
            sections.forEach { section ->
                starts[section.id] = size
                add(TimezoneFlatItem.Header("header_${section.id}", section.headerTitle))
                // The first and last flags let TimezonePickerRowCard round only the outer corners
                // of each group; a section with a single option gets both.
                section.options.forEachIndexed { i, option ->
                    add(TimezoneFlatItem.Row("${section.id}_${option.id}", option, i == 0, i == section.options.lastIndex))
                }
            }
        }
        starts to items
    }
    // Recomputed only when the query changes; a whitespace-only query yields an empty list and,
    // since the branch below also tests isNotBlank, shows the indexed list instead of a no-match
    // card.
    val searchResults = remember(query) { if (query.isBlank()) emptyList() else RobotTimezoneCatalog.searchOptions(query) }
    // The tap and drag handlers are used as pointer-input blocks on the rail and are rebuilt only
    // when sections changes; they get the railHeightPx state object rather than its value, so
    // later size changes are still visible to them.
    val tapHandler = remember(sections) {
        RailTapHandler(sections, railHeightPx, sectionStartIndexById, scope, activeScrubLetter, listState)
    }
    val dragHandler = remember(sections) {
        RailDragHandler(activeScrubLetter, sections, railHeightPx, sectionStartIndexById, scope, listState)
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = RobotTimezoneScreenSlots.timezonePickerTitle,
                navigationIcon = { IconButton(onClick = onBack, content = RobotTimezoneScreenSlots.pickerBackIcon) },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { innerPadding ->
        Column(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
            // The clear button exists only while the query is non-empty, and it resets the query
            // to an empty string, which brings back the indexed list.
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                placeholder = RobotTimezoneScreenSlots.searchPlaceholder,
                leadingIcon = RobotTimezoneScreenSlots.searchIcon,
                trailingIcon = if (query.isEmpty()) null else {
                    { IconButton(onClick = { query = "" }, content = RobotTimezoneScreenSlots.clearSearchIcon) }
                },
                singleLine = true,
                shape = RoundedCornerShape(22.dp),
            )
            // Rows are still listed while offline, but selectTimezone returns at once without a
            // session.
            if (!isOnline) {
                Text(
                    "设备未连接，暂不能设置时区",
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            if (query.isNotBlank()) {
                val itemContent = TimezoneItemContent(
                    searchResults, searchResults, robotTimezoneId, isOnline, keyboard, scope, devices, onBack,
                    applyingTimezoneId, snackbarHostState,
                )
                // This list has no shared state, while listState is remembered outside both
                // branches, so the indexed list returns to its earlier position when the search is
                // cleared.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    if (searchResults.isEmpty()) {
                        // The single no-match card has a fixed key, since there are no options to
                        // take one from.
                        item(key = "no_match", content = RobotTimezoneScreenSlots.noMatchCardItem)
                    } else {
                        // Keys are the bare option ids, and Compose requires lazy keys to be
                        // unique, so a zone may appear at most once among the search results.
                        items(
                            count = searchResults.size,
                            key = TimezoneItemKeys({ _, option -> option.id }, searchResults),
                            contentType = TimezoneItemTypes(searchResults),
                        ) { index -> itemContent(this, index) }
                    }
                }
            } else {
                val itemContent = RobotTimezonePickerItemContent(
                    flatItems, robotTimezoneId, isOnline, keyboard, scope, devices, onBack,
                    applyingTimezoneId, snackbarHostState,
                )
                Box(modifier = Modifier.fillMaxSize()) {
                    // The 36 dp end padding keeps rows clear of the letter rail that is drawn over
                    // the list's right edge.
                    LazyColumn(
                        state = listState,
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(start = 16.dp, end = 36.dp, bottom = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        // Keys are "header_<section id>" or "<section id>_<option id>", so a zone
                        // that appears both in the popular group and under its letter still gets
                        // two distinct keys.
                        items(
                            count = flatItems.size,
                            key = TimezoneFlatItemKeys({ _, item -> item.key }, flatItems),
                            contentType = TimezoneFlatItemTypes(flatItems),
                        ) { index -> itemContent(this, index) }
                    }
                    // Every letter gets an equal share of the rail's height, so a touch's share of
                    // the rail height picks the section.
                    Column(
                        modifier = Modifier
                            .align(Alignment.CenterEnd)
                            .fillMaxHeight()
                            .padding(end = 6.dp, top = 8.dp, bottom = 8.dp)
                            .onSizeChanged { railHeightPx.intValue = it.height.coerceAtLeast(1) }
                            .pointerInput(sections, tapHandler)
                            .pointerInput(sections, dragHandler),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // Each letter's box has weight 1, so the rail height is split evenly; a
                        // 500 px rail with 20 sections gives each letter 25 px, whatever the
                        // letter's text width.
                        sections.forEach { section ->
                            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                                Text(
                                    section.indexTitle,
                                    style = MaterialTheme.typography.labelSmall,
                                    fontWeight = FontWeight.SemiBold,
                                    color = MaterialTheme.colorScheme.primary,
                                    modifier = Modifier.padding(horizontal = 4.dp),
                                )
                            }
                        }
                    }
                    // The bubble in the middle of the list shows while activeScrubLetter is
                    // non-null, which jumpToSection sets.
                    activeScrubLetter.value?.let { letter ->
                        Surface(
                            modifier = Modifier.align(Alignment.Center).size(64.dp),
                            shape = CircleShape,
                            color = MaterialTheme.colorScheme.primaryContainer,
                        ) {
                            Box(contentAlignment = Alignment.Center) {
                                Text(letter, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * One zone of the picker. Rows of a group are stacked as one card: the group's first row rounds
 * its top corners and its last row its bottom corners; the current zone carries a check, and the
 * zone being applied a spinner.
 */
@Composable
internal fun TimezonePickerRowCard(
    row: RobotTimezoneOption,
    firstInGroup: Boolean,
    lastInGroup: Boolean,
    isSelected: Boolean,
    isApplying: Boolean,
    rowEnabled: Boolean,
    onRowClick: () -> Unit,
) {
    // Rows in the middle of a group use 6 dp corners, so neighbouring cards read as one block,
    // while the group's outer edges use 22 dp.
    val top = if (firstInGroup) 22.dp else 6.dp
    val bottom = if (lastInGroup) 22.dp else 6.dp
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(topStart = top, topEnd = top, bottomStart = bottom, bottomEnd = bottom),
        color = if (isSelected) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        ListItem(
            headlineContent = { Text(row.cityName, fontWeight = if (isSelected) FontWeight.SemiBold else null) },
            supportingContent = { Text("${row.regionLabel} · ${row.offsetLabel}") },
            trailingContent = {
                when {
                    // The pending state takes priority: if the current zone is picked again, its
                    // row shows the spinner instead of the check.
                    isApplying -> CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                    isSelected -> Icon(Icons.Filled.Check, contentDescription = "当前时区", tint = MaterialTheme.colorScheme.primary)
                }
            },
            colors = ListItemDefaults.colors(containerColor = Color.Transparent),
            modifier = Modifier.clickable(enabled = rowEnabled, onClick = onRowClick),
        )
    }
}

/**
 * Sets the picked zone on the robot. While the robot has not answered, applyingTimezoneId holds the
 * zone, which keeps every row disabled; on success the picker closes, on failure a snackbar tells
 * why.
 */
internal fun selectTimezone(
    isOnline: Boolean,
    keyboard: SoftwareKeyboardController?,
    scope: CoroutineScope,
    applyingTimezoneId: MutableState<String?>,
    devices: DeviceLibrary,
    onBack: () -> Unit,
    snackbarHostState: SnackbarHostState,
    option: RobotTimezoneOption,
) {
    // Offline taps change no state, so no row starts spinning.
    if (!isOnline) return
    keyboard?.hide()
    applyingTimezoneId.value = option.id
    scope.launch {
        // Sends both the zone id and the option's country code; the call suspends until the
        // robot's outcome is returned.
        val outcome = devices.connection.setRobotTimezone(option.id, option.countryCode)
        // Cleared whatever the outcome, so on failure the rows come back and the user can pick
        // again.
        applyingTimezoneId.value = null
        // On success onBack closes the picker; on failure the picker stays open with the reason in
        // a snackbar.
        if (outcome.succeeded) onBack() else snackbarHostState.showSnackbar(outcome.message)
    }
}

/** Shows the section's letter over the list and scrolls the list to the section's header. */
internal fun jumpToSection(
    sectionStartIndexById: HashMap<String, Int>,
    scope: CoroutineScope,
    activeScrubLetter: MutableState<String?>,
    listState: LazyListState,
    section: RobotTimezoneSection,
) {
    // The letter is set before the lookup, so a section with no recorded start still shows its
    // bubble but does not scroll.
    activeScrubLetter.value = section.indexTitle
    val index = sectionStartIndexById[section.id] ?: return
    // scrollToItem jumps without animation; it is a suspend function, so it runs in the given
    // scope.
    scope.launch { listState.scrollToItem(index) }
}
