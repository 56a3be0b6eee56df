/*
 * Offers two ways to get a device serial: from a photo URI, and from a live camera stage that has
 * a fixed scan window. serialFromPhoto runs three recognizers in turn and stops at the first one
 * that does not return Missing: ML Kit barcodes on the file, then NarrowCode128 on a downscaled
 * bitmap, then ML Kit text lines. InlineScannerStage asks for camera permission and binds a
 * LifecycleCameraController to the page lifecycle. Its analyzer keeps only detections whose
 * centres fall inside inlineScanRect, and the overlay Canvas draws that same rectangle. When
 * permission is missing or the camera fails, a static fallback with settings and manual-input
 * buttons is shown instead.
 */
package com.evnevik.blackpanther

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.mlkit.vision.MlKitAnalyzer
import androidx.camera.view.CameraController
import androidx.camera.view.LifecycleCameraController
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FlashlightOff
import androidx.compose.material.icons.outlined.FlashlightOn
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs on Dispatchers.IO because Tasks.await blocks the calling thread until each ML Kit task
 * finishes. The preview bitmap is returned with every outcome, including Missing, so callers can
 * always show the image that was scanned.
 */
suspend fun serialFromPhoto(context: Context, uri: Uri): PhotoRecognitionOutcome = withContext(Dispatchers.IO) {
    // The downscaled bitmap serves two purposes: it feeds the narrow-barcode pass and it is
    // returned as the preview. When it cannot be decoded, it is null and the narrow pass is
    // skipped.
    val preview = decodePreviewBitmap(context, uri, maxSide = 1_600)
    // The ML Kit passes read the full file through InputImage rather than the downscaled preview,
    // so they see the original resolution.
    val input = InputImage.fromFilePath(context, uri)
    val barcodeScanner = BarcodeScanning.getClient()
    val barcodes = try {
        // Barcodes without a rawValue are dropped, so an empty list reaches
        // DeviceSerial.fromBarcodes when nothing readable was found.
        Tasks.await(barcodeScanner.process(input)).mapNotNull { it.rawValue }
    } finally {
        // The client is closed in finally, so it is released even when the await throws; the
        // exception then leaves serialFromPhoto.
        barcodeScanner.close()
    }
    val barcodeResult = DeviceSerial.fromBarcodes(barcodes)
    // Both Single and Multiple results end the search here, so an ambiguous barcode result is
    // never overridden by the weaker passes below.
    if (barcodeResult !is RecognitionResult.Missing) {
        return@withContext PhotoRecognitionOutcome(barcodeResult, preview)
    }
    if (preview != null) {
        // This second barcode pass uses NarrowCode128 on the preview bitmap and only runs after ML
        // Kit found nothing usable.
        val narrowResult = DeviceSerial.fromBarcodes(NarrowCode128.decode(preview))
        if (narrowResult !is RecognitionResult.Missing) {
            return@withContext PhotoRecognitionOutcome(narrowResult, preview)
        }
    }

    val textScanner = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    val textResult = try {
        // Every line of every text block is flattened into one list in ML Kit order, and
        // DeviceSerial.fromText then picks candidates from that list.
        val lines = Tasks.await(textScanner.process(input)).textBlocks.flatMap { block -> block.lines.map { it.text } }
        DeviceSerial.fromText(lines)
    } finally {
        textScanner.close()
    }
    // Reached only when both barcode passes returned Missing, so the text result is final whatever
    // it is.
    PhotoRecognitionOutcome(textResult, preview)
}

/**
 * Decodes the image in two passes: bounds first, then pixels at a power-of-two sample size. Any
 * exception, including an unreadable URI, becomes null through runCatching.
 */
private fun decodePreviewBitmap(context: Context, uri: Uri, maxSide: Int): Bitmap? = runCatching {
    // With inJustDecodeBounds set, decodeStream fills only outWidth and outHeight and allocates no
    // pixels.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    context.contentResolver.openInputStream(uri)?.use { input ->
        BitmapFactory.decodeStream(input, null, bounds)
    }
    val largest = maxOf(bounds.outWidth, bounds.outHeight)
    // A non-positive size means the bounds pass failed, so the function returns null before the
    // second decode.
    if (largest <= 0) return null
    var sampleSize = 1
    // The loop doubles sampleSize while the halved side would still be at least maxSide. For
    // example, with 4000 px and maxSide 1600, 4000/2 = 2000 ≥ 1600 gives 2, then 4000/4 = 1000 <
    // 1600 stops, so the decode is about 2000 px. The result can therefore be up to just under
    // twice maxSide.
    while (largest / (sampleSize * 2) >= maxSide) {
        sampleSize *= 2
    }

    // A fresh stream is opened because the bounds pass already consumed the first one.
    context.contentResolver.openInputStream(uri)?.use { input ->
        BitmapFactory.decodeStream(input, null, BitmapFactory.Options().apply { inSampleSize = sampleSize })
    }
}.getOrNull()

/**
 * The scan window is centred horizontally and placed a little above the vertical middle. The
 * analyzer filter and the Canvas overlay both compute it from the same view size, so what is drawn
 * matches what is accepted.
 */
private fun inlineScanRect(width: Int, height: Int): android.graphics.Rect {
    val rectWidth = (width * 0.84f)
        .roundToInt()
        .coerceAtMost(width)
    // The height follows the width by a fixed ratio but is capped at 44% of the view height. For
    // example, with a 1000×1500 view: width 840, height 840×0.3962264 ≈ 333 (cap 660), left 80,
    // top (1500−333)×0.46 ≈ 537, giving Rect(80, 537, 920, 870).
    val rectHeight = (rectWidth * 0.3962264f)
        .roundToInt()
        .coerceAtMost((height * 0.44f).roundToInt())
    val left = (width - rectWidth) / 2
    // Multiplying the free vertical space by 0.46 instead of dividing it by 2 shifts the window
    // slightly upward. The left edge is never negative because rectWidth is capped at width.
    val top = ((height - rectHeight) * 0.46f).roundToInt()
    return android.graphics.Rect(left, top, left + rectWidth, top + rectHeight)
}

/**
 * Checks only the CAMERA permission. The stage calls it on first composition and again on every
 * ON_RESUME.
 */
private fun Context.hasPermission(): Boolean =
    ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

/**
 * Live scanning stage. It delivers at most one serial through onSerial per unpaused stretch, and
 * it stops accepting frames while paused is true. The album and Wi-Fi buttons below the preview
 * are always available, whatever the camera state.
 */
@Composable
fun InlineScannerStage(
    modifier: Modifier,
    paused: Boolean,
    onSerial: (RecognizedSerial) -> Unit,
    onPickAlbum: () -> Unit,
    onSwitchManual: () -> Unit,
    onWifi: () -> Unit,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val haptic = LocalHapticFeedback.current
    // Starts from the real permission state, and is later updated by the request launcher and by
    // the resume observer.
    var granted by remember { mutableStateOf(context.hasPermission()) }
    // Saved across configuration changes so that the system permission dialog is launched at most
    // once per screen instance, even if the user denies it.
    var askedOnce by rememberSaveable { mutableStateOf(false) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted = it }
    // Keyed on granted, so the effect runs again when permission is revoked. The askedOnce flag
    // stops it from launching a second request.
    LaunchedEffect(granted) {
        if (!granted && !askedOnce) {
            askedOnce = true
            launcher.launch(Manifest.permission.CAMERA)
        }
    }
    // Permission can change in system settings while the page is in the background, so the
    // observer re-reads it on each resume.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            // 授权/撤销均发生在应用外，返回即可同步真实权限状态。
            if (event == Lifecycle.Event.ON_RESUME) granted = context.hasPermission()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // Stays null until camera initialization succeeds. The torch button and the pause effect use
    // it only in that state.
    var controller by remember { mutableStateOf<LifecycleCameraController?>(null) }
    var torch by remember { mutableStateOf(false) }
    var cameraUnavailable by remember { mutableStateOf(false) }
    // Set when the last analyzed frame produced several candidates. It switches the hint text, and
    // pausing clears it.
    var ambiguous by remember { mutableStateOf(false) }
    // The analyzer lambda is created once per camera binding. It reads these updated-state holders
    // so it always sees the latest callback and paused value without rebinding the camera.
    val currentSerial by rememberUpdatedState(onSerial)
    val currentPaused by rememberUpdatedState(paused)
    val corners = ImageBitmap.imageResource(R.drawable.scan_guide)
    // On pause, the torch is switched off and the ambiguity hint is cleared, so neither carries
    // over into the next scan.
    LaunchedEffect(paused) {
        if (paused) {
            ambiguous = false
            if (torch) {
                controller?.enableTorch(false)
                torch = false
            }
        }
    }

    Column(
        modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .weight(1f)
                .clip(RoundedCornerShape(24.dp))
                .background(Color(0xFF141A21)),
            contentAlignment = Alignment.TopStart,
        ) {
            // Live preview is built only with permission and a working camera. Setting
            // cameraUnavailable removes this branch, and its DisposableEffect then unbinds the
            // camera.
            if (granted && !cameraUnavailable) {
                // The PreviewView is remembered per context, so recomposition reuses one view and
                // does not restart the camera effect.
                val preview = remember(context) {
                    PreviewView(context).apply {
                        implementationMode = PreviewView.ImplementationMode.COMPATIBLE
                        scaleType = PreviewView.ScaleType.FILL_CENTER
                    }
                }
                AndroidView({ preview }, Modifier.fillMaxSize())
                // Keyed on the view and the lifecycle owner. If either changes, the old controller
                // and both scanners are released before new ones are created.
                DisposableEffect(preview, lifecycleOwner) {
                    val mainExecutor = ContextCompat.getMainExecutor(context)
                    val cameraController = LifecycleCameraController(context)
                    val barcodeScanner = BarcodeScanning.getClient()
                    val textScanner = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
                    // These locals are captured by the analyzer and the dispose block, and they
                    // are touched only on the main executor. The disposed flag makes late
                    // callbacks no-ops.
                    var disposed = false
                    var delivered = false
                    var pausedObserved = false
                    var textCandidate: RecognizedSerial? = null
                    // COORDINATE_SYSTEM_VIEW_REFERENCED makes the bounding boxes arrive in
                    // PreviewView coordinates, which lets them be compared directly with
                    // inlineScanRect computed from preview.width and preview.height.
                    val analyzer = MlKitAnalyzer(
                        listOf(barcodeScanner, textScanner),
                        CameraController.COORDINATE_SYSTEM_VIEW_REFERENCED,
                        mainExecutor,
                    ) { result ->
                        // 暂停期间丢弃识别结果；恢复后重新开始识别。
                        if (disposed) return@MlKitAnalyzer
                        // A paused frame only records that a pause happened. The reset is deferred
                        // to the first unpaused frame after it.
                        if (currentPaused) {
                            pausedObserved = true
                            return@MlKitAnalyzer
                        }
                        // After any observed pause, delivery is re-armed and the pending text
                        // candidate is dropped, so a new scan session starts clean.
                        if (pausedObserved) {
                            pausedObserved = false
                            delivered = false
                            textCandidate = null
                        }
                        // Zero view size means the view has not been laid out yet, so the frame is
                        // skipped rather than using a degenerate scan window.
                        if (!delivered && result != null && preview.width > 0 && preview.height > 0) {
                            val stableRect = inlineScanRect(preview.width, preview.height)
                            // Detections with a null box are tested at (−1, −1), which always lies
                            // outside the window because its left edge is never negative.
                            val barcodeContenders = result.getValue(barcodeScanner)
                                .orEmpty()
                                .filter { stableRect.contains(it.boundingBox?.centerX() ?: -1, it.boundingBox?.centerY() ?: -1) }
                            val scannedBarcodes = barcodeContenders
                                .mapNotNull { it.rawValue }
                            // Text is consulted only when the in-window barcodes give Missing, so
                            // a barcode always takes precedence over text in the same frame.
                            val outcome = DeviceSerial.fromBarcodes(scannedBarcodes).let { barcodeOutcome ->
                                if (barcodeOutcome is RecognitionResult.Missing) {
                                    DeviceSerial.fromText(
                                        result.getValue(textScanner)
                                            ?.textBlocks
                                            ?.flatMap { block -> block.lines }
                                            ?.filter { line -> stableRect.contains(line.boundingBox?.centerX() ?: -1, line.boundingBox?.centerY() ?: -1) }
                                            ?.map { it.text }
                                            .orEmpty(),
                                    )
                                } else {
                                    barcodeOutcome
                                }
                            }
                            // This is updated on every evaluated frame, so the hint reverts as
                            // soon as a frame is no longer ambiguous.
                            ambiguous = outcome is RecognitionResult.Multiple
                            when (outcome) {
                                is RecognitionResult.Single -> {
                                    // 实时文字不如条形码可靠；要求两帧一致，降低误识。
                                    val candidate = outcome.candidate
                                    // A text-sourced candidate must match the previous frame's
                                    // candidate before it is delivered. For example, frame 1 reads
                                    // X and stores it, frame 2 reads X and delivers, while frame 2
                                    // reading Y instead replaces the stored value. Barcode
                                    // candidates skip this check.
                                    if (candidate.source != RecognizedSerial.Source.Barcode && candidate != textCandidate) {
                                        textCandidate = candidate
                                    } else {
                                        // Setting delivered blocks any further callbacks until a
                                        // pause is observed, even though frames keep arriving.
                                        delivered = true
                                        textCandidate = null
                                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                        currentSerial(candidate)
                                    }
                                }
                                else -> textCandidate = null
                            }
                        }
                    }
                    try {
                        // The use cases and the analyzer are configured before the controller is
                        // attached to the view and bound, as the inline note requires.
                        cameraController.cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
                        cameraController.setEnabledUseCases(CameraController.IMAGE_ANALYSIS)
                        cameraController.setImageAnalysisAnalyzer(mainExecutor, analyzer)
                        // 先配置用例/分析器，最后绑定到页面生命周期。
                        preview.controller = cameraController
                        // Binding can throw synchronously, which the outer catch handles.
                        // Asynchronous failures surface through initializationFuture below.
                        cameraController.bindToLifecycle(lifecycleOwner)
                        // 初始化失败时标记相机不可用。
                        cameraController.initializationFuture.addListener({
                            // The listener may fire after disposal, so the check prevents writing
                            // state for a controller that was already unbound.
                            if (!disposed) {
                                try {
                                    cameraController.initializationFuture.get()
                                    // Publishing the controller only after initialization succeeds
                                    // is what makes the torch button appear.
                                    controller = cameraController
                                } catch (_: Exception) {
                                    cameraUnavailable = true
                                }
                            }
                        }, mainExecutor)
                    } catch (_: RuntimeException) {
                        // 绑定失败时同样标记相机不可用。
                        cameraUnavailable = true
                    }
                    // Clearing controller and torch here hides the flash button and resets its
                    // icon before a new camera binding exists.
                    onDispose {
                        disposed = true
                        torch = false
                        controller = null
                        preview.controller = null
                        cameraController.unbind()
                        barcodeScanner.close()
                        textScanner.close()
                    }
                }

                // 取景框外压暗 + 白色取景边框 + 角标引导图。
                // 扫描区与识别过滤使用同一 inlineScanRect 计算。
                Canvas(Modifier.fillMaxSize()) {
                    // Canvas size equals the preview size because both fill the same Box, so this
                    // rectangle matches the analyzer's filter.
                    val rect = inlineScanRect(size.width.roundToInt(), size.height.roundToInt())
                    // The guide image is scaled in proportion to the window width relative to 318.
                    val scale = rect.width() / 318f
                    // With even-odd fill, the window cut out of the full-size rectangle is left
                    // unpainted, so only the area outside the window is dimmed.
                    val outside = Path().apply {
                        fillType = PathFillType.EvenOdd
                        addRect(Rect(0f, 0f, size.width, size.height))
                        addRoundRect(
                            RoundRect(
                                rect.left.toFloat(), rect.top.toFloat(), rect.right.toFloat(), rect.bottom.toFloat(),
                                CornerRadius(14.dp.toPx()),
                            ),
                        )
                    }
                    drawPath(outside, Color(0x6B080D14))
                    drawRoundRect(
                        color = Color.White.copy(alpha = .24f),
                        topLeft = androidx.compose.ui.geometry.Offset(rect.left.toFloat(), rect.top.toFloat()),
                        size = androidx.compose.ui.geometry.Size(rect.width().toFloat(), rect.height().toFloat()),
                        cornerRadius = CornerRadius(14.dp.toPx()),
                        style = Stroke(1.dp.toPx()),
                    )
                    // A window too small would round the image to zero size, so drawing is skipped
                    // in that case.
                    val width = (336.5f * scale).roundToInt()
                    val height = (144.5f * scale).roundToInt()
                    if (width > 0 && height > 0) {
                        val centerY = rect.exactCenterY() + 1.5f * scale
                        drawImage(
                            corners,
                            dstOffset = IntOffset(rect.centerX() - width / 2, (centerY - height / 2f).roundToInt()),
                            dstSize = IntSize(width, height),
                        )
                    }
                }

                // Shown only for an initialized controller on a camera with a flash unit.
                if (controller?.cameraInfo?.hasFlashUnit() == true) {
                    Surface(
                        Modifier.align(Alignment.TopEnd).padding(12.dp),
                        shape = CircleShape,
                        color = Color.Black.copy(alpha = 0.42f),
                    ) {
                        IconButton(onClick = {
                            val cameraController = controller
                            if (cameraController != null) {
                                // The new state is applied only after the torch future completes,
                                // so the icon never shows a state the camera has not reached.
                                val enabled = !torch
                                val outcome = cameraController.enableTorch(enabled)
                                outcome.addListener({
                                    try {
                                        outcome.get()
                                        // The comparison ignores a result from a controller that
                                        // was replaced or disposed while the request was in
                                        // flight.
                                        if (cameraController == controller) torch = enabled
                                    } catch (_: Exception) {
                                        // Any failure resets the icon to off.
                                        torch = false
                                    }
                                }, ContextCompat.getMainExecutor(context))
                            }
                        }, modifier = Modifier.size(40.dp)) {
                            Icon(
                                if (torch) Icons.Outlined.FlashlightOn else Icons.Outlined.FlashlightOff,
                                contentDescription = if (torch) "关闭手电筒" else "打开手电筒",
                                tint = if (torch) Color(0xFFFFD54F) else Color.White,
                            )
                        }
                    }
                }
                Surface(
                    Modifier.align(Alignment.BottomCenter).padding(start = 16.dp, end = 16.dp, bottom = 14.dp),
                    shape = CircleShape,
                    color = Color.Black.copy(alpha = 0.46f),
                ) {
                    Text(
                        if (ambiguous) "画面有多个编号，请靠近机身标签" else "将机身条形码或铭牌 SN 对准框内",
                        Modifier.padding(horizontal = 14.dp, vertical = 7.dp),
                        color = Color.White.copy(alpha = 0.94f),
                        style = MaterialTheme.typography.bodySmall,
                        textAlign = TextAlign.Center,
                    )
                }
            } else {
                // 权限未授予/相机不可用时降级：图库/手动流程永远可用。
                Image(
                    painterResource(R.drawable.scan_photo),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
                Box(Modifier.fillMaxSize().background(Color(0xA6080D14)))
                Column(
                    Modifier.align(Alignment.Center).padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        if (cameraUnavailable) "此设备的相机不可用" else "需要相机权限以扫描 SN 码",
                        color = Color.White,
                        style = MaterialTheme.typography.titleMedium,
                        textAlign = TextAlign.Center,
                    )
                    Text(
                        if (cameraUnavailable) "可使用相册选择或手动输入添加设备" else "可在系统设置开启相机权限，或直接使用相册 / 手动输入",
                        color = Color.White.copy(alpha = 0.74f),
                        style = MaterialTheme.typography.bodySmall,
                        textAlign = TextAlign.Center,
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The settings shortcut appears only when permission is missing, not when
                        // the camera itself failed.
                        if (!granted) {
                            FilledTonalButton(onClick = {
                                context.startActivity(
                                    Intent(
                                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.fromParts("package", context.packageName, null),
                                    ),
                                )
                            }) { Text("设置") }
                        }
                        // Manual input stays available in both fallback cases.
                        FilledTonalButton(onClick = onSwitchManual) { Text("手动输入") }
                    }
                }
            }
        }

        Spacer(Modifier.height(14.dp))
        // Outside the preview Box, so it shows regardless of permission or camera state.
        FilledTonalButton(onPickAlbum, Modifier.fillMaxWidth().heightIn(min = 50.dp)) {
            Icon(Icons.Outlined.PhotoLibrary, null)
            Spacer(Modifier.widthIn(min = 8.dp))
            Text("从相册选择识别")
        }
        Spacer(Modifier.height(4.dp))
        // Always rendered, independent of the scanning state.
        TextButton(onWifi) { Text("添加 AI 摄像头 / eWeLink-Wi-Fi") }
        Spacer(Modifier.height(8.dp))
    }
}
