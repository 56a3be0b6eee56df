/*
 * Suspends until the deferred completes, then returns its acknowledgement.
 */
package com.evnevik.blackpanther

import kotlinx.coroutines.CompletableDeferred

suspend fun awaitDeviceControlAck(deferred: CompletableDeferred<DeviceControlAck>) = deferred.await()
