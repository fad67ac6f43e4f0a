/*
 * Reads stdout line by line, hands each line to the stderr line consumer, and counts the handled
 * lines in a shared reference.
 */
package com.intellij.gateway.eel

import com.intellij.platform.ijent.spi.IjentSessionMediatorUtils
import java.io.InputStream
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

internal class IjentRemoteStderrLogManagerReadRemoteIjentStderrFromLineClosure2(
  private val stdout: InputStream,
  private val lineConsumer: IjentSessionMediatorUtils.IjentStderrLineConsumer,
  private val nextLineToRead: AtomicReference<Long?>,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // The stream is decoded as UTF-8, and useLines closes the reader when reading ends or throws.
    stdout.reader().useLines { lines ->
      lines.forEach { line ->
        lineConsumer.consume(line)
        // Counts each line only after the consumer has handled it.
        nextLineToRead.set((nextLineToRead.get() ?: 0L) + 1)
      }
    }
  }
}
