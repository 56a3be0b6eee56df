// Stand-in for the phone's camera (a device that isn't here), at CameraX's device boundary, where
// camera-camera2 would plug in: the CameraXConfig.Provider that the manifest names. While the
// system property blackpanther.camera.picture names an image file, there is a back camera whose
// frames are that picture (see StandInCamera and PictureFrames); without it no camera can be
// chosen, so binding one fails. The property is read at each binding.
package camerastandin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Size;
import androidx.camera.core.CameraIdentifier;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.CameraUnavailableException;
import androidx.camera.core.CameraXConfig;
import androidx.camera.core.concurrent.CameraCoordinator;
import androidx.camera.core.impl.AttachedSurfaceInfo;
import androidx.camera.core.impl.CameraDeviceSurfaceManager;
import androidx.camera.core.impl.CameraFactory;
import androidx.camera.core.impl.CameraInternal;
import androidx.camera.core.impl.ConstantObservable;
import androidx.camera.core.impl.ImageAnalysisConfig;
import androidx.camera.core.impl.MutableOptionsBundle;
import androidx.camera.core.impl.Observable;
import androidx.camera.core.impl.OptionsBundle;
import androidx.camera.core.impl.StreamSpec;
import androidx.camera.core.impl.StreamUseCase;
import androidx.camera.core.impl.SurfaceConfig;
import androidx.camera.core.impl.SurfaceStreamSpecQueryResult;
import androidx.camera.core.impl.UseCaseConfig;
import androidx.camera.core.impl.UseCaseConfigFactory;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class CameraStandIn implements CameraXConfig.Provider {
    public static final String PICTURE_PROPERTY = "blackpanther.camera.picture";

    private static String picturePath;
    private static Bitmap picture;

    /** The picture that the property names now, or null without one. */
    static synchronized Bitmap picture() {
        String path = System.getProperty(PICTURE_PROPERTY);
        if (path == null) return null;
        if (!path.equals(picturePath)) {
            picture = BitmapFactory.decodeFile(path);
            picturePath = path;
        }
        return picture;
    }

    static Size pictureSize() {
        Bitmap current = picture();
        return current == null ? new Size(0, 0) : new Size(current.getWidth(), current.getHeight());
    }

    @Override
    public CameraXConfig getCameraXConfig() {
        StandInCamera camera = new StandInCamera();
        return new CameraXConfig.Builder()
                .setCameraFactoryProvider((context, threads, limiter, retryTimeout, config, calculator) -> new Factory(camera))
                .setDeviceSurfaceManagerProvider((context, cameraManager, cameraIds) -> new SurfaceManager())
                .setUseCaseConfigFactoryProvider(context -> (captureType, captureMode) -> {
                    MutableOptionsBundle options = MutableOptionsBundle.create();
                    // Nothing is handed on to a capture session: the frames come from the picture.
                    options.insertOption(UseCaseConfig.OPTION_SESSION_CONFIG_UNPACKER, (resolution, config, builder) -> {});
                    options.insertOption(UseCaseConfig.OPTION_CAPTURE_CONFIG_UNPACKER, (config, builder) -> {});
                    if (captureType == UseCaseConfigFactory.CaptureType.IMAGE_ANALYSIS) {
                        options.insertOption(ImageAnalysisConfig.OPTION_IMAGE_READER_PROXY_PROVIDER,
                                (width, height, format, queueDepth, usage) -> new PictureFrames(picture(), width, height, format, queueDepth));
                    }
                    return OptionsBundle.from(options);
                })
                .build();
    }

    /** Lists the one camera. */
    private static final class Factory implements CameraFactory {
        private final StandInCamera camera;

        Factory(StandInCamera camera) { this.camera = camera; }

        @Override
        public CameraInternal getCamera(String cameraId) throws CameraUnavailableException {
            if (!StandInCamera.ID.equals(cameraId)) throw new CameraUnavailableException(CameraUnavailableException.CAMERA_UNKNOWN_ERROR);
            return camera;
        }

        @Override
        public Set<String> getAvailableCameraIds() { return Collections.singleton(StandInCamera.ID); }

        @Override
        public Observable<List<CameraIdentifier>> getCameraPresenceSource() {
            return ConstantObservable.withValue(List.of(CameraIdentifier.create(StandInCamera.ID)));
        }

        @Override
        public void onCameraIdsUpdated(List<String> cameraIds) {}

        /**
         * Gives null here; Camera2's factory gives its camera manager.
         */
        @Override
        public Object getCameraManager() { return null; }

        @Override
        public CameraCoordinator getCameraCoordinator() { return SINGLE_CAMERA; }
    }

    /** One camera at a time, never concurrent cameras. */
    private static final CameraCoordinator SINGLE_CAMERA = new CameraCoordinator() {
        @Override public List<List<CameraSelector>> getConcurrentCameraSelectors() { return Collections.emptyList(); }
        @Override public List<CameraInfo> getActiveConcurrentCameraInfos() { return Collections.emptyList(); }
        @Override public void setActiveConcurrentCameraInfos(List<CameraInfo> cameraInfos) {}
        @Override public String getPairedConcurrentCameraId(String cameraId) { return null; }
        @Override public int getCameraOperatingMode() { return CAMERA_OPERATING_MODE_SINGLE; }
        @Override public void setCameraOperatingMode(int cameraOperatingMode) {}
        @Override public void addListener(ConcurrentCameraModeListener listener) {}
        @Override public void removeListener(ConcurrentCameraModeListener listener) {}
        @Override public void shutdown() {}
        @Override public void onCamerasUpdated(List<String> cameraIds) {}
    };

    /** Every stream is the picture's size. */
    private static final class SurfaceManager implements CameraDeviceSurfaceManager {
        @Override
        public SurfaceConfig transformSurfaceConfig(int cameraMode, String cameraId, int imageFormat, Size size, StreamUseCase streamUseCase) {
            // Gives a YUV surface of PREVIEW size for every request, whatever format and size are
            // passed; Camera2's manager derives the surface type from the format and the size
            // class from the size.
            return SurfaceConfig.Companion.create(SurfaceConfig.ConfigType.YUV, SurfaceConfig.ConfigSize.PREVIEW);
        }

        @Override
        public SurfaceStreamSpecQueryResult getSuggestedStreamSpecs(int cameraMode, String cameraId,
                List<AttachedSurfaceInfo> existingSurfaces, Map<UseCaseConfig<?>, List<Size>> newUseCaseConfigsSupportedSizeMap,
                boolean isPreviewStabilizationOn, boolean hasVideoCapture, boolean isFeatureComboInvocation, boolean findMaxSupportedFrameRate) {
            Map<UseCaseConfig<?>, StreamSpec> specs = new HashMap<>();
            // Every new use case gets the picture's size, or 0 x 0 without a picture, instead of a
            // size chosen from its supported list as Camera2 does.
            for (UseCaseConfig<?> config : newUseCaseConfigsSupportedSizeMap.keySet()) specs.put(config, StreamSpec.builder(pictureSize()).build());
            Map<AttachedSurfaceInfo, StreamSpec> attached = new HashMap<>();
            for (AttachedSurfaceInfo surface : existingSurfaces) attached.put(surface, StreamSpec.builder(surface.getSize()).build());
            return new SurfaceStreamSpecQueryResult(specs, attached, 30);
        }

        @Override
        public void onCamerasUpdated(List<String> cameraIds) {}
    }
}
