// Replacement for ML Kit's BarcodeScanning (ML Kit's detectors are native Android code that can't
// load here): hands out BarcodeScanner, which decodes with ZXing.
package com.google.mlkit.vision.barcode;

public class BarcodeScanning {
    private BarcodeScanning() {}

    public static BarcodeScanner getClient() { return new BarcodeScanner(); }
}
