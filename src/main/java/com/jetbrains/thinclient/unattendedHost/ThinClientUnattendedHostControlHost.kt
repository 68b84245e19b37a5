/*
 * Keeps one process-wide holder whose session is null unless an unattended host is being
 * controlled. Setting it from outside persists across callers, so tests reset it after use. The
 * wrapped model's own session property carries the signal used to kick users.
 */
package com.jetbrains.thinclient.unattendedHost

import com.jetbrains.codeWithMe.model.UnattendedHostModel
import com.jetbrains.rd.util.reactive.Property

class ThinClientUnattendedHostControlHost {
  val session = Property<ThinClientUnattendedHostSession?>(null)

  companion object {
    private val instance = ThinClientUnattendedHostControlHost()

    fun getInstance() = instance
  }
}

class ThinClientUnattendedHostSession(val model: UnattendedHostModel)
