/*
 * Compose effect result that tears down a camera scanning stage. It flags disposal and detaches
 * the controller from the preview. It then stops analysis, unbinds the camera and closes the
 * barcode and text recognizers. Last, it resets the shared camera and torch state.
 */
package com.evnevik.blackpanther

import androidx.camera.core.Camera
import androidx.camera.view.LifecycleCameraController
import androidx.camera.view.PreviewView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.text.TextRecognizer
import kotlin.jvm.internal.Ref

class ScannerStageDisposable(
    private val disposed: Ref.BooleanRef,
    private val view: PreviewView,
    private val controller: LifecycleCameraController,
    private val barcode: BarcodeScanner,
    private val ocr: TextRecognizer,
    private val cameraDelegate: MutableState<Camera?>,
    private val torchDelegate: MutableState<Boolean>
) : DisposableEffectResult {
    override fun dispose() {
        // This is set first, so code sharing this ref sees disposal before resources are closed.
        disposed.element = true
        view.controller = null
        // The analyzer is cleared before the recognizers are closed, so no later frame reaches a
        // closed detector.
        controller.clearImageAnalysisAnalyzer()
        controller.unbind()
        barcode.close()
        ocr.close()
        cameraDelegate.value = null
        // The torch reads as off once no camera is bound.
        torchDelegate.value = false
    }
}
