// Stand-in for the IntelliJ Platform's raw progress reporting: prints each reported detail with the last fraction.
package com.intellij.platform.util.progress

interface RawProgressReporter {
  fun fraction(fraction: Double?)
  fun details(details: String?)
}

suspend fun <T> reportRawProgress(action: suspend (RawProgressReporter) -> T): T = action(object : RawProgressReporter {
  private var fraction: Double? = null

  override fun fraction(fraction: Double?) {
    this.fraction = fraction
  }

  override fun details(details: String?) {
    println("  [${fraction?.let { "%.2f".format(it) } ?: "-"}] ${details.orEmpty()}")
  }
})
