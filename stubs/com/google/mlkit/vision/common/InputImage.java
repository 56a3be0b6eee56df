// Replacement for ML Kit's InputImage (ML Kit's detectors are native Android code that can't load
// here): the picture a detector reads, held as a Bitmap turned upright.
package com.google.mlkit.vision.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import java.io.IOException;
import java.io.InputStream;

public class InputImage {
    private final Bitmap upright;

    private InputImage(Bitmap upright) { this.upright = upright; }

    public static InputImage fromFilePath(Context context, Uri imageUri) throws IOException {
        try (InputStream input = context.getContentResolver().openInputStream(imageUri)) {
            Bitmap bitmap = input == null ? null : BitmapFactory.decodeStream(input);
            if (bitmap == null) throw new IOException("Can't decode the image at " + imageUri);
            return new InputImage(bitmap);
        }
    }

    /** rotationDegrees turns the bitmap clockwise to upright; detectors report boxes in that upright picture. */
    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        if (rotationDegrees % 360 == 0) return new InputImage(bitmap);
        Matrix rotation = new Matrix();
        rotation.postRotate(rotationDegrees);
        return new InputImage(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotation, true));
    }

    /** The upright picture, for the detectors of this replacement. */
    public Bitmap getBitmapInternal() { return upright; }
}
