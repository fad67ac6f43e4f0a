/*
 * Suspending function of a CoroutineScope that returns the RemoteCredentials produced by
 * copyToCredentials on the held SshConfig.
 */
package com.intellij.gateway.eel

import com.intellij.remote.RemoteCredentials
import com.intellij.ssh.config.unified.SshConfig

import kotlinx.coroutines.CoroutineScope

internal class GatewayIjentDeployingStrategyCompanionCreateCredentialsClosure(
  private val config: SshConfig,
) : suspend (CoroutineScope) -> RemoteCredentials {
  /**
   * The scope argument is not used.
   */
  override suspend fun invoke(scope: CoroutineScope): RemoteCredentials = config.copyToCredentials()
}
