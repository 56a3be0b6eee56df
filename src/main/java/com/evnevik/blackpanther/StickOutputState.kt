package com.evnevik.blackpanther

/**
 * Normalized position of a gamepad stick plus whether it is currently being touched.
 */
internal data class StickOutputState(
    val normX: Float = 0f,
    val normY: Float = 0f,
    val touching: Boolean = false
)
