// Replacement for ML Kit's TextRecognizerOptions (ML Kit's text recognition is native Android code
// that can't load here): the Latin-script options, which the stand-in recognizer takes as given.
package com.google.mlkit.vision.text.latin;

public class TextRecognizerOptions {
    public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions();

    private TextRecognizerOptions() {}
}
