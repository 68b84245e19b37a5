/*
 * Runs a console walk-through of the user manager as guest-1. It seeds a UserModel with a host and
 * two guests, starts the manager, then pushes follower, follow and stop-follow events through the
 * model and prints everyone's actions after each step. Last, it installs an unattended-host
 * session whose kick signal removes a user from the model, and runs the kick action on guest-2.
 * The follow request step reads a y or n answer from standard input.
 */
import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.frontend.users.startUserManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUnattendedHostSession
import com.jetbrains.codeWithMe.model.RdUserFollowingRequest
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.codeWithMe.model.UnattendedHostModel
import com.jetbrains.codeWithMe.model.UserModel
import com.jetbrains.thinclient.unattendedHost.ThinClientUnattendedHostControlHost
import com.jetbrains.thinclient.unattendedHost.ThinClientUnattendedHostSession
import java.awt.EventQueue

fun main() {
  ClientId.current = "guest-1"
  val model = UserModel()
  for ((id, name) in listOf("Host" to "Host", "guest-1" to "Ann", "guest-2" to "<Bob>")) {
    // Only guest-2 starts disconnected. The properties are stored before the user, so anything
    // reacting synchronously to the users map already finds them.
    model.userProperties[RdUserId(id)] = RdUserProperties().apply { connected.value = id != "guest-2" }
    // The color bucket is the count before insertion, so Host, Ann and Bob get 0, 1 and 2.
    model.users[RdUserId(id)] = RdUserModel(RdUserId(id), name, model.users.size)
  }
  val manager = startUserManager(Project(), model)
  // Blocks until the AWT events already queued, including anything posted through
  // application.invokeLater, have run, so the session flag printed next is settled.
  EventQueue.invokeAndWait {}
  fun show(step: String) {
    println("-- $step")
    for (participant in manager.connectableUsers) {
      val actions = manager.createUserActions(participant.user).joinToString { it.text }
      println("${participant.user.name}, connected: ${participant.connected.value}, actions: $actions")
    }
    println("me: ${manager.me.value?.name}, followers: ${manager.followersList.map { it.name }}, lead: ${manager.lead.value?.name}")
  }
  show("joined, session enabled: ${manager.sessionEnabledProperty.value}")

  model.followers.add(RdUserId("guest-2"))
  show("guest-2 follows you")
  model.followingRequest.fire(RdUserFollowingRequest(RdUserId("Host"), false))
  show("the host asked you to follow it")
  model.stopFollowingRequest.fire(RdUserId("guest-1"))
  show("the host asked you to stop following")

  val session = RdUnattendedHostSession()
  // Handles kicks for as long as the manager's service lifetime lasts; the follower entry goes
  // before the user, while the id still resolves to a user.
  session.kickUser.advise(manager.serviceLifetime) {
    model.followers.remove(it)
    model.users.remove(it)
  }
  ThinClientUnattendedHostControlHost.getInstance().session.value =
    ThinClientUnattendedHostSession(UnattendedHostModel().apply { this.session.value = session })
  show("you control an unattended host")
  val guest = manager.connectableUsers.first { it.user.userId.clientIdValue == "guest-2" }.user
  // With the session installed, the kick action comes last in guest-2's list, so performing it
  // fires kickUser with guest-2's id.
  manager.createUserActions(guest).last().actionPerformed(AnActionEvent())
  show("guest-2 kicked")
}
