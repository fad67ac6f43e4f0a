// Stand-in for Gateway's SSH deployment API, over JSch: shell arguments, remote commands with raw streams or
// waited for, and the file transfer interfaces.
package com.jetbrains.gateway.ssh.deploy

import com.jcraft.jsch.ChannelExec
import com.jcraft.jsch.ChannelSftp
import com.jetbrains.gateway.ssh.deploy.impl.SshCommandExecutor
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Path
import java.time.Duration
import java.util.logging.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

sealed class ShellArgument {
  abstract val value: String

  /** One argument of the remote command, quoted. */
  data class PlainText(override val value: String) : ShellArgument()

  /** Shell syntax such as a redirection or a variable, passed as it is. */
  data class ShellPipeline(override val value: String) : ShellArgument()
}

/** A running remote command; it is started here, and its streams are taken before it can write. */
class CommandExecutionResultWithRawStreams internal constructor(private val channel: ChannelExec) {
  private val stdout: InputStream = channel.inputStream
  private val stderr: InputStream = channel.extInputStream

  init {
    channel.connect()
  }

  private val stdin: OutputStream = channel.outputStream

  val isAlive: Boolean
    get() = !channel.isClosed

  /** The exit code, or null while the command runs. */
  val exitCode: Int?
    get() = channel.exitStatus.takeIf { channel.isClosed }

  fun extractStreams(): Triple<InputStream, InputStream, OutputStream> = Triple(stdout, stderr, stdin)

  /** Sends the command SIGTERM, or with [force] SIGKILL, and then closes its channel. */
  fun kill(force: Boolean) {
    if (!channel.isClosed) channel.sendSignal(if (force) "KILL" else "TERM")
    if (force) channel.disconnect()
  }

  /** Waits up to [timeout] for the command to end; true when it has. */
  fun await(timeout: Duration): Boolean {
    val deadline = System.nanoTime() + timeout.toNanos()
    while (!channel.isClosed && System.nanoTime() < deadline) Thread.sleep(20)
    return channel.isClosed
  }
}

class CommandExecutionResult(val exitCode: Int?, val stdout: String, val stderr: String)

fun CommandExecutionResult.getFullStdoutLines(): List<String> = stdout.lines()

private val log = Logger.getLogger(SshCommandExecutor::class.java.name)

suspend fun SshCommandExecutor.executeAndWait(
  vararg arguments: String,
  ignoreExitCode: Boolean = false,
  logOutput: Boolean = true,
  useLoginShell: Boolean = false,
  diagnoseUnsafeArguments: Boolean = true,
): CommandExecutionResult = executeAndWait(
  *arguments.map(ShellArgument::PlainText).toTypedArray(),
  ignoreExitCode = ignoreExitCode,
  logOutput = logOutput,
  useLoginShell = useLoginShell,
  diagnoseUnsafeArguments = diagnoseUnsafeArguments,
)

/**
 * Runs a remote command to its end. Fails on a non-zero exit code unless [ignoreExitCode]; with [useLoginShell] the
 * command runs in the user's login shell; with [diagnoseUnsafeArguments] arguments that no shell passes intact are logged.
 */
suspend fun SshCommandExecutor.executeAndWait(
  vararg arguments: ShellArgument,
  ignoreExitCode: Boolean = false,
  logOutput: Boolean = true,
  useLoginShell: Boolean = false,
  diagnoseUnsafeArguments: Boolean = true,
): CommandExecutionResult = withContext(Dispatchers.IO) {
  val commandLine = ShellFacade.stringifyPosixCommandLine(arguments)
  if (diagnoseUnsafeArguments) {
    arguments.filter { it is ShellArgument.PlainText && it.value.any { c -> c == '\n' || c == '\u0000' } }
      .forEach { log.warning("Argument that a remote shell cannot pass intact: ${it.value}") }
  }
  val command = if (useLoginShell) {
    arrayOf(ShellArgument.ShellPipeline("exec \"\$SHELL\" -l -c"), ShellArgument.PlainText(commandLine))
  }
  else arrayOf(*arguments)
  val lifetime = LifetimeDefinition()
  try {
    val process = executeCommand(lifetime, *command, mergeStderrIntoStdout = false)
    val (stdout, stderr) = process.extractStreams()
    val stderrText = async { stderr.readBytes().decodeToString() }
    val stdoutText = stdout.readBytes().decodeToString()
    process.await(Duration.ofSeconds(30))
    val result = CommandExecutionResult(process.exitCode, stdoutText, stderrText.await())
    if (logOutput) log.fine("$commandLine exited with ${result.exitCode}: $stdoutText")
    if (!ignoreExitCode && result.exitCode != 0) {
      throw IOException("$commandLine exited with code ${result.exitCode}: ${result.stderr.trim()}")
    }
    result
  }
  finally {
    lifetime.terminate()
  }
}

suspend fun SshCommandExecutor.executeAssertSuccess(vararg arguments: String): CommandExecutionResult =
  executeAndWait(*arguments)

interface OptionalSftpChannelProvider {
  fun openSftpChannel(): ChannelSftp
}

interface TransferProgressTracker {
  val isCancelled: Boolean

  /** [transferred] bytes so far, at [speed] bytes a second when known. */
  fun updateProgress(transferred: Long, speed: Long?)
}

interface HostFileAccessor {
  fun uploadFile(localFile: Path, remotePath: String, progressTracker: TransferProgressTracker)
}
