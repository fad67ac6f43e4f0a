/*
 * Suspending function that runs reconnectableIjentProcessStderrLogger on the held manager, passing
 * it the shared flow of recent stderr messages and the exit promise.
 */
package com.intellij.gateway.eel

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow

internal class GatewayIjentDeployingStrategyCreateDeploymentResultStderrLoggerJobClosure(
  private val remoteStderrLogManager: IjentRemoteStderrLogManager,
  private val lastStderrMessages: MutableSharedFlow<String>,
  private val exitPromise: CompletableDeferred<Unit>,
) : suspend (CoroutineScope) -> Unit {
  /**
   * Stays suspended for as long as the logger call runs, and the scope argument is unused.
   */
  override suspend fun invoke(scope: CoroutineScope) {
    remoteStderrLogManager.reconnectableIjentProcessStderrLogger(
      lastStderrMessages,
      exitPromise,
    )
  }
}
