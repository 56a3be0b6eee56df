/*
 * Builds the app's root screen: a themed home with a bottom tab bar, plus full-screen detail pages
 * for a single device drawn in its place. Navigation rests on three saveable values: the active
 * tab, the detail page type and the serial of the device that page shows. Child screens change
 * these only through the callbacks handed to them. A lifecycle observer tells the device library
 * when the app is visible, and the library's settings flow picks the light, dark or system theme.
 * Page changes animate by comparing the depth of the old and new detail types.
 */
package com.evnevik.blackpanther

import android.os.Build
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

@Composable
fun HomeTabs(devices: DeviceLibrary) {
    // rememberSaveable keeps the tab, detail page and serial across configuration changes and
    // state restoration, so the user comes back to the same page.
    var activeTab by rememberSaveable { mutableStateOf(HomeTab.Devices) }
    var detailType by rememberSaveable { mutableStateOf(DetailScreenType.None) }
    var detailSerial by rememberSaveable { mutableStateOf<String?>(null) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on both the lifecycle owner and the library, so if either changes the old observer is
    // removed and a fresh one is registered. Without onDispose the observer would outlive this
    // composition.
    DisposableEffect(lifecycleOwner, devices) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // ON_START and ON_STOP bracket the time the UI is visible, so the library is in
                // the foreground only while the app can be seen.
                Lifecycle.Event.ON_START -> devices.onForeground()
                Lifecycle.Event.ON_STOP -> devices.onBackground()
                else -> Unit
            }
        }
        // A newly added observer is sent the events up to the lifecycle's current state. If the
        // owner is already started, onForeground therefore runs right away.
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // The active tab's label is used below as the pane title for accessibility services.
    val title = stringResource(activeTab.label)
    // collectAsState recomposes on every settings emission, so a change of appearance mode
    // restyles the whole tree at once.
    val appSettings by devices.settings.state.collectAsState()
    val systemDark = isSystemInDarkTheme()
    val darkTheme = when (appSettings.appearanceMode) {
        AppAppearanceMode.Light -> false
        AppAppearanceMode.Dark -> true
        AppAppearanceMode.System -> systemDark
    }
    // Dynamic, wallpaper-based colours need Android 12 (API 31). Older versions fall back to the
    // default Material light or dark scheme.
    val colorScheme = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val context = LocalContext.current
        if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
    } else {
        if (darkTheme) darkColorScheme() else lightColorScheme()
    }
    // If the serial is no longer among the saved devices, a bare entry is built so the detail page
    // still has a device. For example, serial "A1" missing from the list gives SavedDevice(serial
    // = "A1", model = null).
    val selectedDetailDevice = detailSerial?.let { serial ->
        devices.saved.firstOrNull { it.serial == serial }
            ?: SavedDevice(serial = serial, model = null)
    }
    // With no serial the detail type is forced to None, so every detail type travels with its
    // device. The page being left keeps that pair through its exit after back clears the serial,
    // which the non-null assertions in every detail branch depend on.
    val activeDetailType = if (selectedDetailDevice == null) DetailScreenType.None else detailType

    MaterialTheme(colorScheme = colorScheme) {
        // Only moves between detail types animate here. Switching tabs inside the None branch
        // swaps content with no transition.
        AnimatedContent(
            targetState = activeDetailType to selectedDetailDevice,
            contentKey = { it.first },
            transitionSpec = {
                if (targetState.first == DetailScreenType.Control || initialState.first == DetailScreenType.Control) {
                    // The control screen is entered and left with no animation. Otherwise a deeper
                    // page slides in from the right by a fifth of its width while the old one
                    // drifts left by a tenth. For a 1000 px width, that is +200 px in and -100 px
                    // out. Going back mirrors this.
                    EnterTransition.None togetherWith ExitTransition.None
                } else if (targetState.first.depth > initialState.first.depth) {
                    (slideInHorizontally(tween(240)) { it / 5 } + fadeIn(tween(220))) togetherWith
                        (slideOutHorizontally(tween(220)) { -it / 10 } + fadeOut(tween(180)))
                } else {
                    (slideInHorizontally(tween(220)) { -it / 10 } + fadeIn(tween(200))) togetherWith
                        (slideOutHorizontally(tween(220)) { it / 5 } + fadeOut(tween(180)))
                }
            },
            label = "root_navigation",
        ) { (type, selectedDetailDevice) ->
        when (type) {
        // Leaving control clears both the type and the serial, returning straight to the home
        // tabs.
        DetailScreenType.Control -> {
            RobotControlScreen(
                device = selectedDetailDevice!!,
                devices = devices,
                onBack = { detailType = DetailScreenType.None; detailSerial = null },
            )
        }

        // Opening history keeps the serial, so the history page shows the same device.
        DetailScreenType.Diagnostics -> {
            DiagnosticsScreen(
                device = selectedDetailDevice!!,
                devices = devices,
                onBack = { detailType = DetailScreenType.None; detailSerial = null },
                onOpenHistory = { detailType = DetailScreenType.DiagnosticsHistory },
            )
        }

        DetailScreenType.DiagnosticsHistory -> {
            DiagnosticsHistoryScreen(
                device = selectedDetailDevice!!,
                devices = devices,
                onBack = { detailType = DetailScreenType.Diagnostics },
            )
        }

        // Reboot and reset close the settings page and clear the serial, just as back does.
        DetailScreenType.DeviceSettings -> {
            DeviceSettingsScreen(
                device = selectedDetailDevice!!,
                devices = devices,
                onBack = { detailType = DetailScreenType.None; detailSerial = null },
                onOpenWifi = { detailType = DetailScreenType.RobotWifi },
                onOpenHotspot = { detailType = DetailScreenType.RobotHotspot },
                onOpenTimezone = { detailType = DetailScreenType.RobotTimezone },
                onReboot = { detailType = DetailScreenType.None; detailSerial = null },
                onReset = { detailType = DetailScreenType.None; detailSerial = null },
            )
        }

        // The Wi-Fi, hotspot and timezone pages all return to the device settings page and keep
        // the serial.
        DetailScreenType.RobotWifi -> {
            RobotWifiSettingsScreen(
                device = selectedDetailDevice!!,
                devices = devices,
                onBack = { detailType = DetailScreenType.DeviceSettings },
            )
        }

        DetailScreenType.RobotHotspot -> {
            RobotHotspotSettingsScreen(
                device = selectedDetailDevice!!,
                devices = devices,
                onBack = { detailType = DetailScreenType.DeviceSettings },
            )
        }

        DetailScreenType.RobotTimezone -> {
            RobotTimezoneSettingsScreen(
                device = selectedDetailDevice!!,
                devices = devices,
                onBack = { detailType = DetailScreenType.DeviceSettings },
                onSelectTimezone = { detailType = DetailScreenType.RobotTimezonePicker },
            )
        }

        // Back from the picker returns one level to the timezone page, not to device settings.
        DetailScreenType.RobotTimezonePicker -> {
            RobotTimezonePickerScreen(
                device = selectedDetailDevice!!,
                devices = devices,
                onBack = { detailType = DetailScreenType.RobotTimezone },
            )
        }

        DetailScreenType.None -> Scaffold(
            bottomBar = {
                NavigationBar {
                    // One bar item per HomeTab entry, in enum order. The icon has no content
                    // description because the text label beside it already names the tab.
                    HomeTab.entries.forEach { tab ->
                        val selected = activeTab == tab
                        NavigationBarItem(
                            selected = selected,
                            onClick = { activeTab = tab },
                            icon = {
                                Icon(
                                    imageVector = if (selected) tab.selectedIcon else tab.icon,
                                    contentDescription = null,
                                )
                            },
                            label = { Text(stringResource(tab.label)) },
                        )
                    }
                }
            },
        ) { innerPadding ->
            val screenModifier = Modifier.fillMaxSize().semantics { paneTitle = title }
            when (activeTab) {
                // Each open callback sets the serial and the type in the same handler, so the next
                // composition sees both and passes the None guard above.
                HomeTab.Devices -> DevicesScreen(
                    modifier = screenModifier,
                    innerPadding = innerPadding,
                    devices = devices,
                    onOpenDevice = { device -> detailSerial = device.serial; detailType = DetailScreenType.Control },
                    onOpenDeviceDiagnostics = { device -> detailSerial = device.serial; detailType = DetailScreenType.Diagnostics },
                    onOpenDeviceSettings = { device -> detailSerial = device.serial; detailType = DetailScreenType.DeviceSettings },
                )

                // The settings tab gets no navigation callbacks, so it cannot open a detail page.
                HomeTab.Settings -> AppSettingsScreen(
                    modifier = screenModifier,
                    innerPadding = innerPadding,
                    devices = devices,
                )
            }
        }
        }
        }
    }
}
