/*
 * Three failure stages as plain enum constants with no attached data.
 */
package com.evnevik.blackpanther

enum class FailureStage {
    Connecting,
    WaitingForStatus,
    Disconnected
}
