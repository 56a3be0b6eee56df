/*
 * Defines the home screen tabs, each pairing a label string resource with an outlined icon and a
 * filled icon for the selected state.
 */
package com.evnevik.blackpanther

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declaration order fixes the order of entries, so reordering constants changes any tab order
 * derived from it.
 */
internal enum class HomeTab(
    val label: Int,
    val icon: ImageVector,
    val selectedIcon: ImageVector
) {
    Devices(R.string.tab_devices, Icons.Outlined.Inventory2, Icons.Filled.Inventory2),
    Settings(R.string.tab_settings, Icons.Outlined.Settings, Icons.Filled.Settings)
}
