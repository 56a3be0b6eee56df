/*
 * Wraps devicesScreenOpenAlbum as a no-argument callback. It holds the photo picker launcher and
 * five state holders for error, preview, review candidates, sheet mode and album selection.
 */
package com.evnevik.blackpanther

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.runtime.MutableState

internal class StartAlbumAction(
    private val photoError: MutableState<String?>,
    private val photoPreview: MutableState<Bitmap?>,
    private val reviewCandidates: MutableState<List<RecognizedSerial>>,
    private val sheetMode: MutableState<SheetMode>,
    private val picker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val selectingSystemAlbum: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Forwards the stored launcher and holders unchanged, in constructor order.
        devicesScreenOpenAlbum(photoError, photoPreview, reviewCandidates, sheetMode, picker, selectingSystemAlbum)
    }
}
