/*
 * Suspends until the deferred completes, then returns its snapshot or null.
 */
package com.evnevik.blackpanther

import kotlinx.coroutines.CompletableDeferred

suspend fun awaitWifiStatus(deferred: CompletableDeferred<RobotWifiStatusSnapshot?>) = deferred.await()
