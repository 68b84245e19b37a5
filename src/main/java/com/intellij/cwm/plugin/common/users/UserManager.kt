/*
 * Keeps the client-side view of the participants: each registered user wrapped with a connected
 * flag, the local user in me, followers, and the followed lead, with the last one kept in
 * recentLead. Subclasses supply the operations that act on the model, and createUserActions turns
 * them into per-user actions chosen from me, lead and followersList at call time.
 */
package com.intellij.cwm.plugin.common.users

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUnattendedHostSession
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableList

/**
 * A user counts as host purely by the client id value Host.
 */
fun RdUserModel.isHost() = userId.clientIdValue == "Host"

class ConnectableUser(val user: RdUserModel) {
  val connected = Property(false)
}

abstract class UserManager(val project: Project) {
  val serviceLifetime = LifetimeDefinition()
  val connectableUsers = ViewableList<ConnectableUser>()
  val followersList = ArrayList<RdUserModel>()
  val me = Property<RdUserModel?>(null)
  val leadProperty = Property<RdUserModel?>(null)
  val lead: IPropertyView<RdUserModel?> get() = leadProperty
  var recentLead = Property<RdUserModel?>(null)
  val sessionEnabledProperty = Property(false)

  abstract val cwmActionsAllowed: Boolean

  abstract fun jumpTo(user: RdUserModel)

  abstract fun startFollowing(user: RdUserModel)

  abstract fun stopFollowing()

  abstract fun requestFollowing(user: RdUserModel, force: Boolean)

  abstract fun requestStopFollowing(user: RdUserModel)

  abstract fun getUserById(id: RdUserId): RdUserModel?

  abstract fun getUserProperties(user: RdUserModel): RdUserProperties?

  fun registerUser(lifetime: Lifetime, user: RdUserModel) {
    // Each call wraps the user in a new ConnectableUser, which is removed again when the given
    // lifetime ends.
    connectableUsers.addUnique(lifetime, ConnectableUser(user))
    // The user becomes me only if its id matches ClientId.current at registration time.
    if (user.userId.clientIdValue == ClientId.current) {
      me.value = user
      lifetime.onTermination { me.value = null }
    }
  }

  open fun createUserActions(user: RdUserModel): List<AnAction> {
    // The local user only gets the ask-to-follow action, which is sent without force so others are
    // asked to confirm.
    if (user.userId == me.value?.userId) return listOf(action("Ask Others to Follow Me") { requestFollowing(user, false) })
    val actions = mutableListOf(
      if (lead.value?.userId == user.userId) action("Stop Following") { stopFollowing() }
      else action("Follow") { startFollowing(user) },
      action("Jump To") { jumpTo(user) })
    // For example, a user who is both lead and follower gets Stop Following, Jump To and Stop
    // Following Me, in that order.
    if (followersList.any { it.userId == user.userId }) actions += action("Stop Following Me") { requestStopFollowing(user) }
    return actions
  }

  /**
   * Only fires the user's id on the session's kickUser signal; its handler does the actual
   * removal.
   */
  fun createKickAction(session: RdUnattendedHostSession, user: RdUserModel) =
    action("Kick ${user.name}") { session.kickUser.fire(user.userId) }

  private fun action(text: String, perform: () -> Unit) = object : AnAction(text) {
    override fun actionPerformed(e: AnActionEvent) = perform()
  }
}
