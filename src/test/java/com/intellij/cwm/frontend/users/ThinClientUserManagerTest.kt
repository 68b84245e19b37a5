/*
 * Drives the user manager through a UserModel and checks its reactions. Each test starts the
 * manager as me, with the users Host, me and bob. Model signals are fired to simulate the other
 * side. Console input and output are swapped to answer and capture dialogs and notifications. The
 * fired helper records outgoing signals, which shows what the manager sends.
 */
package com.intellij.cwm.frontend.users

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.*
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.thinclient.unattendedHost.ThinClientUnattendedHostControlHost
import com.jetbrains.thinclient.unattendedHost.ThinClientUnattendedHostSession
import java.awt.EventQueue
import java.io.*
import kotlin.test.*

class ThinClientUserManagerTest {
  private val model = UserModel()
  private lateinit var manager: ThinClientUserManager

  private fun id(value: String) = RdUserId(value)

  // Throws for an unknown name, so a typo fails the test at once.
  private fun user(name: String) = model.users.getValue(id(name))

  // Stores the properties before the user, so a synchronous reaction to the new user already finds
  // them.
  private fun add(name: String) {
    model.userProperties[id(name)] = RdUserProperties()
    model.users[id(name)] = RdUserModel(id(name), name, 0)
  }

  // Records only firings after this call; its handler is added after the manager's own, so it runs
  // after them.
  private fun <T> fired(signal: Signal<T>) = ArrayList<T>().also { list -> signal.advise(manager.serviceLifetime) { list += it } }

  // Captures everything printed by the block, such as notifications, and returns it as text.
  private fun printed(block: () -> Unit) = ByteArrayOutputStream().also { out ->
    val console = System.out
    System.setOut(PrintStream(out))
    block()
    System.setOut(console)
  }.toString()

  @BeforeTest
  fun start() {
    // Set before the manager starts, so the user me is recognized as the local user.
    ClientId.current = "me"
    listOf("Host", "me", "bob").forEach(::add)
    // Started after the three users exist, so they are picked up on the first pass rather than as
    // changes.
    manager = startUserManager(Project(), model)
  }

  @Test
  fun joinAndLeave() {
    add("<e&v>\u0007")
    model.userProperties.getValue(id("<e&v>\u0007")).connected.value = true
    // The name is expected with <, >, & and the control character removed, so it shows as ev.
    assertEquals(listOf("Host", "me", "bob", "ev"), manager.connectableUsers.map { it.user.name })
    // Only the new user was marked connected; it was marked after it was added, so later changes
    // to properties reach connectableUsers.
    assertEquals(listOf(false, false, false, true), manager.connectableUsers.map { it.connected.value })
    assertEquals(id("me"), manager.me.value?.userId)
    EventQueue.invokeAndWait {}
    // Checked only after the AWT queue has been flushed.
    assertTrue(manager.sessionEnabledProperty.value)
    model.users.remove(id("me"))
    // Removing the user from the map also clears me and drops the entry from connectableUsers.
    assertNull(manager.me.value)
    assertEquals(listOf("Host", "bob", "ev"), manager.connectableUsers.map { it.user.name })
  }

  @Test
  fun followers() {
    model.followers.add(id("bob"))
    assertEquals(listOf(user("bob")), manager.followersList)
    // A follower id with no matching user is rejected.
    assertFails { model.followers.add(id("nobody")) }
    model.followers.remove(id("bob"))
    assertEquals(emptyList(), manager.followersList)
  }

  @Test
  fun followAndStopFollowingInARow() {
    for (name in listOf("bob", "Host")) {
      manager.startFollowing(user(name))
      assertEquals(id(name), model.follow.value)
      assertEquals(user(name), manager.lead.value)
      assertEquals(user(name), manager.recentLead.value)
      manager.stopFollowing()
      assertNull(model.follow.value)
      assertNull(manager.lead.value)
      // After stopping, lead and model.follow are cleared, but recentLead keeps the last user
      // followed.
      assertEquals(user(name), manager.recentLead.value)
    }
  }

  @Test
  fun followRequests() {
    // The console dialog reads these answers: n leaves lead unset, and y makes Host the lead.
    for ((answer, lead) in listOf("n\n" to null, "y\n" to "Host")) {
      System.setIn(ByteArrayInputStream(answer.toByteArray()))
      model.followingRequest.fire(RdUserFollowingRequest(id("Host"), false))
      assertEquals(lead, manager.lead.value?.name)
    }
    // A forced request from bob switches the lead without reading input.
    model.followingRequest.fire(RdUserFollowingRequest(id("bob"), true))
    assertEquals(user("bob"), manager.lead.value)
    val requests = fired(model.followingRequest)
    manager.requestFollowing(user("Host"), true)
    assertEquals(listOf(RdUserFollowingRequest(id("Host"), true)), requests)
    // The manager's own outgoing request passes through the same signal, yet the lead stays bob.
    assertEquals(user("bob"), manager.lead.value)
  }

  @Test
  fun stopFollowingRequests() {
    manager.startFollowing(user("Host"))
    // A stop request naming someone other than me fails and leaves the lead unchanged.
    assertFails { model.stopFollowingRequest.fire(id("bob")) }
    assertEquals(user("Host"), manager.lead.value)
    // A stop request for me prints the notification and clears the lead.
    assertContains(printed { model.stopFollowingRequest.fire(id("me")) }, "stop following")
    assertNull(manager.lead.value)
    val requests = fired(model.stopFollowingRequest)
    manager.requestStopFollowing(user("bob"))
    assertEquals(listOf(id("bob")), requests)
  }

  @Test
  fun retarget() {
    // The printed text is Following moved from bob to Host; the assertion checks part of it.
    assertContains(printed { model.followingRetarget.fire(RdUserFollowingRetarget(user("bob"), user("Host"))) }, "bob to Host")
  }

  @Test
  fun jumpTo() {
    val jumps = fired(model.jumpTo)
    manager.jumpTo(user("bob"))
    assertEquals(listOf(id("bob")), jumps)
  }

  @Test
  fun lookUps() {
    assertEquals(user("bob"), manager.getUserById(id("bob")))
    assertNull(manager.getUserById(id("nobody")))
    // assertSame shows the manager returns the model's own instance.
    assertSame(model.userProperties[id("bob")], manager.getUserProperties(user("bob")))
    assertNull(manager.getUserProperties(RdUserModel(id("nobody"), "nobody", 0)))
  }

  @Test
  fun userActions() {
    fun texts(name: String) = manager.createUserActions(user(name)).map { it.text }
    model.followers.add(id("bob"))
    manager.startFollowing(user("bob"))
    assertEquals(listOf("Stop Following", "Jump To", "Stop Following Me"), texts("bob"))
    assertEquals(listOf("Ask Others to Follow Me"), texts("me"))
    val session = RdUnattendedHostSession()
    val control = ThinClientUnattendedHostControlHost.getInstance().session
    control.value = ThinClientUnattendedHostSession(UnattendedHostModel().apply { this.session.value = session })
    // Host is neither lead nor follower, and gets no kick action even while a session is active.
    assertEquals(listOf("Follow", "Jump To"), texts("Host"))
    val kicks = fired(session.kickUser)
    // With a session, the entries are followed by a separator and a kick action named after the
    // user.
    assertEquals(listOf("Stop Following", "Jump To", "Stop Following Me", "-", "Kick bob"), texts("bob"))
    manager.createUserActions(user("bob")).last().actionPerformed(AnActionEvent())
    assertEquals(listOf(id("bob")), kicks)
    // The control host is a process-wide singleton, so the session is cleared to keep other tests
    // unaffected.
    control.value = null
  }

  @Test
  fun cwmActionsAllowed() {
    System.setProperty("frontend.controller", "true")
    // Set to true, the property disallows the actions; once cleared, they are allowed again.
    assertFalse(manager.cwmActionsAllowed)
    System.clearProperty("frontend.controller")
    assertTrue(manager.cwmActionsAllowed)
  }
}
