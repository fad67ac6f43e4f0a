/*
 * Wraps one remote stderr read as a suspend function of a tail lifetime that returns a Long, so it
 * fits where a `suspend (LifetimeDefinition) -> Long` block is expected. Each call passes the
 * captured start line, follow flag and line consumer to `readRemoteIjentStderrFromLine`.
 */
package com.intellij.gateway.eel

import com.intellij.platform.ijent.spi.IjentSessionMediatorUtils
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.Deferred

internal class IjentRemoteStderrLogManagerReconnectableIjentProcessStderrLoggerClosure2x1(
  private val manager: IjentRemoteStderrLogManager,
  private val line: Long,
  private val follow: Boolean,
  private val lineConsumer: IjentSessionMediatorUtils.IjentStderrLineConsumer,
  private val processExit: Deferred<Unit>,
) : suspend (LifetimeDefinition) -> Long {
  /**
   * The stop check is passed as a lambda, so `processExit` is read each time it is invoked, not
   * once when this call starts.
   */
  override suspend fun invoke(tailLifetime: LifetimeDefinition): Long =
    manager.readRemoteIjentStderrFromLine(
      line,
      follow,
      tailLifetime,
      lineConsumer,
      // Stop only when following and the remote process has already exited.
      { follow && processExit.isCompleted },
    )
}
