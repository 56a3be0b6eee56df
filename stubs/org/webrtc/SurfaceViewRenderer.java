// Stand-in replacement for org.webrtc on this machine: a plain SurfaceView that takes a video
// track's sink place and shows nothing (drawing frames is a renderer's work, and no frames flow
// here). Its settings are accepted and have no effect; its events are never called.
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {}

    public void setScalingType(RendererCommon.ScalingType scalingType) {}

    public void setEnableHardwareScaler(boolean enabled) {}

    public void setMirror(boolean mirror) {}

    public void release() {}
}
