/*
 * Tells the local user, through a project notification, that they were asked to stop following.
 */
package com.intellij.cwm.frontend.notifications

import com.intellij.notification.Notification
import com.intellij.openapi.project.Project

object GuestNotifications {
  fun showFollowingStoppedNotification(project: Project) =
    Notification("Following stopped", "You were asked to stop following").notify(project)
}
