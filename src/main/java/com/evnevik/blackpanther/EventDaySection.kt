/*
 * Groups events under a keyed, titled section, visible only within this file.
 */
package com.evnevik.blackpanther

private data class EventDaySection(
    val key: String,
    val title: String,
    val events: List<DiagnosticEvent>,
)
