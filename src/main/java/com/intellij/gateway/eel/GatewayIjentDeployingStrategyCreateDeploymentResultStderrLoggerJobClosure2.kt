/*
 * Suspending function that returns once the held exit promise completes.
 */
package com.intellij.gateway.eel

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

internal class GatewayIjentDeployingStrategyCreateDeploymentResultStderrLoggerJobClosure2(
  private val exitPromise: CompletableDeferred<Unit>,
) : suspend (CoroutineScope) -> Unit {
  /**
   * The awaited Unit is discarded, and an exceptional completion is rethrown.
   */
  override suspend fun invoke(scope: CoroutineScope) {
    exitPromise.await()
  }
}
