// Stand-in for the IDE platform's dialogs: asks on the console and reads the answer from standard input
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project

object Messages {
  const val YES = 0
  const val NO = 1

  /**
   * Asks on the console instead of showing a modal dialog; only an answer starting with y counts
   * as yes.
   */
  fun showYesNoDialog(project: Project?, message: String, title: String): Int {
    println("$title: $message [y/n]")
    return if (readlnOrNull()?.startsWith("y") == true) YES else NO
  }
}
