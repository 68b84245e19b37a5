// Replacement for the reactive library's lifetimes: ending one runs what was registered on it, last first
package com.jetbrains.rd.util.lifetime

open class Lifetime {
  protected val actions = ArrayList<() -> Unit>()
  protected var isAlive = true

  fun onTermination(action: () -> Unit) {
    if (isAlive) actions.add(action)
    else action()
  }

  fun createNested() = LifetimeDefinition().also { nested ->
    val end = nested::terminate
    onTermination(end)
    nested.onTermination { actions.remove(end) }
  }
}

class LifetimeDefinition : Lifetime() {
  fun terminate() {
    if (!isAlive) return
    isAlive = false
    while (actions.isNotEmpty()) actions.removeAt(actions.size - 1)()
  }
}
