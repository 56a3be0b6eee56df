// Replacement for ML Kit's Detector (ML Kit's detectors are native Android code that can't load
// here): what the barcode scanner and the text recognizer have in common, for MlKitAnalyzer.
package com.google.mlkit.vision.interfaces;

import android.graphics.Matrix;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import java.io.Closeable;

public interface Detector<DetectionResultT> extends Closeable {
    /** Boxes in the result are in the upright picture's coordinates. */
    default Task<DetectionResultT> process(InputImage image) { return process(image, null); }

    /** Boxes in the result are mapped through toTarget (from the upright picture's coordinates) when it isn't null. */
    Task<DetectionResultT> process(InputImage image, Matrix toTarget);

    @Override
    void close();
}
