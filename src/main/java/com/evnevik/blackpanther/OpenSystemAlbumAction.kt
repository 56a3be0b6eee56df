/*
 * Wraps devicesScreenOpenSystemAlbum as a no-argument callback. It is bound to a photo picker
 * launcher and to the sheet mode, album selection and photo error holders.
 */
package com.evnevik.blackpanther

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.runtime.MutableState

internal class OpenSystemAlbumAction(
    private val picker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val sheetMode: MutableState<SheetMode>,
    private val selectingSystemAlbum: MutableState<Boolean>,
    private val photoError: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Passes the holders as objects rather than their values, so the call sees current state.
        devicesScreenOpenSystemAlbum(picker, sheetMode, selectingSystemAlbum, photoError)
    }
}
