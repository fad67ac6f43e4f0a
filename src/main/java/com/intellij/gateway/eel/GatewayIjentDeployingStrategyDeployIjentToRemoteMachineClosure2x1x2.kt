/*
 * Holds one deployment step as a suspend function value: invoking it marks the remote IJent path
 * executable by running chmod +x through the SSH command executor.
 */
package com.intellij.gateway.eel

import com.jetbrains.gateway.ssh.deploy.executeAssertSuccess
import com.jetbrains.gateway.ssh.deploy.impl.SshCommandExecutor
import kotlinx.coroutines.CoroutineScope

internal class GatewayIjentDeployingStrategyDeployIjentToRemoteMachineClosure2x1x2(
  private val executor: SshCommandExecutor,
  private val ijentRemotePath: String,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    executor.executeAssertSuccess("chmod", "+x", ijentRemotePath)
  }
}
