// Stand-in for the IDE platform's actions
package com.intellij.openapi.actionSystem

/**
 * The text is a fixed field here, whereas the platform keeps it in the action's presentation.
 */
abstract class AnAction(val text: String) {
  abstract fun actionPerformed(e: AnActionEvent)
}

class AnActionEvent

class Separator : AnAction("-") {
  override fun actionPerformed(e: AnActionEvent) {
  }
}
