/*
 * A global flag that is true while a using block runs; the old value is restored afterwards, even
 * when the block throws, so nested calls keep the outer state.
 */
package com.intellij.cwm.plugin.common.users

object UserRequestFollowingCookie {
  var isLocalChange = false
    private set

  fun using(block: () -> Unit) {
    val wasLocal = isLocalChange
    isLocalChange = true
    try {
      block()
    }
    finally {
      isLocalChange = wasLocal
    }
  }
}
