package com.intellij.gateway.eel

import com.intellij.openapi.components.serviceAsync
import com.intellij.openapi.project.ProjectUtil
import com.intellij.platform.eel.EelPlatform
import com.intellij.platform.ide.progress.TaskCancellation
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.platform.ijent.IjentExecFileProvider
import com.intellij.platform.ijent.IjentLog
import com.intellij.platform.util.progress.reportRawProgress
import com.jetbrains.gateway.GatewayBundle
import com.jetbrains.gateway.ssh.DeployTargetOS
import com.jetbrains.gateway.ssh.DeployTargetOS.OSArch
import com.jetbrains.gateway.ssh.DeployTargetOS.OSKind
import com.jetbrains.gateway.ssh.deploy.HostFileAccessor
import com.jetbrains.gateway.ssh.deploy.ShellArgument
import com.jetbrains.gateway.ssh.deploy.executeAndWait
import com.jetbrains.gateway.ssh.deploy.getFullStdoutLines
import com.jetbrains.gateway.ssh.deploy.impl.SshCommandExecutor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.nio.file.Files
import java.util.UUID

internal val gatewayStrategyLog: IjentLog by lazy { IjentLog.getInstance<GatewayIjentDeployingStrategy>() }

internal fun DeployTargetOS.toEel(): EelPlatform {
  val arch = when (osArch) {
    OSArch.X86_64 -> EelPlatform.Arch.X86_64
    OSArch.ARM_64 -> EelPlatform.Arch.ARM_64
    OSArch.UNKNOWN -> EelPlatform.Arch.Unknown
  }
  return when (osKind) {
    OSKind.Unknown -> error("Unknown OS")
    OSKind.Windows -> EelPlatform.Windows(arch)
    OSKind.Linux -> EelPlatform.Linux(arch)
    OSKind.MacOs -> EelPlatform.Darwin(arch)
  }
}

// Takes the last non-blank output line of `$env:TEMP` and normalizes it to forward slashes.
private suspend fun SshCommandExecutor.getWinTempDir(): String {
  val pathStr = executeAndWait(ShellArgument.ShellPipeline("\$env:TEMP"), useLoginShell = true, logOutput = false)
    .getFullStdoutLines()
    .lastOrNull { it.isNotBlank() } ?: error("Temp directory not found")
  return pathStr.trim().replace("\\", "/")
}

private suspend fun SshCommandExecutor.produceRemotePathToIjent(
  platform: EelPlatform,
): String {
  val remoteRandomId = run { UUID.randomUUID().toString() }
  return when (platform) {
    is EelPlatform.Windows -> {
      // `$env:TEMP` is a powershell script that evaluates to some temporary directory on the current filesystem.
      val winTempDir = getWinTempDir()
      "$winTempDir/ijent/${remoteRandomId}/ijent.exe"
    }
    else -> "/tmp/ijent/${remoteRandomId}/ijent"
  }
}

internal suspend fun SshCommandExecutor.deployIjentToRemoteMachine(
  accessor: HostFileAccessor,
  platform: EelPlatform,
): String {
  return withBackgroundProgress(ProjectUtil.currentOrDefaultProject(null), GatewayBundle.message("modal.progress.title.deploying.ijent.binary"), TaskCancellation.cancellable()) {
    val ijentBinary = serviceAsync<IjentExecFileProvider>().getIjentBinary(platform)
    reportRawProgress { progress ->
      val transferProgressAdapter = ReporterProgressTrackerAdapter(progress, this, Files.size(ijentBinary))
      val ijentRemotePath = this@deployIjentToRemoteMachine.produceRemotePathToIjent(platform)

      try {
        withContext(
          Dispatchers.IO,
          GatewayIjentDeployingStrategyDeployIjentToRemoteMachineClosure2x1x1(accessor, ijentBinary, ijentRemotePath, transferProgressAdapter),
        )
      }
      catch (err: Throwable) {
        gatewayStrategyLog.warn("Failed to upload IJent binary to remote machine", err)
        throw err
      }

      if (platform is EelPlatform.Posix) {
        try {
          withContext(
            Dispatchers.IO,
            GatewayIjentDeployingStrategyDeployIjentToRemoteMachineClosure2x1x2(this@deployIjentToRemoteMachine, ijentRemotePath),
          )
        }
        catch (err: Throwable) {
          gatewayStrategyLog.error("Failed to make IJent binary executable on remote machine", err)
          throw err
        }
      }

      ijentRemotePath
    }
  }
}
