// Stand-in for ML Kit's TextRecognizer (ML Kit's text recognition is native Android code that
// can't load here, and no package served here does OCR): it finds no text in any picture.
package com.google.mlkit.vision.text;

import android.graphics.Matrix;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.interfaces.Detector;
import java.util.Collections;

public class TextRecognizer implements Detector<Text> {
    TextRecognizer() {}

    @Override
    public Task<Text> process(InputImage image, Matrix toTarget) {
        return Tasks.forResult(new Text(Collections.emptyList()));
    }

    @Override
    public void close() {}
}
