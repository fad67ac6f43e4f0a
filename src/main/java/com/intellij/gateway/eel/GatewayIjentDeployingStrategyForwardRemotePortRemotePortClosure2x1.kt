/*
 * Reads a port from JSON on the given stdout through the strategy's reader, which is also handed
 * the remote pid deferred.
 */
package com.intellij.gateway.eel

import java.io.InputStream

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runInterruptible

internal class GatewayIjentDeployingStrategyForwardRemotePortRemotePortClosure2x1(
  private val strategy: GatewayIjentDeployingStrategy,
  private val stdout: InputStream,
  private val remotePid: CompletableDeferred<Long>,
) : suspend (CoroutineScope) -> Int {
  override suspend fun invoke(scope: CoroutineScope): Int =
    runInterruptible {
      with(strategy) { stdout.readPortFromJsonOutput(remotePid) }
    }
}
