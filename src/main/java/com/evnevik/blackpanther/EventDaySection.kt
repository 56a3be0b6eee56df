/*
 * Groups events under a keyed, titled section: one calendar day of the diagnostics history.
 */
package com.evnevik.blackpanther

internal data class EventDaySection(
    val key: String,
    val title: String,
    val events: List<DiagnosticEvent>,
)
