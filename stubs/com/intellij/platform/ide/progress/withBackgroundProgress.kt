// Stand-in for the IntelliJ Platform's background progress: prints the task's title and runs the task;
// with no UI here, nothing offers to cancel it.
package com.intellij.platform.ide.progress

import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

class TaskCancellation private constructor() {
  companion object {
    fun cancellable(): TaskCancellation = TaskCancellation()
  }
}

suspend fun <T> withBackgroundProgress(
  project: Project,
  title: String,
  cancellation: TaskCancellation,
  action: suspend CoroutineScope.() -> T,
): T = coroutineScope {
  println("[${project.name}] $title")
  action()
}
