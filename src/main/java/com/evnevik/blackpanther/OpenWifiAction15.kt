/*
 * Adapts devicesScreenOpenWifi into a no-argument callback bound to one Context.
 */
package com.evnevik.blackpanther

import android.content.Context

internal class OpenWifiAction15(
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        devicesScreenOpenWifi(context)
    }
}
