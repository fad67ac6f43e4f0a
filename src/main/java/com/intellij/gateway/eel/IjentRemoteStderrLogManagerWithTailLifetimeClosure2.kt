/*
 * Runs a block with a fresh lifetime in the caller's coroutine scope and always terminates that
 * lifetime when the block returns or throws. When following, a watcher coroutine also ends the
 * lifetime early once the process exits.
 */
package com.intellij.gateway.eel

import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.launch

internal class IjentRemoteStderrLogManagerWithTailLifetimeClosure2<T>(
  private val follow: Boolean,
  private val block: suspend (LifetimeDefinition) -> T,
  private val processExit: Deferred<Unit>,
) : suspend (CoroutineScope) -> T {
  override suspend fun invoke(scope: CoroutineScope): T {
    val tailLifetime = LifetimeDefinition()
    // When following, end the tail lifetime as soon as the process exits.
    val stopOnExitJob = if (follow) {
      scope.launch {
        processExit.await()
        tailLifetime.terminate()
      }
    }
    else null
    try {
      return block(tailLifetime)
    }
    finally {
      // Cancelling the watcher keeps it from waiting on `processExit` after the block has
      // finished. The terminate call also covers the non-follow case, where nothing else ends the
      // lifetime.
      stopOnExitJob?.cancel()
      tailLifetime.terminate()
    }
  }
}
