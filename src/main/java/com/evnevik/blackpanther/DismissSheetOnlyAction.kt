/*
 * Wraps devicesScreenDismissSheetOnly as a no-argument callback that keeps the device library and
 * six state holders captured at construction.
 */
package com.evnevik.blackpanther

import android.net.Uri
import androidx.compose.runtime.MutableState

internal class DismissSheetOnlyAction(
    private val devices: DeviceLibrary,
    private val activeSerial: MutableState<String>,
    private val photo: MutableState<Uri?>,
    private val photoError: MutableState<String?>,
    private val pendingSwitchFrom: MutableState<String>,
    private val sheetMode: MutableState<SheetMode>,
    private val returnToAllDevices: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Passes the same holders on every call, so anything written through them reaches their
        // other readers.
        devicesScreenDismissSheetOnly(devices, activeSerial, photo, photoError, pendingSwitchFrom, sheetMode, returnToAllDevices)
    }
}
