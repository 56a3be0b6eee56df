/*
 * Draws the empty state of the devices tab: full-bleed artwork, a surface-coloured scrim over it,
 * a header, and a block of add actions pinned to the bottom of the viewport. Every add path calls
 * onAdd with a string resource id that names the chosen method (scan, album or manual), and the
 * Wi-Fi entry calls onWifi instead. EmptyDevicesScreen owns the layout and the status bar
 * appearance. It places DevicesHeader at the top and DeviceEmptyActions at the bottom. The whole
 * stack scrolls vertically, so short or landscape screens can still reach every button.
 */
package com.evnevik.blackpanther

import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat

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
