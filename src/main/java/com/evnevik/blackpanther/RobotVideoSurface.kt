/*
 * Shows a WebRTC video track inside Compose through a SurfaceViewRenderer and reports the first
 * frame and rotation-adjusted frame sizes back to the caller. The factory creates and configures
 * the renderer once. The update block re-binds the current track through the shared holder on each
 * recomposition. The holder is released when the composable leaves composition. Both renderer
 * callbacks are posted to a main-looper Handler, so the caller's lambdas run on the main thread.
 */
package com.evnevik.blackpanther

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import org.webrtc.EglBase
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

@Composable
fun RobotVideoSurface(
    eglContext: EglBase.Context,
    track: VideoTrack?,
    modifier: Modifier = Modifier,
    onFirstFrameRendered: () -> Unit = {},
    onVideoSizeChange: (Int, Int) -> Unit,
) {
    // The renderer events are created once in the factory, and updated state lets them always call
    // the lambdas from the latest recomposition.
    val latestOnFirstFrameRendered = rememberUpdatedState(onFirstFrameRendered)
    val latestOnVideoSizeChange = rememberUpdatedState(onVideoSizeChange)
    val mainHandler = remember { Handler(Looper.getMainLooper()) }
    val rendererHolder = remember { SurfaceHolderState() }

    // Keyed on Unit, so release runs once on leaving composition, not whenever the track changes.
    DisposableEffect(Unit) {
        onDispose {
            rendererHolder.release()
        }
    }

    AndroidView(
        factory = { context ->
            SurfaceViewRenderer(context).apply {
                init(
                    eglContext,
                    object : RendererCommon.RendererEvents {
                        override fun onFirstFrameRendered() {
                            mainHandler.post { latestOnFirstFrameRendered.value() }
                        }

                        override fun onFrameResolutionChanged(
                            videoWidth: Int,
                            videoHeight: Int,
                            rotation: Int,
                        ) {
                            // A quarter-turn rotation swaps the displayed width and height.
                            val effectiveWidth = if (rotation == 90 || rotation == 270) {
                                videoHeight
                            } else {
                                videoWidth
                            }
                            // For example, a 1280x720 frame with rotation 270 is reported as 720
                            // wide by 1280 high.
                            val effectiveHeight = if (rotation == 90 || rotation == 270) {
                                videoWidth
                            } else {
                                videoHeight
                            }
                            // Zero or negative sizes are dropped, so the caller never receives an
                            // empty dimension.
                            if (effectiveWidth > 0 && effectiveHeight > 0) {
                                mainHandler.post {
                                    latestOnVideoSizeChange.value(effectiveWidth, effectiveHeight)
                                }
                            }
                        }
                    },
                )
                // Fill keeps the aspect ratio and crops the edges rather than letterboxing.
                setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
                setEnableHardwareScaler(true)
                setMirror(false)
                rendererHolder.renderer = this
                // Binding here covers the first composition, and update repeats it so a changed or
                // null track is picked up.
                rendererHolder.bind(track)
            }
        },
        modifier = modifier,
        update = { view ->
            rendererHolder.renderer = view
            rendererHolder.bind(track)
        },
    )
}
