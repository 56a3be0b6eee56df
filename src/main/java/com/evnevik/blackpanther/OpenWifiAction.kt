/*
 * Adapts a Context into a no-argument function object that calls openWifi on every invocation.
 */
package com.evnevik.blackpanther

import android.content.Context

// Callable reference to DevicesScreen's openWifi with the captured context.
internal class OpenWifiAction(
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        openWifi(context)
    }
}
