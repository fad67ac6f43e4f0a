/*
 * Drives ReporterProgressTrackerAdapter with a reporter that records every call. It checks the
 * fraction and the text built from byte counts, and that cancelling the adapter's scope shows in
 * isCancelled.
 */
package com.intellij.gateway.eel

import com.intellij.platform.util.progress.RawProgressReporter
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

class ReporterProgressTrackerAdapterTest {
  @Test
  fun `reports the fraction and the sizes, with the speed when known, and is cancelled with its scope`() {
    val reported = mutableListOf<Any?>()
    val reporter = object : RawProgressReporter {
      override fun fraction(fraction: Double?) {
        reported += fraction
      }

      override fun details(details: String?) {
        reported += details
      }
    }
    val job = Job()
    val adapter = ReporterProgressTrackerAdapter(reporter, CoroutineScope(job), 2_000_000)

    adapter.updateProgress(500_000, null)
    adapter.updateProgress(1_000_000, 250_000)
    // With 2,000,000 bytes in total, 500,000 gives 0.25 and "25% · 0.5 MB/2 MB". The speed part is
    // appended only for a non-null speed.
    assertEquals(listOf<Any?>(0.25, "25% · 0.5 MB/2 MB", 0.5, "50% · 1 MB/2 MB · 250 kB/s"), reported)

    job.cancel()
    assertTrue(adapter.isCancelled)
  }
}
