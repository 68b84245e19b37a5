// Stand-in for the IDE platform's frontend process information, read from the system property frontend.controller
package com.intellij.platform.frontend.split

object FrontendProcessInfo {
  fun isController() = java.lang.Boolean.getBoolean("frontend.controller")
}
