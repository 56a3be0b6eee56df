// Replacement for ML Kit's TextRecognition (ML Kit's text recognition is native Android code that
// can't load here): hands out the stand-in TextRecognizer.
package com.google.mlkit.vision.text;

import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

public class TextRecognition {
    private TextRecognition() {}

    public static TextRecognizer getClient(TextRecognizerOptions options) { return new TextRecognizer(); }
}
