/*
 * Step progress: finished, current or not yet reached.
 */
package com.evnevik.blackpanther

internal enum class StepState {
    Done, Active, Pending
}
