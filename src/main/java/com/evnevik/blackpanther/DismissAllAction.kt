/*
 * Wraps devicesScreenDismissAll as a no-argument callback. It holds the device library plus nine
 * state holders covering serial, photo, error, pending switch, return flag, sheet mode, preview,
 * review candidates and wifi name.
 */
package com.evnevik.blackpanther

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState

internal class DismissAllAction(
    private val devices: DeviceLibrary,
    private val activeSerial: MutableState<String>,
    private val photo: MutableState<Uri?>,
    private val photoError: MutableState<String?>,
    private val pendingSwitchFrom: MutableState<String>,
    private val returnToAllDevices: MutableState<Boolean>,
    private val sheetMode: MutableState<SheetMode>,
    private val photoPreview: MutableState<Bitmap?>,
    private val reviewCandidates: MutableState<List<RecognizedSerial>>,
    private val activeWifiName: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Passes the holders rather than their values, so the call sees and can change current
        // state.
        devicesScreenDismissAll(devices, activeSerial, photo, photoError, pendingSwitchFrom, returnToAllDevices, sheetMode, photoPreview, reviewCandidates, activeWifiName)
    }
}
