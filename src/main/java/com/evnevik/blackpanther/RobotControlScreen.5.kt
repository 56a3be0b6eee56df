/*
 * Chooses between two full-screen backgrounds for the robot controls, based on isVideoActive. With
 * video on, it renders the WebRTC track through RobotVideoSurface on the shared EGL context and
 * passes first-frame and size events straight back to the caller. It then stacks dark edge
 * gradients and, while the metrics report no frame, a centered idle card. With video off, it shows
 * a tinted gradient and a pairing picture, dimmed by motion lock and popovers, plus a button that
 * asks the caller to turn video on. All state lives in the caller; this code only reads flags and
 * reports through callbacks.
 */
package com.evnevik.blackpanther

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.webrtc.EglBase
import org.webrtc.VideoTrack

// Draws the background stage behind the robot controls: the live video surface with its
// gradients, or the idle placeholder with its pairing picture and toggle button.
@Composable
private fun ControlBackgroundStage(
    isVideoActive: Boolean,
    isMotionLocked: Boolean,
    isConnected: Boolean,
    hasActivePopover: Boolean,
    eglContext: EglBase.Context,
    videoTrack: VideoTrack?,
    videoMetrics: RobotVideoStreamMetrics,
    onFirstFrameRendered: () -> Unit,
    onVideoSizeChange: (width: Int, height: Int) -> Unit,
    onToggleVideo: (Boolean) -> Unit
) {
    val colorScheme = MaterialTheme.colorScheme
    val typography = MaterialTheme.typography

    // The branch follows isVideoActive alone, so the surface is composed even while videoTrack is
    // still null.
    if (isVideoActive) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black),
            contentAlignment = Alignment.TopStart
        ) {
            // Composed first so that the later Box children draw over the video; the callbacks are
            // forwarded unchanged, leaving frame and size bookkeeping to the caller.
            RobotVideoSurface(
                eglContext = eglContext,
                videoTrack = videoTrack,
                modifier = Modifier.fillMaxSize(),
                onFirstFrameRendered = onFirstFrameRendered,
                onVideoSizeChange = onVideoSizeChange
            )
            // The top scrim covers 90dp and fades from 60% black to fully transparent.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(90.dp)
                    .align(Alignment.TopCenter)
                    .background(
                        Brush.verticalGradient(
                            listOf(Color.Black.copy(alpha = 0.60f), Color.Transparent)
                        )
                    )
            )
            // The bottom scrim is taller, at 128dp, and runs the other way, from transparent to
            // 66% black.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(128.dp)
                    .align(Alignment.BottomCenter)
                    .background(
                        Brush.verticalGradient(
                            listOf(Color.Transparent, Color.Black.copy(alpha = 0.66f))
                        )
                    )
            )
            // 视频流空闲占位：当前画面尚无帧时显示
            val isStreamIdle = !videoMetrics.hasVideoFrame
            // The idle card needs all three conditions: no frame yet, motion not locked and no
            // popover open. A lock or a popover hides it even before the first frame arrives.
            if (isStreamIdle && !isMotionLocked && !hasActivePopover) {
                Surface(
                    modifier = Modifier.align(Alignment.Center),
                    shape = RoundedCornerShape(20.dp),
                    color = colorScheme.surfaceContainerHigh.copy(alpha = 0.88f),
                    border = BorderStroke(
                        width = 1.dp,
                        color = colorScheme.outlineVariant
                    )
                ) {
                    // Card content is delegated to a helper that receives the connection flag and
                    // onToggleVideo, so the card can act on video without its own state.
                    controlBackgroundStageSurfaceContent(colorScheme, isConnected, typography, onToggleVideo)
                }
            }
        }
    } else {
        // When locked, the gradient stays neutral (surface to lowest container). When unlocked, it
        // starts with a 35% primaryContainer tint.
        val backgroundBrush = if (isMotionLocked) {
            Brush.verticalGradient(listOf(colorScheme.surface, colorScheme.surfaceContainerLowest))
        } else {
            Brush.verticalGradient(
                listOf(
                    colorScheme.primaryContainer.copy(alpha = 0.35f),
                    colorScheme.surfaceContainerLow,
                    colorScheme.surface
                )
            )
        }
        // An open popover fades the whole column to 14%. Alphas multiply, so the unlocked picture
        // at 0.92 ends near 0.13.
        val blurAlpha = if (hasActivePopover) 0.14f else 1f
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(backgroundBrush),
            contentAlignment = Alignment.Center
        ) {
            // The -14dp offset lifts the group slightly above the true center of the Box.
            Column(
                modifier = Modifier
                    .offset(y = (-14).dp)
                    .alpha(blurAlpha),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Image(
                    painter = painterResource(id = R.drawable.device_pairing_success),
                    contentDescription = null,
                    modifier = Modifier
                        .size(width = 156.dp, height = 120.dp)
                        .alpha(if (isMotionLocked) 0.45f else 0.92f),
                    contentScale = ContentScale.Fit
                )
                // While motion is locked, only the faded picture is shown, so video cannot be
                // switched on from this stage.
                if (!isMotionLocked) {
                    Text(
                        text = "实时画面未开启 · 当前可直接目视操控",
                        color = colorScheme.onSurfaceVariant,
                        style = typography.bodySmall,
                        fontWeight = FontWeight.Medium
                    )
                    // This button only ever requests video on, and it is enabled only when
                    // connected and no popover is open.
                    Button(
                        onClick = { onToggleVideo(true) },
                        modifier = Modifier.minimumInteractiveComponentSize(),
                        enabled = isConnected && !hasActivePopover,
                        shape = CircleShape
                    ) {
                        // Passes the button's RowScope receiver so the helper can lay out its
                        // content inside the button's row.
                        controlBackgroundStageButtonContent(typography, this)
                    }
                }
            }
        }
    }
}
