// Replacement for ML Kit's Barcode (ML Kit's detectors are native Android code that can't load
// here): one code that BarcodeScanner decoded.
package com.google.mlkit.vision.barcode.common;

import android.graphics.Rect;

public class Barcode {
    private final String rawValue;
    private final Rect boundingBox;

    public Barcode(String rawValue, Rect boundingBox) {
        this.rawValue = rawValue;
        this.boundingBox = boundingBox;
    }

    public String getRawValue() { return rawValue; }

    public Rect getBoundingBox() { return boundingBox; }
}
