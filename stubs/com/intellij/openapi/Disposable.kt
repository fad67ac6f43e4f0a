// Stand-in for the IntelliJ Platform's Disposable: dispose() terminates the lifetime that createLifetime() gives.
package com.intellij.openapi

import com.jetbrains.rd.util.lifetime.LifetimeDefinition

open class Disposable {
  internal val disposalLifetime = LifetimeDefinition()

  fun dispose() = disposalLifetime.terminate()
}
