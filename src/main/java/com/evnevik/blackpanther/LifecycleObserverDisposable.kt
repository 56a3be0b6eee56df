/*
 * Compose effect result that detaches a lifecycle observer when the effect is disposed.
 */
package com.evnevik.blackpanther

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleObserverDisposable(
    private val lifecycle: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        // Removing it stops lifecycle events from reaching the disposed effect.
        lifecycle.lifecycle.removeObserver(observer)
    }
}
