/*
 * Suspending function that waits for the held CompletableDeferred and returns the Long it
 * completes with.
 */
package com.intellij.gateway.eel

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

internal class GatewayIjentDeployingStrategyCreateDeploymentResultAwaiterJobExitCodePidClosure1x1x1(
  private val remotePid: CompletableDeferred<Long>,
) : suspend (CoroutineScope) -> Long {
  /**
   * If remotePid completes exceptionally, await rethrows that exception here.
   */
  override suspend fun invoke(scope: CoroutineScope): Long =
    remotePid.await()
}
