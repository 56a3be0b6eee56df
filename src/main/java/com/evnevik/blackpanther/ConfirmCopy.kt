/*
 * Holds a confirmation dialog's text and whether its action is destructive.
 */
package com.evnevik.blackpanther

internal data class ConfirmCopy(
    val title: String,
    val body: String,
    val confirmLabel: String,
    val isDestructive: Boolean,
)
