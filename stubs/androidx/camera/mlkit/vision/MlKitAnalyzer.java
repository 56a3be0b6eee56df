// Replacement for CameraX's MlKitAnalyzer (androidx.camera:camera-mlkit-vision is not served here):
// an ImageAnalysis.Analyzer that runs each detector on each frame, upright, with the detections'
// boxes mapped into the target coordinate system, and hands the consumer a Result per frame.
package androidx.camera.mlkit.vision;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.core.util.Consumer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.interfaces.Detector;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class MlKitAnalyzer implements ImageAnalysis.Analyzer {
    private final List<Detector<?>> detectors;
    private final int targetCoordinateSystem;
    private final Executor executor;
    private final Consumer<Result> consumer;
    private volatile Matrix sensorToTarget;

    public MlKitAnalyzer(List<Detector<?>> detectors, int targetCoordinateSystem, Executor executor, Consumer<Result> consumer) {
        this.detectors = new ArrayList<>(detectors);
        this.targetCoordinateSystem = targetCoordinateSystem;
        this.executor = executor;
        this.consumer = consumer;
    }

    @Override
    public int getTargetCoordinateSystem() { return targetCoordinateSystem; }

    @Override
    public void updateTransform(Matrix matrix) { sensorToTarget = matrix == null ? null : new Matrix(matrix); }

    @Override
    public void analyze(ImageProxy image) {
        Matrix toTarget = null;
        int rotation = image.getImageInfo().getRotationDegrees();
        if (targetCoordinateSystem != ImageAnalysis.COORDINATE_SYSTEM_ORIGINAL) {
            Matrix sensorToTarget = this.sensorToTarget;
            // Without the sensor-to-target transform no box can be placed, so the frame is dropped.
            if (sensorToTarget == null) {
                image.close();
                return;
            }
            Matrix bufferToSensor = new Matrix();
            image.getImageInfo().getSensorToBufferTransformMatrix().invert(bufferToSensor);
            toTarget = uprightToBuffer(image.getWidth(), image.getHeight(), rotation);
            toTarget.postConcat(bufferToSensor);
            toTarget.postConcat(sensorToTarget);
        }
        Bitmap frame = toBitmap(image);
        InputImage input = InputImage.fromBitmap(frame, rotation);
        List<Task<?>> tasks = new ArrayList<>();
        for (Detector<?> detector : detectors) tasks.add(detector.process(input, toTarget));
        Tasks.whenAllComplete(tasks).addOnCompleteListener(executor, done -> {
            Map<Detector<?>, Object> values = new HashMap<>();
            for (int index = 0; index < detectors.size(); index++) {
                Task<?> task = tasks.get(index);
                if (task.isSuccessful()) values.put(detectors.get(index), task.getResult());
            }
            image.close();
            consumer.accept(new Result(values));
        });
    }

    /** RGBA frames (as the camera stand-in gives) are copied here; CameraX converts the others. */
    private static Bitmap toBitmap(ImageProxy image) {
        if (image.getFormat() != PixelFormat.RGBA_8888) return image.toBitmap();
        ImageProxy.PlaneProxy plane = image.getPlanes()[0];
        Bitmap bitmap = Bitmap.createBitmap(plane.getRowStride() / plane.getPixelStride(), image.getHeight(), Bitmap.Config.ARGB_8888);
        ByteBuffer pixels = plane.getBuffer();
        pixels.rewind();
        bitmap.copyPixelsFromBuffer(pixels);
        return bitmap;
    }

    /** The inverse of turning a width x height buffer clockwise by rotation into the upright picture. */
    private static Matrix uprightToBuffer(int width, int height, int rotation) {
        Matrix bufferToUpright = new Matrix();
        bufferToUpright.postRotate(rotation);
        RectF bounds = new RectF(0, 0, width, height);
        bufferToUpright.mapRect(bounds);
        bufferToUpright.postTranslate(-bounds.left, -bounds.top);
        Matrix inverse = new Matrix();
        bufferToUpright.invert(inverse);
        return inverse;
    }

    public static final class Result {
        private final Map<Detector<?>, Object> values;

        Result(Map<Detector<?>, Object> values) { this.values = values; }

        /** The detector's output for this frame, or null when it failed. */
        @SuppressWarnings("unchecked")
        public <T> T getValue(Detector<T> detector) { return (T) values.get(detector); }
    }
}
