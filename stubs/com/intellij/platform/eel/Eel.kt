// Stand-in for the IntelliJ Platform's Eel API: the remote platform, the OS family and a read-only Deferred.
package com.intellij.platform.eel

import kotlinx.coroutines.Deferred

sealed interface EelPlatform {
  val arch: Arch

  enum class Arch { X86_64, ARM_64, Unknown }

  sealed interface Posix : EelPlatform

  data class Linux(override val arch: Arch) : Posix

  data class Darwin(override val arch: Arch) : Posix

  data class Windows(override val arch: Arch) : EelPlatform
}

enum class EelOsFamily { Posix, Windows }

/** A [Deferred] that its holders can only await. */
class SafeDeferred<T>(private val deferred: Deferred<T>) {
  suspend fun await(): T = deferred.await()
}
