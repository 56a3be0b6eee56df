/*
 * Outcome of serial recognition: no candidate, exactly one, or several to choose among.
 */
package com.evnevik.blackpanther

sealed interface RecognitionResult {
    data object Missing : RecognitionResult
    data class Single(val candidate: RecognizedSerial) : RecognitionResult
    data class Multiple(val candidates: List<RecognizedSerial>) : RecognitionResult
}
