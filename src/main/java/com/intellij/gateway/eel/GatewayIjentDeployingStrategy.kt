/*
 * Uploads an IJent binary to a remote host over SSH, starts it there and makes it reachable
 * through a local port tunnelled over the same SSH credentials. deploy detects the remote OS,
 * uploads the binary to a fresh random directory, then createDeploymentResult starts the process
 * and reads its stdout for the PID and the remote port. A `CompletableDeferred` PID is filled from
 * stdout and read by a liveness poller and by a cleanup routine. When the poller ends it releases
 * the stderr promise and cancels the finalizer, which kills the remote process, removes its stderr
 * log and closes the SSH channel.
 */
package com.intellij.gateway.eel

import com.intellij.openapi.components.serviceAsync
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.rd.createLifetime
import com.intellij.platform.eel.EelPlatform
import com.intellij.platform.eel.SafeDeferred
import com.intellij.platform.eel.tcp.TcpEelMachine
import com.intellij.platform.ide.progress.TaskCancellation
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.platform.ijent.IjentExecFileProvider
import com.intellij.platform.ijent.IjentLog
import com.intellij.platform.ijent.ParentOfIjentScopes
import com.intellij.platform.ijent.getIjentGrpcArgv
import com.intellij.platform.ijent.impl.base.tcp.MutualTlsCertificatesFactory
import com.intellij.platform.ijent.spi.IjentConnectionContext
import com.intellij.platform.ijent.spi.IjentConnectionStrategy
import com.intellij.platform.ijent.spi.IjentSessionMediatorUtils
import com.intellij.platform.ijent.spi.IjentTcpSessionMediator
import com.intellij.platform.ijent.spi.IjentThreadPool
import com.intellij.platform.ijent.tcp.TcpDeployInfo
import com.intellij.platform.util.progress.reportRawProgress
import com.intellij.remote.RemoteCredentials
import com.intellij.ssh.config.unified.SshConfig
import com.intellij.util.asDisposable
import com.jetbrains.gateway.GatewayBundle
import com.jetbrains.gateway.ssh.DeployTargetOS
import com.jetbrains.gateway.ssh.DeployTargetOS.OSArch
import com.jetbrains.gateway.ssh.DeployTargetOS.OSKind
import com.jetbrains.gateway.ssh.SshHostTunnelConnector
import com.jetbrains.gateway.ssh.deploy.CommandExecutionResultWithRawStreams
import com.jetbrains.gateway.ssh.deploy.HostFileAccessor
import com.jetbrains.gateway.ssh.deploy.ShellArgument
import com.jetbrains.gateway.ssh.deploy.ShellFacade
import com.jetbrains.gateway.ssh.deploy.executeAndWait
import com.jetbrains.gateway.ssh.deploy.getFullStdoutLines
import com.jetbrains.gateway.ssh.deploy.impl.SshCommandExecutor
import com.jetbrains.gateway.ssh.deploy.impl.SshSftpFileAccessor
import com.jetbrains.rd.util.lifetime.Lifetime

import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.nio.file.Files
import java.util.UUID

import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.time.toJavaDuration

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Deploys IJent to a remote machine over SSH and connects to it through a TCP port
 * forwarded over the SSH connection described by [RemoteCredentials].
 */
class GatewayIjentDeployingStrategy private constructor(
  private val parentScope: ParentOfIjentScopes,
  private val credentials: RemoteCredentials,
  private val useTLS: Boolean = true,
) : TcpEelMachine.FusReportingStrategy() {
  /**
   * One executor built from the credentials serves every remote command here: OS detection,
   * upload, liveness polling and kill.
   */
  private val executor: SshCommandExecutor = SshCommandExecutor(credentials)
  /**
   * Appears in every log line and coroutine name for this deployment, for example "TCP
   * example-host".
   */
  private val ijentLabel: String = "TCP " + credentials.host

  /**
   * Steps run in a fixed order: remote shell detection on the IO dispatcher, conversion to an
   * EelPlatform (which throws for an unknown OS), upload, then process start and tunnelling.
   */
  override suspend fun deploy(): IjentConnectionContext {
    val shell = withContext(Dispatchers.IO) {
      ShellFacade.fromExecutor(executor)
    }
    val targetPlatform = shell.os.toEel()
    val fileAccessor = SshSftpFileAccessor(executor)
    val ijentRemotePath = executor.deployIjentToRemoteMachine(fileAccessor, targetPlatform)

    return createDeploymentResult(targetPlatform, ijentRemotePath)
  }

  /**
   * Starts the IJent process over SSH, sets up TLS or plain-TCP tunneling,
   * and returns an [IjentConnectionContext] for the established session.
   */
  private suspend fun createDeploymentResult(
    targetPlatform: EelPlatform,
    ijentRemotePath: String,
  ): IjentConnectionContext {
    // Every per-process job below is a child of this scope, so cancelling it on failure stops them
    // all together.
    val ijentProcessScope = IjentSessionMediatorUtils.createProcessScope(parentScope, ijentLabel, mediatorLog)
    // On Posix, the stderr logger and the finalizer both use this manager; the finalizer calls its
    // cleanupRemoteLog after the logger job has finished.
    val remoteStderrLogManager = IjentRemoteStderrLogManager(executor, targetPlatform, ijentLabel, ijentRemotePath, gatewayStrategyLog)
    try {
      // The lifetime is derived from the process scope, so the process closure and the SSH port
      // tunnel that receive it end when that scope ends.
      val ijentJob = ijentProcessScope.s.asDisposable().createLifetime()
      val port = TcpDeployInfo.localRandom()
      val command = getIjentGrpcArgv(
        ijentRemotePath,
        true,
        true,
        port,
        useTLS,
        true
      )

      // The remote process is started on the IO dispatcher; the returned handle exposes raw
      // streams, liveness and kill.
      val process = withContext(
        Dispatchers.IO,
        GatewayIjentDeployingStrategyCreateDeploymentResultProcessClosure(remoteStderrLogManager, ijentJob, command),
      )

      // Keeps only the 30 most recent stderr lines, dropping older ones, so the exit-code handler
      // can report recent output. On Windows nothing is passed to the logger, so the flow stays
      // empty.
      val lastStderrMessages = MutableSharedFlow<String>(
        replay = 30,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
      )
      // Only the first and third stream components are used: the process stdout, read for the PID
      // and port, and its stdin.
      val (remoteMainChannelOut: InputStream, _, remoteMainChannelIn: OutputStream) =
        process.extractStreams()

      // --- TLS ---
      val tls = if (useTLS) MutualTlsCertificatesFactory.generateCertificates() else null

      // Completed when the exit awaiter finishes, whatever the cause; the session mediator
      // receives it wrapped in SafeDeferred.
      val stderrLoggerExitPromise = CompletableDeferred<Unit>()
      // Filled in from a "~SELF-CHECK:" stdout line. Both the exit awaiter and the finalizer wait
      // on it with their own timeouts.
      val remotePid: CompletableDeferred<Long> = CompletableDeferred<Long>()
      // Jobs launched here are not children of the process scope, so the stderr logger and the
      // cleanup work can outlive its cancellation.
      val globalGatewayScope = serviceAsync<GatewayScopeHolder>().coroutineScope
      // Only Posix hosts get the variant that receives the log manager and the stderr flow; the
      // other variant receives just the exit promise.
      val remoteStderrHandlerJob = if (targetPlatform is EelPlatform.Posix) {
        globalGatewayScope.launch(
          IjentThreadPool.coroutineContext + CoroutineName("$ijentLabel stderr logger"),
          block = GatewayIjentDeployingStrategyCreateDeploymentResultStderrLoggerJobClosure(remoteStderrLogManager, lastStderrMessages, stderrLoggerExitPromise),
        )
      } else {
        globalGatewayScope.launch(
          IjentThreadPool.coroutineContext + CoroutineName("$ijentLabel stderr logger"),
          block = GatewayIjentDeployingStrategyCreateDeploymentResultStderrLoggerJobClosure2(stderrLoggerExitPromise),
        )
      }

      // Waits for the PID, then polls until the remote process is gone, then passes the exit code
      // and the buffered stderr lines to the shared exit handler.
      val ijentProcessAwaiterJob = ijentProcessScope.s.launch(IjentThreadPool.coroutineContext + CoroutineName("$ijentLabel exit awaiter")) {
        // If no PID arrives within 30 seconds the timeout yields null, a warning is logged, and -1
        // is used in its place.
        val pid = withTimeoutOrNull(30.seconds, GatewayIjentDeployingStrategyCreateDeploymentResultAwaiterJobExitCodePidClosure1x1x1(remotePid)) ?: run {
          mediatorLog.warn("Remote PID for $ijentLabel was not received")
          -1L
        }
        val exitCode = awaitRemotePidExitCode(pid, targetPlatform)
        IjentSessionMediatorUtils.ijentProcessExitCodeHandler(
          ijentLabel,
          lastStderrMessages,
          mediatorLog,
          exitCode,
          exitCode == 0
        )
      }

      // Runs inside the process scope, but the cleanup it triggers is launched in the gateway-wide
      // scope so that it is not cancelled together with this job.
      val finalizerJobHandle = ijentProcessScope.s.launch(IjentThreadPool.coroutineContext + CoroutineName("$ijentLabel finalizer")) {
        IjentSessionMediatorUtils.ijentProcessFinalizer(ijentLabel) {
          globalGatewayScope.finalizerJob(process, remotePid, targetPlatform, ijentRemotePath, remoteStderrLogManager, remoteStderrHandlerJob)
        }
      }

      // Whether the awaiter completes normally, fails or is cancelled, the stderr promise is
      // released and the finalizer job is cancelled. A failure cause is wrapped in a
      // CancellationException; a null cause gives a plain cancel.
      ijentProcessAwaiterJob.invokeOnCompletion {
        stderrLoggerExitPromise.complete(Unit)
        finalizerJobHandle.cancel(it?.let { e -> CancellationException(e.message, e) })
      }

      // Runs with the TLS material (null when TLS is off) and the process stdin before the port is
      // read and forwarded.
      withContext(Dispatchers.IO, GatewayIjentDeployingStrategyCreateDeploymentResultClosure3(tls, remoteMainChannelIn))

      // Returns the local end of the SSH tunnel, which the TCP connection strategy below is pinned
      // to.
      val localPort = forwardRemotePort(ijentJob, remoteMainChannelOut, remotePid)

      return IjentConnectionContext(
        IjentTcpSessionMediator(ijentProcessScope, SafeDeferred(stderrLoggerExitPromise), remotePid),
        targetPlatform,
        IjentConnectionStrategy.Tcp(TcpDeployInfo.localFixedPort(localPort), tls),
      )
    }
    catch (err: Throwable) {
      // Cancelling the process scope also cancels the exit awaiter, which in turn releases the
      // stderr promise and cancels the finalizer; the error is then rethrown unchanged.
      ijentProcessScope.s.cancel("Failed to create IJent deployment", err)
      throw err
    }
  }

  /**
   * Checks every 5 seconds whether the remote process [pid] is still alive and returns 1 once it is gone.
   */
  private suspend fun awaitRemotePidExitCode(pid: Long, targetPlatform: EelPlatform): Int {
    // Each round sleeps first, so the earliest possible detection is 5 seconds after the start.
    while (true) {
      delay(5.seconds)
      currentCoroutineContext().ensureActive()

      try {
        when (targetPlatform) {
          is EelPlatform.Posix -> {
            // `kill -0` sends no signal and only tests the PID. Any non-zero exit, for example for
            // a PID that no longer exists, is treated as the process having exited with code 1.
            val res = executor.executeAndWait("kill", "-0", pid.toString(), ignoreExitCode = true, logOutput = false)
            if (res.exitCode != 0) return 1
          }
          is EelPlatform.Windows -> {
            // No liveness check on Windows: wait until cancelled.
            delay(Long.MAX_VALUE.milliseconds)
          }
        }
      }
      catch (e: Exception) {
        // CancellationException is an Exception subclass, so it must be rethrown here or
        // cancellation would be swallowed and the loop would keep polling.
        if (e is CancellationException) throw e
        mediatorLog.debug { "Cannot check PID liveness for $ijentLabel: ${e.message}" }
      }
    }
  }

  /**
   * Cleanup is split into three independent try blocks so that a failure in one step does not skip
   * the later ones.
   */
  private fun CoroutineScope.finalizerJob(
    process: CommandExecutionResultWithRawStreams,
    remotePid: CompletableDeferred<Long>,
    targetPlatform: EelPlatform,
    ijentRemotePath: String,
    remoteStderrLogManager: IjentRemoteStderrLogManager,
    remoteStderrHandlerJob: Job,
  ) {
    launch(Dispatchers.IO + CoroutineName("$ijentLabel cleanup")) {
      // Waits at most 5 seconds for the PID; on null, the kill falls back to matching by binary
      // path.
      val pid = withTimeoutOrNull(5.seconds, GatewayIjentDeployingStrategyFinalizerJobPidClosure1x1(remotePid))
      try {
        remoteKillIjent(pid, ijentRemotePath, targetPlatform)
      }
      catch (e: Exception) {
        if (e is CancellationException) throw e
        gatewayStrategyLog.warn("Failed to kill remote $ijentLabel (${pid ?: ijentRemotePath}): ${e.message}")
      }

      try {
        // The stderr logger must finish before its remote log is removed, so the join comes first.
        remoteStderrHandlerJob.join()
        remoteStderrLogManager.cleanupRemoteLog()
      }
      catch (e: Exception) {
        if (e is CancellationException) throw e
        gatewayStrategyLog.warn("Failed to clean up stderr log for $ijentLabel: ${e.message}")
      }

      try {
        // A non-forced kill is tried first; a forced kill follows only if the channel is still
        // alive after a 5-second wait.
        if (process.isAlive) {
          process.kill(false)
          if (!process.await(5.seconds.toJavaDuration()) && process.isAlive) {
            process.kill(true)
          }
        }
      }
      catch (e: Exception) {
        if (e is CancellationException) throw e
        gatewayStrategyLog.warn("Failed to cleanup SSH channel for $ijentLabel: ${e.message}")
      }
    }
  }

  private suspend fun remoteKillIjent(pid: Long?, path: String, targetPlatform: EelPlatform) {
    // With a PID, only that process is targeted. Without one, Posix uses `pkill -f` on the path,
    // which matches full command lines, and Windows uses `taskkill /IM`.
    val command = when (targetPlatform) {
      is EelPlatform.Posix -> {
        if (pid != null) arrayOf("kill", pid.toString())
        else arrayOf("pkill", "-f", path)
      }
      is EelPlatform.Windows -> {
        if (pid != null) arrayOf("taskkill", "/F", "/PID", pid.toString())
        else arrayOf("taskkill", "/F", "/IM", path)
      }
    }

    // A non-zero exit code does not throw; it is only logged as a warning.
    val result = executor.executeAndWait(*command, ignoreExitCode = true, logOutput = false)
    if (result.exitCode != 0) {
      gatewayStrategyLog.warn("Remote kill for $ijentLabel (${pid ?: path}) exited with code ${result.exitCode}")
    }
  }

  internal suspend fun forwardRemotePort(
    ijentJob: Lifetime,
    remoteMainChannelOut: InputStream,
    remotePid: CompletableDeferred<Long>,
  ): Int = withContext(Dispatchers.IO) {
    // The closure receives stdout and the PID deferred. If it does not return within 30 seconds,
    // withTimeout throws and the deployment fails.
    val remotePort = withTimeout(
      30.seconds,
      GatewayIjentDeployingStrategyForwardRemotePortRemotePortClosure2x1(this@GatewayIjentDeployingStrategy, remoteMainChannelOut, remotePid),
    )
    gatewayStrategyLog.debug { "Forwarding remote port $remotePort for $ijentLabel" }

    val portForwarder = SshHostTunnelConnector(credentials)
    val localPort = portForwarder.connect(
      ijentJob,
      InetAddress.getLoopbackAddress(),
      "127.0.0.1",
      remotePort,
    )
    gatewayStrategyLog.debug { "Port forwarding established for $ijentLabel: remote $remotePort -> local $localPort" }
    localPort
  }

  /**
   * Reads lines until the IJent output line with the remote TCP port and returns that port.
   * Completes [remotePid] with the PID from the self-check line when it is seen on the way.
   */
  internal fun InputStream.readPortFromJsonOutput(remotePid: CompletableDeferred<Long>): Int {
    // Reading stops at the first "~OUTPUT:" line; later stdout is not consumed by this method.
    for (line in bufferedReader().lineSequence()) {
      gatewayStrategyLog.debug { "IJent stdout: $line" }

      if (line.startsWith("~SELF-CHECK:")) {
        // For a line such as `~SELF-CHECK: {"pid": 4321}` this completes remotePid with 4321. A
        // second match leaves the already completed value as it is.
        Regex("\"pid\"\\s*:\\s*(\\d+)").find(line)?.let {
          val pid = it.groupValues[1].toLong()
          remotePid.complete(pid)
        }
        continue
      }

      if (line.startsWith("~OUTPUT:")) {
        // For `~OUTPUT: {"remote_port": 40123}` this returns 40123. An "~OUTPUT:" line with no
        // port field fails immediately instead of reading further.
        Regex("\"remote_port\"\\s*:\\s*(\\d+)").find(line)?.let { return@readPortFromJsonOutput it.groupValues[1].toInt() }
        error("Cannot parse remote port from IJent output: $line")
      }
    }

    // Reached when stdout closes before any "~OUTPUT:" line, for example when the remote process
    // dies during startup.
    error("EOF reached while waiting for IJent port output")
  }

  companion object {
    /**
     * Shared by every instance; used for PID and liveness messages.
     */
    private val mediatorLog = IjentLog.getInstance<IjentTcpSessionMediator>()

    /**
     * The only way to construct the strategy, since the constructor is private. Credentials are
     * resolved from the SSH config on the IO dispatcher first.
     */
    suspend fun create(
      parentScope: ParentOfIjentScopes,
      config: SshConfig,
      useTLS: Boolean = true,
    ): GatewayIjentDeployingStrategy {
      val credentials = withContext(Dispatchers.IO, GatewayIjentDeployingStrategyCompanionCreateCredentialsClosure(config))
      return GatewayIjentDeployingStrategy(parentScope = parentScope, credentials = credentials, useTLS = useTLS)
    }
  }
}

/**
 * Created on first use and shared by the top-level helpers in this file and by the class.
 */
internal val gatewayStrategyLog: IjentLog by lazy { IjentLog.getInstance<GatewayIjentDeployingStrategy>() }

internal fun DeployTargetOS.toEel(): EelPlatform {
  // An unrecognised architecture maps to Unknown, whereas an unknown OS kind is rejected below.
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
  // Evaluated through a login shell; only the last non-blank stdout line is taken as the path.
  val pathStr = executeAndWait(ShellArgument.ShellPipeline("\$env:TEMP"), useLoginShell = true, logOutput = false)
    .getFullStdoutLines()
    .lastOrNull { it.isNotBlank() } ?: error("Temp directory not found")
  // Trimming removes surrounding whitespace such as a trailing carriage return, and backslashes
  // become slashes, so "C:\Temp" yields "C:/Temp".
  return pathStr.trim().replace("\\", "/")
}

private suspend fun SshCommandExecutor.produceRemotePathToIjent(
  platform: EelPlatform,
): String {
  // A fresh UUID directory per deployment keeps separate deployments to the same host from
  // overwriting each other's binary.
  val remoteRandomId = UUID.randomUUID().toString()
  return when (platform) {
    is EelPlatform.Windows -> {
      // `$env:TEMP` is a powershell script that evaluates to some temporary directory on the current filesystem.
      val winTempDir = getWinTempDir()
      "$winTempDir/ijent/${remoteRandomId}/ijent.exe"
    }
    else -> "/tmp/ijent/${remoteRandomId}/ijent"
  }
}

/**
 * Returns the remote path of the uploaded binary, which later drives process start, kill-by-path
 * and stderr log handling.
 */
internal suspend fun SshCommandExecutor.deployIjentToRemoteMachine(
  accessor: HostFileAccessor,
  platform: EelPlatform,
): String {
  // Shows a cancellable background progress in the current or default project while the binary is
  // uploaded.
  return withBackgroundProgress(ProjectUtil.currentOrDefaultProject(null), GatewayBundle.message("modal.progress.title.deploying.ijent.binary"), TaskCancellation.cancellable()) {
    val ijentBinary = serviceAsync<IjentExecFileProvider>().getIjentBinary(platform)
    reportRawProgress { progress ->
      val transferProgressAdapter = ReporterProgressTrackerAdapter(progress, this, Files.size(ijentBinary))
      val ijentRemotePath = this@deployIjentToRemoteMachine.produceRemotePathToIjent(platform)

      try {
        // The upload closure gets the accessor, the local binary, the target path and the progress
        // adapter; a failure is logged as a warning and rethrown.
        withContext(
          Dispatchers.IO,
          GatewayIjentDeployingStrategyDeployIjentToRemoteMachineClosure2x1x1(accessor, ijentBinary, ijentRemotePath, transferProgressAdapter),
        )
      }
      catch (err: Throwable) {
        gatewayStrategyLog.warn("Failed to upload IJent binary to remote machine", err)
        throw err
      }

      // This second step runs only on Posix hosts, and its failure is logged at error level before
      // being rethrown.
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

      // The path is returned only after the upload, and on Posix the second step, have both
      // succeeded.
      ijentRemotePath
    }
  }
}
