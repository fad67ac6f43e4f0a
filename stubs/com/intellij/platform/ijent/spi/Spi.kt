// Stand-in for the IntelliJ Platform's IJent SPI: the connection context handed to the host, the IJent process
// scope, the stderr line consumer and the exit and finalization hooks of an IJent session.
package com.intellij.platform.ijent.spi

import com.intellij.platform.eel.EelPlatform
import com.intellij.platform.eel.SafeDeferred
import com.intellij.platform.ijent.IjentLog
import com.intellij.platform.ijent.ParentOfIjentScopes
import com.intellij.platform.ijent.tcp.MutualTlsCertificates
import com.intellij.platform.ijent.tcp.TcpDeployInfo
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.job
import kotlinx.coroutines.withContext

class IjentConnectionContext(
  val mediator: IjentTcpSessionMediator,
  val platform: EelPlatform,
  val strategy: IjentConnectionStrategy,
)

sealed interface IjentConnectionStrategy {
  data class Tcp(val deployInfo: TcpDeployInfo, val tls: MutualTlsCertificates?) : IjentConnectionStrategy
}

class IjentTcpSessionMediator(
  val processScope: IjentProcessScope,
  val processExit: SafeDeferred<Unit>,
  val remotePid: Deferred<Long>,
)

class IjentProcessScope(val s: CoroutineScope)

object IjentThreadPool {
  val coroutineContext: CoroutineContext = Dispatchers.IO
}

object IjentSessionMediatorUtils {
  /** A scope for one IJent process: a child of [parentScope], cancelled with it. */
  fun createProcessScope(parentScope: ParentOfIjentScopes, ijentLabel: String, log: IjentLog): IjentProcessScope {
    val job = Job(parentScope.s.coroutineContext.job)
    job.invokeOnCompletion { log.debug("Process scope of $ijentLabel ended: ${it?.message ?: "completed"}") }
    return IjentProcessScope(CoroutineScope(parentScope.s.coroutineContext + job + CoroutineName(ijentLabel)))
  }

  /** Logs each stderr line of IJent and keeps it among the recent lines. */
  class IjentStderrLineConsumer(
    private val ijentLabel: String,
    private val lastStderrMessages: MutableSharedFlow<String>,
    private val log: IjentLog,
  ) {
    fun consume(line: String) {
      log.info("$ijentLabel stderr: $line")
      lastStderrMessages.tryEmit(line)
    }

    fun flush() = log.flush()

    fun complete() {
      log.debug("$ijentLabel stderr ended")
      flush()
    }
  }

  fun createIjentStderrLineConsumer(
    ijentLabel: String,
    lastStderrMessages: MutableSharedFlow<String>,
    log: IjentLog,
  ): IjentStderrLineConsumer = IjentStderrLineConsumer(ijentLabel, lastStderrMessages, log)

  fun ijentProcessExitCodeHandler(
    ijentLabel: String,
    lastStderrMessages: SharedFlow<String>,
    log: IjentLog,
    exitCode: Int,
    isExitExpected: Boolean,
  ) {
    val message = "$ijentLabel exited with code $exitCode; last stderr lines:\n" + lastStderrMessages.replayCache.joinToString("\n")
    if (isExitExpected) log.info(message) else log.warn(message)
  }

  /** Suspends until cancelled, then runs [finalizer]. */
  suspend fun ijentProcessFinalizer(ijentLabel: String, finalizer: suspend () -> Unit): Nothing {
    try {
      awaitCancellation()
    }
    finally {
      withContext(NonCancellable + CoroutineName("$ijentLabel finalizer")) { finalizer() }
    }
  }
}
