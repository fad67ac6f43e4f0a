/*
 * Holds one deployment step as a suspend function value: invoking it uploads the local IJent
 * binary to the given remote path through the host file accessor, reporting transfer progress to
 * the given tracker.
 */
package com.intellij.gateway.eel

import com.jetbrains.gateway.ssh.deploy.HostFileAccessor
import com.jetbrains.gateway.ssh.deploy.TransferProgressTracker
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope

internal class GatewayIjentDeployingStrategyDeployIjentToRemoteMachineClosure2x1x1(
  private val accessor: HostFileAccessor,
  private val ijentBinary: Path,
  private val ijentRemotePath: String,
  private val progressTracker: TransferProgressTracker,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    accessor.uploadFile(ijentBinary, ijentRemotePath, progressTracker)
  }
}
