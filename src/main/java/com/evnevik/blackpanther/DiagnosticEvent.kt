/*
 * Holds one diagnostic occurrence for a device serial, with its kind, category, resolution and
 * timestamps; resolvedAtMs and sourceKey default to null.
 */
package com.evnevik.blackpanther

data class DiagnosticEvent(
    val id: String,
    val serial: String,
    val kind: DiagnosticKind,
    val category: DiagnosticCategory,
    val title: String,
    val detail: String,
    val tag: String,
    val severity: Int? = null,
    val resolution: DiagnosticResolution?,
    val timestampMs: Long,
    val resolvedAtMs: Long? = null,
    val sourceKey: String? = null,
) {
    /**
     * Maps severity 0 to 3 onto a label, so 2 gives "ERROR"; null or any other number yields null.
     */
    val severityLabel: String?
        get() = when (severity) {
            0 -> "INFO"
            1 -> "WARNING"
            2 -> "ERROR"
            3 -> "CRITICAL"
            else -> null
        }
}
