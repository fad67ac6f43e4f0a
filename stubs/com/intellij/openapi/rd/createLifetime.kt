// Stand-in for the IntelliJ Platform's Disposable.createLifetime(): a lifetime terminated on disposal.
package com.intellij.openapi.rd

import com.intellij.openapi.Disposable
import com.jetbrains.rd.util.lifetime.Lifetime

fun Disposable.createLifetime(): Lifetime = disposalLifetime
