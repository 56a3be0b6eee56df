/*
 * Holds decoded video stream figures, with zero meaning unknown.
 */
package com.evnevik.blackpanther

data class RobotVideoStreamMetrics(
    val width: Int = 0,
    val height: Int = 0,
    val fps: Int = 0,
    val framesDecoded: Int = 0,
    val hasFreshFrame: Boolean = false,
) {
    val hasVideoFrame: Boolean
        get() = hasFreshFrame

    /**
     * 1280, 720 and 30 give "1280×720 · 30 fps"; fps 0 drops the rate; a non-positive dimension
     * gives null.
     */
    val resolutionSummary: String?
        get() =
            if (width <= 0 || height <= 0) null else
                    if (fps <= 0) "$width×$height" else "$width×$height · $fps fps"
}
