// Replacement for the reactive library's collection helpers
package com.jetbrains.rd.util

import com.jetbrains.rd.util.lifetime.Lifetime

fun <T> MutableCollection<T>.addUnique(lifetime: Lifetime, value: T) {
  require(value !in this) { "$value is already there" }
  add(value)
  lifetime.onTermination { remove(value) }
}
