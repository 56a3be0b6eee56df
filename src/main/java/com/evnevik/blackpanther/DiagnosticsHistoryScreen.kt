/*
 * The diagnostics history of one device: the events that RobotDiagnosticsStore recorded for its
 * serial, newest first, grouped into one section per calendar day and drawn with an
 * EventVisualStyle that follows the event's kind, category and resolution. A HistoryFilter row
 * narrows the list to faults or status changes, and the top bar's clear action empties the
 * device's history through DeviceLibrary.clearDiagnosticHistory.
 */
package com.evnevik.blackpanther

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BatteryAlert
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.PanTool
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Reads this device's events from the shared history map, filters them by the chip selection and
 * groups the result into day sections. It then lays out the filter row, the day headers and the
 * event cards in one lazy list.
 */
@Composable
fun DiagnosticsHistoryScreen(
    device: SavedDevice,
    devices: DeviceLibrary,
    onBack: () -> Unit,
) {
    val history by devices.connection.diagnosticHistory.collectAsState()
    // The history map is keyed by serial. A device with no entry gets an empty list, which leads
    // to the empty message and a disabled clear button.
    val events = history[device.serial].orEmpty()
    // rememberSaveable keeps the chosen filter when the screen is recreated. It starts at All.
    var filter by rememberSaveable { mutableStateOf(HistoryFilter.All) }
    // Filtering and grouping are redone only when the event list or the filter changes, not on
    // every recomposition.
    val sections = remember(events, filter) {
        groupByDay(
            events.filter {
                // The when is the lambda's result, so it must cover every HistoryFilter entry.
                // Adding a filter forces a new branch here.
                when (filter) {
                    HistoryFilter.All -> true
                    HistoryFilter.Fault -> it.category == DiagnosticCategory.Fault
                    HistoryFilter.Status -> it.category == DiagnosticCategory.Status
                }
            },
        )
    }
    // scrolls is false because the LazyColumn scrolls on its own. Putting it inside the scaffold's
    // verticalScroll would measure it with unbounded height, which Compose rejects. The clear
    // button checks the unfiltered events, so it stays enabled even when the current filter hides
    // every event.
    DiagnosticsScaffold(
        title = R.string.diagnostics_history_title,
        onBack = onBack,
        scrolls = false,
        actions = {
            TextButton(onClick = { devices.clearDiagnosticHistory(device.serial) }, enabled = events.isNotEmpty()) {
                Text(stringResource(R.string.diagnostics_clear_history))
            }
        },
    ) {
        LazyColumn(
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Every item in the list needs a unique key. The fixed keys "filters" and "empty" sit
            // beside day keys in yyyy-MM-dd form and the event ids.
            item(key = "filters") {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    HistoryFilter.entries.forEach { option ->
                        FilterChip(
                            selected = filter == option,
                            onClick = { filter = option },
                            label = { Text(stringResource(option.labelRes)) },
                        )
                    }
                }
            }
            // The filter row stays visible above the empty message. This lets the user switch back
            // when a filter leaves no events.
            if (sections.isEmpty()) {
                item(key = "empty") {
                    Text(
                        "暂无诊断记录",
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 48.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            // Each section adds one header item keyed by its day, followed by one item for each of
            // its events.
            sections.forEach { section ->
                item(key = section.key) {
                    Text(
                        section.title,
                        modifier = Modifier.padding(top = 8.dp),
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.SemiBold,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // Events are keyed by id, and LazyColumn throws on duplicate keys. Ids must
                // therefore be unique across all days, not only within one day.
                items(section.events, key = { it.id }) { event -> EventCard(event) }
            }
        }
    }
}

/** Splits events that are already newest first into one section per local calendar day. */
private fun groupByDay(events: List<DiagnosticEvent>): List<EventDaySection> {
    // SimpleDateFormat uses the default time zone, so events are grouped by local calendar day.
    // The numeric pattern makes the key independent of the locale.
    val keyFormat = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
    val today = keyFormat.format(Date())
    // Calendar.add moves back across month and year boundaries. One day before January 1 becomes
    // December 31 of the previous year.
    val yesterday = keyFormat.format(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }.time)
    // groupBy keeps keys in the order they first appear and keeps the order of events within each
    // group. Newest-first input therefore gives the newest day first, with its newest event first.
    // For example, events at 00:10 today and 23:50 yesterday form two sections, today's first.
    return events.groupBy { keyFormat.format(Date(it.timestampMs)) }.map { (key, dayEvents) ->
        val title = when (key) {
            today -> "今天"
            // Older days are titled from their first event's timestamp. Every event in a section
            // falls on the same local day, so any of them would give the same title.
            yesterday -> "昨天"
            else -> SimpleDateFormat("yyyy年M月d日", Locale.CHINA).format(Date(dayEvents.first().timestampMs))
        }
        // The yyyy-MM-dd key is reused as the section header's item key in the lazy list.
        EventDaySection(key = key, title = title, events = dayEvents)
    }
}

/** Active faults are drawn in the error colours, faults that ended in the tertiary ones, status changes in the primary ones. */
@Composable
private fun eventVisualStyle(event: DiagnosticEvent): EventVisualStyle {
    // Only the icon depends on the event kind. The colours depend only on the category and the
    // resolution.
    val colors = MaterialTheme.colorScheme
    // The when assigns a value, so it must cover every DiagnosticKind. A new kind will not compile
    // until it has an icon here.
    val icon = when (event.kind) {
        DiagnosticKind.HardEstop -> Icons.Filled.PanTool
        DiagnosticKind.AggregatedFault -> Icons.Filled.Error
        DiagnosticKind.ChargingError -> Icons.Filled.BatteryAlert
        DiagnosticKind.JointReset -> Icons.Filled.RestartAlt
        DiagnosticKind.ImuCalibration -> Icons.Filled.Explore
    }
    // The branches are checked in order, so a status event gets the primary colours whatever its
    // resolution. Only non-status events marked Active get the error colours, and all others,
    // including those with no resolution, get the tertiary colours.
    return when {
        event.category == DiagnosticCategory.Status ->
            EventVisualStyle(icon, colors.primary, colors.primaryContainer, colors.onSecondaryContainer, colors.secondaryContainer)
        event.resolution == DiagnosticResolution.Active ->
            EventVisualStyle(icon, colors.error, colors.errorContainer, colors.onErrorContainer, colors.errorContainer)
        else ->
            EventVisualStyle(icon, colors.tertiary, colors.tertiaryContainer, colors.onTertiaryContainer, colors.tertiaryContainer)
    }
}

@Composable
private fun EventCard(event: DiagnosticEvent) {
    val style = eventVisualStyle(event)
    // The time formatter is created once per card and reused on recomposition. It uses the default
    // time zone, matching the day grouping.
    val timeFormat = remember { SimpleDateFormat("HH:mm:ss", Locale.CHINA) }
    DiagnosticsCard {
        // Top alignment keeps the icon circle beside the title when the detail text wraps onto
        // several lines.
        Row(
            modifier = Modifier.padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The kind icon is drawn centred in a 40 dp circle filled with the style's background
            // colour.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .background(style.circleBg, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(style.icon, contentDescription = null, tint = style.iconTint)
            }
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // weight with fill = false lets a short title shrink to its text, so the tag
                    // sits right after it. A long title is limited to the space left over and
                    // wraps, so it cannot push the tag out of the row.
                    Text(
                        event.title,
                        modifier = Modifier.weight(1f, fill = false),
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Tag(event.tag, style.tagFg, style.tagBg)
                }
                // The detail text is shown as is, in the muted onSurfaceVariant colour.
                Text(event.detail, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                // Time, then severity and resolution when the event has them, e.g. "14:02:31 · ERROR · 已解除 14:03:10".
                val parts = listOfNotNull(
                    timeFormat.format(Date(event.timestampMs)),
                    event.severityLabel,
                    event.resolution?.let { resolution ->
                        listOfNotNull(resolution.label, event.resolvedAtMs?.let { timeFormat.format(Date(it)) }).joinToString(" ")
                    },
                )
                // listOfNotNull drops a missing severity or resolution, so an event with neither
                // shows only its time. A resolution with no resolvedAtMs shows just its label.
                Text(parts.joinToString(" · "), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

/**
 * The background is applied before the padding, so the rounded fill covers the padded area around
 * the text.
 */
@Composable
private fun Tag(text: String, foreground: Color, background: Color) {
    Text(
        text,
        modifier = Modifier
            .background(background, RoundedCornerShape(8.dp))
            .padding(horizontal = 8.dp, vertical = 2.dp),
        color = foreground,
        style = MaterialTheme.typography.labelSmall,
    )
}
