// Stand-in for the IDE platform's client id: the local client's id, set by the platform
package com.intellij.codeWithMe

object ClientId {
  /**
   * A plain string here, whereas the platform's ClientId.current is a ClientId object.
   */
  var current = ""
}
