/*
 * Asks the local user on behalf of other participants. A follow request runs its callback only
 * when forced or answered yes; refusing calls nothing. A retarget is reported as a project
 * notification naming both users.
 */
package com.intellij.cwm.plugin.common.users

import com.intellij.notification.Notification
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.jetbrains.codeWithMe.model.RdUserModel

object UserNotifications {
  fun askForFollowOtherUser(project: Project, requester: RdUserModel, force: Boolean, onAccept: () -> Unit) {
    // Force skips the dialog entirely, so the user is never asked.
    if (force || Messages.showYesNoDialog(project, "${requester.name} asks you to follow them", "Follow") == Messages.YES) {
      onAccept()
    }
  }

  fun showFollowingRetargetNotification(project: Project, fromUser: RdUserModel, toUser: RdUserModel) =
    Notification("Following", "Following moved from ${fromUser.name} to ${toUser.name}").notify(project)
}
