/*
 * Removes the given observer from the owner's lifecycle when the enclosing Compose
 * DisposableEffect is disposed, so it stops receiving lifecycle events.
 */
package com.evnevik.blackpanther

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class LifecycleObserverRemoval(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
