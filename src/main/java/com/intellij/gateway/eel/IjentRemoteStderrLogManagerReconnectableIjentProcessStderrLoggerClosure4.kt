/*
 * Marks the stderr line consumer complete when run in a coroutine scope, which it ignores.
 */
package com.intellij.gateway.eel

import com.intellij.platform.ijent.spi.IjentSessionMediatorUtils
import kotlinx.coroutines.CoroutineScope

internal class IjentRemoteStderrLogManagerReconnectableIjentProcessStderrLoggerClosure4(
  private val lineConsumer: IjentSessionMediatorUtils.IjentStderrLineConsumer,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // The only effect; this block reads and consumes no lines itself.
    lineConsumer.complete()
  }
}
