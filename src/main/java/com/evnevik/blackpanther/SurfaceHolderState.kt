/*
 * A track feeds at most one renderer through this holder. While no renderer is set, bind and
 * release do nothing.
 */
package com.evnevik.blackpanther

import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

/**
 * Holds a SurfaceViewRenderer and the video track currently attached to it as a sink,
 * so the track can be swapped or the renderer released.
 */
internal class SurfaceHolderState {
    var renderer: SurfaceViewRenderer? = null
    private var attachedTrack: VideoTrack? = null

    fun bind(nextTrack: VideoTrack?) {
        val r = renderer ?: return
        // If the same track is already attached, return early so it does not get a second sink.
        if (attachedTrack === nextTrack) return
        attachedTrack?.removeSink(r)
        attachedTrack = nextTrack
        nextTrack?.addSink(r)
    }

    fun release() {
        val r = renderer ?: return
        attachedTrack?.removeSink(r)
        attachedTrack = null
        // The sink is removed before release, so the track stops delivering frames to a released
        // renderer.
        r.release()
        renderer = null
    }
}
