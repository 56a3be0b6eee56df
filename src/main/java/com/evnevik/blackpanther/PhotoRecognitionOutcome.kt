package com.evnevik.blackpanther

import android.graphics.Bitmap

/**
 * 相册识别结果。preview 为可选的预览位图，没有时为 null。
 */
data class PhotoRecognitionOutcome(
    val result: RecognitionResult,
    val preview: Bitmap?
)
