package com.intellij.gateway.eel

import com.intellij.platform.eel.EelPlatform
import com.intellij.platform.ijent.IjentLog
import com.intellij.platform.ijent.spi.IjentSessionMediatorUtils
import com.jetbrains.gateway.ssh.deploy.CommandExecutionResultWithRawStreams
import com.jetbrains.gateway.ssh.deploy.ShellArgument
import com.jetbrains.gateway.ssh.deploy.ShellFacade
import com.jetbrains.gateway.ssh.deploy.executeAndWait
import com.jetbrains.gateway.ssh.deploy.executeAssertSuccess
import com.jetbrains.gateway.ssh.deploy.impl.SshCommandExecutor
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.io.IOException
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Launches IJent on the remote host, keeps its stderr in a log file beside the binary, and streams
 * that file back with tail so the reader can reconnect.
 */
internal class IjentRemoteStderrLogManager(
  private val executor: SshCommandExecutor,
  private val platform: EelPlatform,
  private val ijentLabel: String,
  remoteIjentPath: String,
  private val logger: IjentLog,
) {
  /**
   * For a binary at /opt/ijent this is /opt/ijent.stderr.log.
   */
  private val remoteIjentStderrPath = "$remoteIjentPath.stderr.log"

  suspend fun launchProcess(lifetime: Lifetime, argv: List<String>): CommandExecutionResultWithRawStreams =
    when (platform) {
      is EelPlatform.Posix -> {
        // Creates the log file before launch so that tail has a file to open even before IJent
        // writes any stderr.
        executor.executeAssertSuccess("touch", remoteIjentStderrPath)
        val launchCommand = buildList<ShellArgument> {
          addAll(argv.map(ShellArgument::PlainText))
          // Appends instead of truncating, so the lines already in the file keep their numbers.
          add(ShellArgument.ShellPipeline("2>>"))
          add(ShellArgument.PlainText(remoteIjentStderrPath))
        }
        // On Windows there is no file redirection, so only the Posix branch feeds the tail reader.
        executor.executeCommand(lifetime, *launchCommand.toTypedArray(), mergeStderrIntoStdout = false)
      }

      is EelPlatform.Windows -> {
        val shellArgs = argv.map(ShellArgument::PlainText).toTypedArray()
        val rawCommand = ShellFacade.stringifyWindowsCommandLine(shellArgs)
        logger.debug("IJent Windows launch command for $ijentLabel: $rawCommand")
        executor.executeCommand(
          lifetime,
          *shellArgs,
          mergeStderrIntoStdout = false,
          commandLineStringifier = ShellFacade.Companion::stringifyWindowsCommandLine,
        )
      }
    }

  suspend fun reconnectableIjentProcessStderrLogger(
    lastStderrMessages: MutableSharedFlow<String>,
    processExit: Deferred<Unit>,
  ) {
    reconnectableIjentProcessStderrLogger(
      ijentLabel = ijentLabel,
      lastStderrMessages = lastStderrMessages,
      processExit = processExit,
      reconnectDelay = 1.seconds,
      logger = logger,
    ) { lineNumber, follow, lineConsumer ->
      withTailLifetime(follow, processExit) { tailLifetime ->
        readRemoteIjentStderrFromLine(
          lineNumber = lineNumber,
          follow = follow,
          tailLifetime = tailLifetime,
          lineConsumer = lineConsumer,
        ) { processExit.isCompleted }
      }
    }
  }

  private suspend fun reconnectableIjentProcessStderrLogger(
    ijentLabel: String,
    lastStderrMessages: MutableSharedFlow<String>,
    processExit: Deferred<Unit>,
    reconnectDelay: Duration,
    logger: IjentLog,
    readFromLine: suspend (lineNumber: Long, follow: Boolean, lineConsumer: IjentSessionMediatorUtils.IjentStderrLineConsumer) -> Long,
  ) {
    val lineConsumer = IjentSessionMediatorUtils.createIjentStderrLineConsumer(ijentLabel, lastStderrMessages, logger)
    // tail -n +1 starts at the first line, so numbering is 1-based.
    var nextLineToRead = 1L
    try {
      // Follow the log while the process runs, reconnecting after failures
      while (!processExit.isCompleted) {
        currentCoroutineContext().ensureActive()
        try {
          nextLineToRead = readFromLine(nextLineToRead, true, lineConsumer)
        }
        catch (e: Exception) {
          // Cancellation must propagate instead of being treated as a failed read and retried.
          if (e is CancellationException) throw e
          delay(reconnectDelay)
        }
      }
      // Read the rest of the log once the process has exited
      readFromLine(nextLineToRead, false, lineConsumer)
    }
    finally {
      // Runs even when cancelled, so buffered output still reaches the consumer.
      withContext(NonCancellable) {
        lineConsumer.flush()
      }
    }
  }

  suspend fun cleanupRemoteLog() {
    val deleteArgs = when (platform) {
      is EelPlatform.Posix -> arrayOf("rm", "-f", remoteIjentStderrPath)
      is EelPlatform.Windows -> arrayOf("cmd.exe", "/c", "del", "/f", "/q", remoteIjentStderrPath)
    }
    // A failed delete is only logged; cleanup never throws on a non-zero exit code.
    val deleteResult = executor.executeAndWait(*deleteArgs, ignoreExitCode = true, diagnoseUnsafeArguments = false)
    if (deleteResult.exitCode != 0) {
      logger.warn("Cannot delete IJent stderr log for $ijentLabel: ${deleteResult.exitCode}")
    }
  }

  /**
   * Starts reading the remote IJent stderr file from a known log position.
   *
   * @param lineNumber The next log line to ask `tail` for. This is not a command exit status.
   * @param tailLifetime Lifetime of the reader process. If this lifetime terminates, the `tail` client
   * must be stopped and replaced by a new lifetime when a consecutive read is needed.
   * @param follow `true` for live consecutive reads, `false` for reading only the backlog.
   * @param lineConsumer Splits stderr into complete lines and counts processed log lines. Its counter is
   * the position that a reconnect will use as the next `tail -n +<lineNumber>` value.
   * @param isExpectedTermination Predicate for normal owner shutdown. Other consecutive termination is reported as an error.
   * @return The first line that must be read if a consecutive read is re-requested
   * (i.e. number of lines processed + 1).
   */
  internal suspend fun readRemoteIjentStderrFromLine(
    lineNumber: Long,
    follow: Boolean,
    tailLifetime: LifetimeDefinition,
    lineConsumer: IjentSessionMediatorUtils.IjentStderrLineConsumer,
    isExpectedTermination: () -> Boolean,
  ): Long {
    // Build the tail command
    val commandArgs = buildList {
      // With lineNumber 5 this is "tail -n +5", which prints from the fifth line onward.
      addAll(listOf("tail", "-n", "+$lineNumber"))
      if (follow) {
        add("-f")
      }
      add(remoteIjentStderrPath)
    }

    val command = executor.executeCommand(
      lifetime = tailLifetime,
      arguments = commandArgs.map { ShellArgument.PlainText(it) }.toTypedArray(),
      mergeStderrIntoStdout = false,
    )
    // Only tail's stdout is read; its stderr is not consumed.
    val (stdout) = command.extractStreams()

    // Read stream lines
    // Updated if lines are actually consumed
    val nextLineToRead = AtomicReference<Long?>(lineNumber)
    try {
      withContext(Dispatchers.IO, IjentRemoteStderrLogManagerReadRemoteIjentStderrFromLineClosure2(stdout, lineConsumer, nextLineToRead))
    }
    catch (e: Exception) {
      if (e is CancellationException) throw e

      // Some lines were consumed before the interruption: let the caller resume after them.
      if (nextLineToRead.get()!! > lineNumber) {
        logger.debug(
          "tail stderr reader interrupted for $remoteIjentStderrPath from line $lineNumber; " +
          "resume from line ${nextLineToRead.get()}: ${e.message}"
        )
        return nextLineToRead.get()!!
      }
      throw e
    }

    // Handle end-of-stream or process termination
    if (follow) {
      // A following tail that exits before the owner stops and without reading a line is an error,
      // so the caller waits and reconnects. If it read lines, the caller just requests the next
      // ones.
      if (!isExpectedTermination() && nextLineToRead.get()!! == lineNumber) {
        throw IOException(
          "tail stderr reader terminated unexpectedly for $remoteIjentStderrPath from line $lineNumber, exitCode=${command.exitCode}"
        )
      }
    }

    return nextLineToRead.get()!!
  }

  private suspend fun <T> withTailLifetime(
    follow: Boolean,
    processExit: Deferred<Unit>,
    block: suspend (LifetimeDefinition) -> T,
  ): T = coroutineScope {
    val tailLifetime = LifetimeDefinition()
    // A following reader is stopped once the process exits
    val exitWatcher = if (follow) launch { processExit.join(); tailLifetime.terminate() } else null
    try {
      block(tailLifetime)
    }
    finally {
      // Without this, coroutineScope would wait for the watcher until the process exits.
      exitWatcher?.cancel()
      // Always stops the tail process when the block returns or throws.
      tailLifetime.terminate()
    }
  }
}
