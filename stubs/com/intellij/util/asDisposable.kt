// Stand-in for the IntelliJ Platform's CoroutineScope.asDisposable(): disposed when the scope's job completes.
package com.intellij.util

import com.intellij.openapi.Disposable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job

fun CoroutineScope.asDisposable(): Disposable =
  Disposable().also { disposable -> coroutineContext.job.invokeOnCompletion { disposable.dispose() } }
