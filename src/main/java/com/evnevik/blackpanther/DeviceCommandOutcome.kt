/*
 * Result of a device command: whether it succeeded, and a message.
 */
package com.evnevik.blackpanther

data class DeviceCommandOutcome(
    val succeeded: Boolean,
    val message: String,
)
