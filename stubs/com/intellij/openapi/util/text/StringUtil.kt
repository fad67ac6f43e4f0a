// Stand-in for the IntelliJ Platform's StringUtil: formats byte counts in decimal units.
package com.intellij.openapi.util.text

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.math.pow

object StringUtil {
  private val units = listOf("B", "kB", "MB", "GB", "TB", "PB", "EB")

  /** The index of the largest unit that [size] reaches. */
  fun rankForFileSize(size: Long): Int {
    var rank = 0
    var rest = size
    while (rest >= 1000 && rank < units.lastIndex) {
      rest /= 1000
      rank++
    }
    return rank
  }

  /** [fileSize] in the unit of [rank], with at most two decimals. */
  fun formatFileSize(fileSize: Long, unitSeparator: String, rank: Int): String =
    DecimalFormat("0.##", DecimalFormatSymbols(Locale.ROOT)).format(fileSize / 1000.0.pow(rank)) + unitSeparator + units[rank]

  fun formatFileSize(fileSize: Long): String = formatFileSize(fileSize, " ", rankForFileSize(fileSize))
}
