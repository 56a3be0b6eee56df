/*
 * Enumerates the kinds of diagnostic source a DiagnosticEvent can record.
 */
package com.evnevik.blackpanther

enum class DiagnosticKind {
    HardEstop,
    AggregatedFault,
    ChargingError,
    JointReset,
    ImuCalibration,
}
