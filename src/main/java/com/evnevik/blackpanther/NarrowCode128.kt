/*
 * The second barcode pass of serialFromPhoto, for narrow Code 128 labels that the first pass
 * misses: a thin strip anywhere in the photo. ZXing's Code 128 reader scans every row (try harder)
 * and, after each label it finds, the parts of the picture around it, so several labels each give
 * their value.
 */
package com.evnevik.blackpanther

import android.graphics.Bitmap
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.GlobalHistogramBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader
import com.google.zxing.oned.Code128Reader

object NarrowCode128 {
    /** The distinct values of the Code 128 labels in the bitmap, in the order found; empty when there are none. */
    fun decode(bitmap: Bitmap): List<String> {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // The global histogram binarizer keeps thin bars that a local threshold would blur together.
        val binary = BinaryBitmap(GlobalHistogramBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))
        return try {
            GenericMultipleBarcodeReader(Code128Reader())
                .decodeMultiple(binary, mapOf(DecodeHintType.TRY_HARDER to true))
                .map { it.text }
                .distinct()
        } catch (_: NotFoundException) {
            emptyList()
        }
    }
}
