// Stand-in for the IntelliJ Platform's IJent API: its log, the parent of IJent scopes, the IJent command line and
// binary. The binary is the stand-in script stubs/ijent/ijent, or the file that the `ijent.binary` setting names.
package com.intellij.platform.ijent

import com.intellij.platform.eel.EelPlatform
import com.intellij.platform.ijent.tcp.TcpDeployInfo
import java.nio.file.Path
import java.util.logging.Level
import java.util.logging.Logger
import kotlinx.coroutines.CoroutineScope

class IjentLog(private val logger: Logger) {
  fun debug(message: String) = logger.fine(message)
  fun debug(message: () -> String) = logger.fine(message)
  fun info(message: String) = logger.info(message)
  fun warn(message: String, t: Throwable? = null) = logger.log(Level.WARNING, message, t)
  fun error(message: String, t: Throwable? = null) = logger.log(Level.SEVERE, message, t)
  fun flush() = Logger.getLogger("").handlers.forEach { it.flush() }

  companion object {
    inline fun <reified T> getInstance(): IjentLog = IjentLog(Logger.getLogger(T::class.java.name))
  }
}

class ParentOfIjentScopes(val s: CoroutineScope)

/** The command line that starts IJent at [ijentPath] as a TCP server on the remote loopback. */
fun getIjentGrpcArgv(
  ijentPath: String,
  selfCheck: Boolean,
  logToStderr: Boolean,
  deployInfo: TcpDeployInfo,
  useTls: Boolean,
  serveForever: Boolean,
): List<String> = buildList {
  addAll(listOf(ijentPath, "grpc-tcp-server", "--port", deployInfo.port.toString()))
  if (selfCheck) add("--self-check")
  if (logToStderr) add("--log-stderr")
  if (useTls) add("--tls")
  if (serveForever) add("--serve-forever")
}

class IjentExecFileProvider {
  fun getIjentBinary(platform: EelPlatform): Path = Path.of(System.getProperty("ijent.binary", "stubs/ijent/ijent"))
}
