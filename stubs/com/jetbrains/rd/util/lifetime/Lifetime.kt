// Stand-in for rd's Lifetime: runs the actions registered with onTermination once, newest first, when terminated.
package com.jetbrains.rd.util.lifetime

open class Lifetime {
  private val actions = ArrayList<() -> Unit>()
  private var terminated = false

  /** Runs [action] on termination, or at once when the lifetime has already terminated. */
  fun onTermination(action: () -> Unit) {
    synchronized(actions) {
      if (!terminated) {
        actions += action
        return
      }
    }
    action()
  }

  protected fun terminateOnce() {
    val toRun = synchronized(actions) {
      if (terminated) return
      terminated = true
      actions.reversed().also { actions.clear() }
    }
    toRun.forEach { it() }
  }
}

class LifetimeDefinition : Lifetime() {
  fun terminate() = terminateOnce()
}
