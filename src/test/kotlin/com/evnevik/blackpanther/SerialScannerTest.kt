/*
 * Tests serial recognition on pictures built at test time. ZXing encodes QR and Code 128 codes,
 * picture draws them on a white 600 x 900 canvas and saves a PNG, and serialFromPhoto reads that
 * file. The first test covers one QR code, a thin strip, two codes and a blank picture. The second
 * points the CameraStandIn picture property at such a file so that InlineScannerStage reports what
 * the camera shows. The property is cleared in finally, so later camera bindings find no picture.
 */
package com.evnevik.blackpanther

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import camerastandin.CameraStandIn
import com.google.zxing.BarcodeFormat
import com.google.zxing.common.BitMatrix
import com.google.zxing.oned.Code128Writer
import com.google.zxing.qrcode.QRCodeWriter
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SerialScannerTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Index i becomes column i % width and row i / width, so in a 240-wide matrix index 245 is (5,
     * 1); set modules are drawn black and the rest white.
     */
    private fun BitMatrix.toBitmap(): Bitmap =
        Bitmap.createBitmap(IntArray(width * height) { if (get(it % width, it / width)) Color.BLACK else Color.WHITE }, width, height, Bitmap.Config.ARGB_8888)

    /** A white 600 x 900 picture with each code drawn at its (left, top), saved as a PNG file. */
    private fun picture(vararg codes: Triple<BitMatrix, Int, Int>): File {
        val bitmap = Bitmap.createBitmap(600, 900, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        val canvas = Canvas(bitmap)
        codes.forEach { (code, left, top) -> canvas.drawBitmap(code.toBitmap(), left.toFloat(), top.toFloat(), null) }
        // deleteOnExit keeps the file until the JVM ends, because the camera test reads it after
        // picture has returned.
        val file = File.createTempFile("serial", ".png").apply { deleteOnExit() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    /**
     * Drawn at 240 x 240, so at (180, 330) the code reaches x 420 and y 570 and stays inside the
     * 600 x 900 picture.
     */
    private fun qr(serial: String) = QRCodeWriter().encode(serial, BarcodeFormat.QR_CODE, 240, 240)

    /**
     * runBlocking lets the test wait for serialFromPhoto and keep only its result field.
     */
    private fun recognize(file: File) = runBlocking { serialFromPhoto(ApplicationProvider.getApplicationContext(), Uri.fromFile(file)).result }

    @Test
    fun photoGivesTheSerialOfItsCodeOrSaysWhyNot() {
        assertEquals(RecognitionResult.Single(RecognizedSerial("BP2049X7", RecognizedSerial.Source.Barcode)), recognize(picture(Triple(qr("BP2049X7"), 180, 330))))
        // A thin Code 128 strip near the top is read by NarrowCode128.
        val strip = Code128Writer().encode("BP3051Y8", BarcodeFormat.CODE_128, 420, 36)
        assertEquals(RecognitionResult.Single(RecognizedSerial("BP3051Y8", RecognizedSerial.Source.Barcode)), recognize(picture(Triple(strip, 90, 40))))
        // The two QR codes at (40, 100) and (320, 560) do not overlap; the values are sorted so
        // the check does not depend on the order of the candidates.
        assertEquals(
            listOf("BP2049X7", "BP3051Y8"),
            (recognize(picture(Triple(qr("BP2049X7"), 40, 100), Triple(qr("BP3051Y8"), 320, 560))) as RecognitionResult.Multiple).candidates.map { it.value }.sorted(),
        )
        // A picture with no code must give Missing, not an empty Multiple.
        assertEquals(RecognitionResult.Missing, recognize(picture()))
    }

    @Test
    fun cameraStageDeliversTheSerialInTheCamerasFrame() {
        // Set before the stage binds the camera, because the camera reads the property at binding
        // time.
        System.setProperty(CameraStandIn.PICTURE_PROPERTY, picture(Triple(qr("BP2049X7"), 180, 330)).path)
        try {
            // Granting CAMERA first lets the stage open the camera without a permission request.
            shadowOf(compose.activity.application).grantPermissions(Manifest.permission.CAMERA)
            val serials = mutableListOf<RecognizedSerial>()
            compose.setContent { InlineScannerStage(Modifier, paused = false, onSerial = { serials += it }, onPickAlbum = {}, onSwitchManual = {}, onWifi = {}) }
            // The camera's frames reach the stage through the main looper, which waitUntil alone doesn't run here.
            compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); serials.isNotEmpty() }
            assertEquals(listOf(RecognizedSerial("BP2049X7", RecognizedSerial.Source.Barcode)), serials)
        } finally {
            System.clearProperty(CameraStandIn.PICTURE_PROPERTY)
        }
    }
}
