// Stand-in for the IDE platform's logger: prints debug messages when debug is enabled
package com.intellij.openapi.diagnostic

class Logger {
  var isDebugEnabled = false

  fun debug(message: String, t: Throwable?) {
    // Writes to standard error rather than the IDE log.
    if (isDebugEnabled) System.err.println("$message ${t ?: ""}")
  }

  companion object {
    fun getInstance(type: Class<*>) = Logger()
  }
}

inline fun Logger.debug(message: () -> String) {
  if (isDebugEnabled) debug(message(), null)
}
