// Stand-in for the IDE platform's notifications: prints them
package com.intellij.notification

import com.intellij.openapi.project.Project

class Notification(private val title: String, private val content: String) {
  /**
   * Prints to standard output instead of showing a notification in the IDE.
   */
  fun notify(project: Project?) = println("[$title] $content")
}
