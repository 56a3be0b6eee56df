/*
 * Two kinds of diagnostic entry: a fault or a status.
 */
package com.evnevik.blackpanther

enum class DiagnosticCategory {
    Fault,
    Status
}
