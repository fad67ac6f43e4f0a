/*
 * Turns file-transfer progress into updates on a RawProgressReporter. Each updateProgress call
 * sets the fraction and a details line with the percentage, the transferred and total sizes and,
 * if known, the speed. Cancellation is read from the job of the given coroutine scope.
 */
package com.intellij.gateway.eel

import com.intellij.openapi.util.text.StringUtil
import com.intellij.platform.util.progress.RawProgressReporter
import com.jetbrains.gateway.ssh.deploy.TransferProgressTracker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job

/**
 * Adapter for bridging [RawProgressReporter] and [TransferProgressTracker].
 */
internal class ReporterProgressTrackerAdapter(
  private val progressReporter: RawProgressReporter,
  private val progressScope: CoroutineScope,
  private val totalBytes: Long,
) : TransferProgressTracker {

  override val isCancelled: Boolean
    get() = progressScope.coroutineContext.job.isCancelled

  override fun updateProgress(transferred: Long, speed: Long?) {
    val fraction = transferred.toDouble() / totalBytes.toDouble()
    // The percentage is truncated, so a fraction of 0.999 shows as "99%".
    val fractionPercentage = "${(fraction * 100).toInt()}%"
    // The rank comes from the total, so both sizes are shown in the same unit.
    val rankForTotalSize = StringUtil.rankForFileSize(totalBytes)
    val totalBytesFormatted = StringUtil.formatFileSize(
      totalBytes,
      " ",
      rankForTotalSize,
    )
    val transferredFormatted = StringUtil.formatFileSize(
      transferred,
      " ",
      rankForTotalSize,
    )
    val progress = "$transferredFormatted/$totalBytesFormatted"
    progressReporter.fraction(fraction)
    // When speed is null, the speed part is left out of the details line.
    if (speed != null) {
      val speedFormatted = "${StringUtil.formatFileSize(speed)}/s"
      progressReporter.details("$fractionPercentage · $progress · $speedFormatted")
    } else {
      progressReporter.details("$fractionPercentage · $progress")
    }
  }
}
