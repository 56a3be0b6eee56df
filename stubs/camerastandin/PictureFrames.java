// Stand-in for the phone's camera (a device that isn't here): the image analysis stream of
// StandInCamera. While it is open and someone listens, it offers a frame ten times a second, each
// an RGBA copy of the picture at the stream's size.
package camerastandin;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.Image;
import android.view.Surface;
import androidx.camera.core.FlashState;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.ImmutableImageInfo;
import androidx.camera.core.impl.ImageReaderProxy;
import androidx.camera.core.impl.TagBundle;
import java.nio.ByteBuffer;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

final class PictureFrames implements ImageReaderProxy {
    private final int width;
    private final int height;
    /** The frame's pixels, R, G, B and A bytes row by row. */
    private final ByteBuffer pixels;
    private final int format;
    private final int maxImages;
    private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "camera-stand-in");
        thread.setDaemon(true);
        return thread;
    });
    private volatile boolean closed;
    private volatile OnImageAvailableListener listener;
    private volatile Executor listenerExecutor;

    PictureFrames(Bitmap picture, int width, int height, int format, int maxImages) {
        this.width = width;
        this.height = height;
        pixels = ByteBuffer.allocate(width * height * 4);
        Bitmap.createScaledBitmap(picture, width, height, true).copy(Bitmap.Config.ARGB_8888, false).copyPixelsToBuffer(pixels);
        this.format = format;
        this.maxImages = maxImages;
        clock.scheduleWithFixedDelay(() -> {
            OnImageAvailableListener current = listener;
            Executor executor = listenerExecutor;
            if (!closed && current != null) executor.execute(() -> current.onImageAvailable(this));
        }, 100, 100, TimeUnit.MILLISECONDS);
    }

    @Override
    public ImageProxy acquireLatestImage() {
        if (closed) return null;
        return new Frame(System.nanoTime());
    }

    /**
     * Gives the same as acquireLatestImage: a new frame each call, never null while open; an
     * ImageReader gives null when no new image is queued.
     */
    @Override public ImageProxy acquireNextImage() { return acquireLatestImage(); }

    @Override
    public void close() {
        closed = true;
        clock.shutdownNow();
    }

    @Override public int getHeight() { return height; }
    @Override public int getWidth() { return width; }
    @Override public int getImageFormat() { return format; }
    @Override public int getMaxImages() { return maxImages; }
    /** No camera writes to a surface here. */
    @Override public Surface getSurface() { return null; }

    @Override
    public void setOnImageAvailableListener(OnImageAvailableListener listener, Executor executor) {
        listenerExecutor = executor;
        this.listener = listener;
    }

    @Override public void clearOnImageAvailableListener() { listener = null; }

    /** One RGBA frame: upright (no rotation), its buffer the sensor's coordinates. */
    private final class Frame implements ImageProxy {
        private final ImageInfo info;
        private final PlaneProxy plane;
        private Rect cropRect = new Rect(0, 0, width, height);

        Frame(long timestamp) {
            info = ImmutableImageInfo.create(TagBundle.emptyBundle(), timestamp, 0, new Matrix(), FlashState.UNKNOWN);
            ByteBuffer buffer = pixels.duplicate();
            plane = new PlaneProxy() {
                @Override public int getRowStride() { return width * 4; }
                @Override public int getPixelStride() { return 4; }
                @Override public ByteBuffer getBuffer() { return buffer; }
            };
        }

        /**
         * Closing a frame frees nothing here, whereas a real ImageProxy's close hands the image
         * back to its reader.
         */
        @Override public void close() {}
        @Override public Rect getCropRect() { return cropRect; }
        @Override public void setCropRect(Rect rect) { cropRect = rect == null ? new Rect(0, 0, width, height) : rect; }
        @Override public int getFormat() { return PixelFormat.RGBA_8888; }
        @Override public int getHeight() { return height; }
        @Override public int getWidth() { return width; }
        @Override public PlaneProxy[] getPlanes() { return new PlaneProxy[] {plane}; }
        @Override public ImageInfo getImageInfo() { return info; }
        /**
         * Gives null here; a camera frame wraps its android.media.Image.
         */
        @Override public Image getImage() { return null; }
    }
}
