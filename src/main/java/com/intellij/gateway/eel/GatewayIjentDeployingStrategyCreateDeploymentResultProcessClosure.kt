/*
 * Suspending function that calls launchProcess on the held IjentRemoteStderrLogManager with the
 * stored lifetime and argument list, and returns its CommandExecutionResultWithRawStreams.
 */
package com.intellij.gateway.eel

import com.jetbrains.gateway.ssh.deploy.CommandExecutionResultWithRawStreams
import com.jetbrains.rd.util.lifetime.Lifetime

import kotlinx.coroutines.CoroutineScope

internal class GatewayIjentDeployingStrategyCreateDeploymentResultProcessClosure(
  private val remoteStderrLogManager: IjentRemoteStderrLogManager,
  private val lifetime: Lifetime,
  private val argv: List<String>,
) : suspend (CoroutineScope) -> CommandExecutionResultWithRawStreams {
  /**
   * The scope parameter is ignored, and each invoke calls launchProcess again with the same
   * lifetime and argv.
   */
  override suspend fun invoke(scope: CoroutineScope): CommandExecutionResultWithRawStreams =
    remoteStderrLogManager.launchProcess(lifetime, argv)
}
