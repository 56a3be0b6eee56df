// Replacement for ML Kit's BarcodeScanner (ML Kit's detectors are native Android code that can't
// load here): ZXing decodes every code in the picture (QR, Data Matrix, Aztec, PDF417 and the 1-D
// formats) on a worker thread; each box is the span of the points ZXing found for its code.
package com.google.mlkit.vision.barcode;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.interfaces.Detector;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs every decode on one daemon thread shared by all scanners, so requests are served one at a
 * time in the order they come. Each result carries only the decoded text and a box rounded to
 * whole pixels, or a null box when ZXing gave no points, whereas ML Kit's Barcode also reports
 * format, corner points and parsed values.
 */
public class BarcodeScanner implements Detector<List<Barcode>> {
    private static final Executor WORKER = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "barcode-scanner");
        thread.setDaemon(true);
        return thread;
    });
    private volatile boolean closed;

    BarcodeScanner() {}

    @Override
    public Task<List<Barcode>> process(InputImage image, Matrix toTarget) {
        if (closed) return Tasks.forException(new IllegalStateException("BarcodeScanner is closed"));
        return Tasks.call(WORKER, () -> decode(image.getBitmapInternal(), toTarget));
    }

    private static List<Barcode> decode(Bitmap bitmap, Matrix toTarget) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        Result[] results;
        try {
            results = new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(binary);
        } catch (NotFoundException nothing) {
            results = new Result[0];
        }
        List<Barcode> barcodes = new ArrayList<>();
        for (Result result : results) {
            RectF box = null;
            for (ResultPoint point : result.getResultPoints()) {
                if (point == null) continue;
                if (box == null) box = new RectF(point.getX(), point.getY(), point.getX(), point.getY());
                else box.union(point.getX(), point.getY());
            }
            if (box != null && toTarget != null) toTarget.mapRect(box);
            Rect rect = box == null ? null : new Rect(Math.round(box.left), Math.round(box.top), Math.round(box.right), Math.round(box.bottom));
            barcodes.add(new Barcode(result.getText(), rect));
        }
        return barcodes;
    }

    @Override
    public void close() { closed = true; }
}
