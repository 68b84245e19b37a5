// Stand-in for the IDE platform's application: runs later on the AWT event thread
package com.intellij.util

import java.awt.EventQueue

class Application {
  fun invokeLater(runnable: Runnable) = EventQueue.invokeLater(runnable)
}

val application = Application()
