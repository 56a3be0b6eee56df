/*
 * Bundles six pieces of Compose state and a photo-picker launcher into a no-argument function
 * object, so a caller can start the album flow without capturing those values itself.
 */
package com.evnevik.blackpanther

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.runtime.MutableState

// Callable reference to DevicesScreen's openAlbum with its captured state.
private class OpenAlbumAction(
    private val photoError: MutableState<String>,
    private val photoPreview: MutableState<Bitmap?>,
    private val reviewCandidates: MutableState<List<RecognizedSerial>>,
    private val sheetMode: MutableState<SheetMode>,
    private val picker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val selectingSystemAlbum: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Passes the held states and launcher through in constructor order, so openAlbum reads and
     * updates the same shared state objects.
     */
    override fun invoke() {
        openAlbum(photoError, photoPreview, reviewCandidates, sheetMode, picker, selectingSystemAlbum)
    }
}
