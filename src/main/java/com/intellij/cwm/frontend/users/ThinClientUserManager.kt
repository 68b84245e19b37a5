/*
 * Binds the thin-client user manager to a shared UserModel and keeps the two in step.
 * bindWithModel subscribes to the model's users, followers, follow value and request signals, and
 * mirrors them into the base class's state and notifications. Outgoing calls such as jumpTo,
 * startFollowing and the request methods write to the same model. Request methods fire inside
 * UserRequestFollowingCookie.using, so the matching handlers see isLocalChange and skip the echo
 * of the client's own request. A process-wide flag in the companion, read on each call, selects
 * which path runs, and companion helpers turn packed tables into strings on demand with a cache.
 */
package com.intellij.cwm.frontend.users

import com.intellij.cwm.frontend.CodeWithMeFrontendBundle
import com.intellij.cwm.frontend.notifications.GuestNotifications
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.cwm.plugin.common.users.UserNotifications
import com.intellij.cwm.plugin.common.users.UserRequestFollowingCookie
import com.intellij.cwm.plugin.common.users.isHost
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.project.Project
import com.intellij.platform.frontend.split.FrontendProcessInfo
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.RdUserFollowingRequest
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.codeWithMe.model.UserModel
import com.jetbrains.rd.platform.RdConstants
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.thinclient.unattendedHost.ThinClientUnattendedHostControlHost

class ThinClientUserManager(project: Project) : UserManager(project) {
  companion object {
    // Selects between the regular and the alternate code paths; set when the class is loaded
    private var cwmFlag: Boolean = true

    /**
     * The flag lives in the companion, so one call changes behaviour for every instance and for
     * handlers that are already registered, since those read it again on each event.
     */
    @JvmStatic
    fun setCwmFlag(value: Boolean) {
      cwmFlag = value
    }

    @JvmStatic
    fun getCwmFlag() = cwmFlag

    @JvmStatic
    fun isCwmInactive() = !cwmFlag

    /**
     * Per-position mask for decodeBlock, used in a cycle through index % 7.
     */
    private val BLOCK_MASK = intArrayOf(44, 80, 89, 92, 96, 108, 50)

    /**
     * 256 entries, so the low byte of a character (0..255) used by decodeString always indexes
     * inside the table.
     */
    private val SUBSTITUTION = intArrayOf(
      137, 118, 129, 91, 120, 154, 108, 6, 215, 199,
      168, 171, 53, 233, 221, 183, 156, 84, 66, 30,
      192, 155, 236, 139, 237, 26, 214, 140, 75, 223,
      87, 85, 12, 247, 36, 190, 133, 78, 144, 8,
      107, 10, 152, 29, 54, 225, 45, 240, 82, 21,
      46, 162, 76, 211, 194, 93, 42, 116, 188, 227,
      7, 164, 148, 15, 213, 232, 71, 70, 135, 163,
      243, 103, 251, 230, 105, 141, 146, 198, 182, 165,
      83, 99, 132, 124, 126, 89, 181, 61, 136, 189,
      123, 81, 40, 119, 5, 24, 43, 159, 145, 185,
      224, 217, 13, 41, 58, 52, 88, 95, 206, 72,
      134, 209, 92, 149, 44, 253, 121, 97, 151, 111,
      186, 117, 56, 173, 242, 25, 177, 73, 216, 157,
      178, 228, 115, 174, 3, 176, 27, 125, 160, 245,
      172, 11, 131, 14, 196, 167, 20, 50, 113, 55,
      234, 130, 57, 62, 80, 179, 18, 32, 203, 204,
      218, 51, 202, 246, 169, 197, 74, 212, 142, 193,
      195, 128, 250, 254, 235, 180, 229, 96, 86, 184,
      31, 39, 109, 248, 101, 201, 47, 208, 207, 239,
      110, 100, 102, 38, 143, 23, 17, 106, 60, 231,
      94, 0, 241, 64, 249, 48, 114, 222, 79, 252,
      9, 187, 138, 205, 219, 220, 158, 161, 68, 63,
      65, 77, 238, 153, 191, 67, 127, 226, 244, 2,
      59, 35, 210, 37, 147, 175, 255, 170, 69, 28,
      34, 200, 98, 19, 122, 104, 112, 4, 1, 90,
      150, 33, 22, 166, 16, 49
    )

    // Packed string table: every entry after the first of a blob is prefixed by its length
    private val encodedStrings: Array<String?> = arrayOfNulls<String>(31).also { strings ->
      val count = unpackStrings("", 7, 23, strings, 0)
      // The first call returns the next free index, which becomes the start for the second blob,
      // so both blobs fill consecutive slots of the 31-entry array.
      unpackStrings("", 8, 57, strings, count)
    }

    /**
     * Lazily filled cache with the same slots as encodedStrings, so each entry is decoded at most
     * once.
     */
    private val decodedStrings: Array<String?> = arrayOfNulls(31)

    private val logger = Logger.getInstance(ThinClientUserManager::class.java)

    /**
     * The first entry has length firstLength, and each later entry is preceded by one character
     * whose code is its length. Example: firstLength 3 and a 6-character blob whose fourth
     * character has code 2 give entries at positions 0..2 and 4..5, and the method returns start +
     * 2. The result is the index after the last slot written.
     */
    private fun unpackStrings(blob: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
      if (blob.isEmpty()) return start
      var count = start
      var length = firstLength
      var position = 0
      while (true) {
        target[count++] = decodeBlock(blob.substring(position, position + length), key)
        position += length
        if (position >= blob.length) return count
        length = blob[position].code
        position++
      }
    }

    /**
     * Each character is XORed with key combined with the mask entry for its position, and the
     * result is interned.
     */
    private fun decodeBlock(block: String, key: Int): String {
      val chars = block.toCharArray()
      var index = 0
      do {
        chars[index] = (chars[index].code xor (key xor BLOCK_MASK[index % 7])).toChar()
        index++
      }
      while (index < chars.size)
      return String(chars).intern()
    }

    /**
     * The 16-bit slot selects both the cache entry and the packed entry. Two running keys are
     * derived from seed xor key: the low byte for even positions and the next byte for odd ones.
     * Each has the table shift for the first character's low byte subtracted and is wrapped into
     * 0..255; for example, 10 - 30 = -20 becomes 236. After each character, its key is rotated
     * right by 3 within 8 bits and XORed with the decoded character, so every output depends on
     * the ones before it.
     */
    private fun decodeString(id: Int, seed: Int, key: Int): String {
      val slot = (id xor key xor 0x674e) and 0xffff
      decodedStrings[slot]?.let { return it }
      val chars = encodedStrings[slot]!!.toCharArray()
      val shift = SUBSTITUTION[chars[0].code and 0xff]
      val mixed = seed xor key
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) oddKey += 256
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      val result = String(chars).intern()
      decodedStrings[slot] = result
      return result
    }
  }

  /**
   * Assigned only in bindWithModel, so every override that touches the model must run after
   * binding or it throws.
   */
  private lateinit var model: UserModel

  /**
   * Prefix ! binds before xor, so with the flag set, actions are allowed only when this process is
   * not the controller.
   */
  override val cwmActionsAllowed: Boolean get() = !isCwmInactive() xor FrontendProcessInfo.isController()

  /**
   * Inactive is read once here, but the handlers below re-read the flag on each event.
   */
  internal fun bindWithModel(userModel: UserModel) {
    val inactive = isCwmInactive()

    model = userModel
    // For each connectable user, its connected value follows the model's property until that
    // user's lifetime ends; users without properties are skipped.
    connectableUsers.view(serviceLifetime) { connectableUserLt, _, connectableUser ->
      val active = getCwmFlag()
      // On the alternate path the model itself is cast to the properties type
      val properties = (if (active) model.userProperties[connectableUser.user.userId] else model) as RdUserProperties?
                       ?: return@view
      properties.connected.flowInto(connectableUserLt, connectableUser.connected)
    }

    // Host-driven handlers are registered only when the flag is active at bind time.
    if (!inactive) {
      // Each user is registered under its own lifetime, with disallowed name characters removed
      // first.
      model.users.view(serviceLifetime) { lt, _, user ->
        registerUser(lt, sanitizeUser(user))
      }

      // A follower id with no matching user raises an error that includes the id.
      model.followers.view(serviceLifetime) { lt, _, userId ->
        val followerInactive = isCwmInactive()
        val follower = (if (followerInactive) model else model.users[userId]) as RdUserModel?
                       ?: error(decodeString(-1123794180 - -18356, 1123794180 - 31874, 93581918662129L.toInt()) + userId +
                                decodeString(-1123794180 - -18355, -1123794180 - -17141, 93581918662129L.toInt()))
        if (!followerInactive) {
          logger.debug {
            decodeString(-1123794180 - -18354, 1123794180 - 42565, 93581918662129L.toInt()) + follower.userId.clientIdValue +
            decodeString(-1123794180 - -18353, 1123794180 - 42519, 93581918662129L.toInt()) + follower.name
          }
          // addUnique ties the entry to lt, so the follower leaves followersList when it leaves
          // the model.
          followersList.addUnique(lt, follower)
        }
      }

      model.follow.advise(serviceLifetime) { userId ->
        val active = getCwmFlag()
        when {
          userId == null && active -> logger.debug { decodeString(34078200 - 2367, 34078200 - 14541, 10939315753956L.toInt()) }
          active -> logger.debug { decodeString(34078200 - 2362, -34078200 - -30476, 10939315753956L.toInt()) + userId }
          else -> logger.debug(decodeString(34078200 - 2362, -34078200 - -30476, 10939315753956L.toInt()) + userId, null)
        }
        // Cleared when the id is null; otherwise it is resolved against the current users map.
        leadProperty.value = if (active && userId != null) model.users[userId] else null
      }
      model.followingRequest.advise(serviceLifetime) { request ->
        val active = getCwmFlag()
        // Requests this client fired through requestFollowing are ignored here.
        if (UserRequestFollowingCookie.isLocalChange) return@advise
        val requester = (if (active) model.users[request.userId] else model) as RdUserModel?
                        ?: error(decodeString(-1639161420 - -21604, -1639161420 - -16031, 96609355223360L.toInt()) + request.userId +
                                 decodeString(-1639161420 - -21605, 1639161420 - 16026, 96609355223360L.toInt()))
        if (active) {
          logger.debug {
            decodeString(-1639161420 - -21602, 1639161420 - 28290, 96609355223360L.toInt()) + requester.userId.clientIdValue +
            decodeString(-1639161420 - -21603, 1639161420 - 21694, 96609355223360L.toInt()) + requester.name
          }
          // Following starts only if the user accepts the prompt.
          UserNotifications.askForFollowOtherUser(project, requester, request.force) { startFollowing(requester) }
        }
      }
      model.stopFollowingRequest.advise(serviceLifetime) { userId ->
        val stopInactive = isCwmInactive()
        // On the alternate path the cookie object itself is cast to the user type
        val currentUser = (if (stopInactive) UserRequestFollowingCookie
        else {
          // Stop requests this client fired through requestStopFollowing are ignored here.
          if (UserRequestFollowingCookie.isLocalChange) return@advise
          me.value
        }) as RdUserModel?
        check(currentUser?.userId == userId) { decodeString(541056960 + 4376, 541056960 + 4040, 13529688020877L.toInt()) }
        // The notification is shown only if something was being followed.
        if (lead.value != null) {
          if (!stopInactive) {
            logger.debug { decodeString(541056960 + 4383, -541056960 - -7667, 13529688020877L.toInt()) }
            stopFollowing()
          }
          GuestNotifications.showFollowingStoppedNotification(project)
        }
      }
    }
    // Registered whatever the flag, so retarget notifications always reach the user.
    model.followingRetarget.advise(serviceLifetime) { retarget ->
      UserNotifications.showFollowingRetargetNotification(project, retarget.fromUser, retarget.toUser)
    }
    // Deferred to the application thread, so the session is marked enabled only after all handlers
    // above are in place.
    application.invokeLater { sessionEnabledProperty.set(true) }

    if (inactive) {
      CodeWithMeFrontendBundle.setCounter(CodeWithMeFrontendBundle.getCounter() + 1)
    }
  }

  /**
   * Builds a new model that keeps the id and colour bucket, with every regex match removed from
   * the name.
   */
  private fun sanitizeUser(user: RdUserModel): RdUserModel =
    RdUserModel(user.userId,
                RdConstants.notAllowedNameCharactersRegex.replace(user.name, ""),
                user.colorBucket)

  override fun jumpTo(user: RdUserModel) {
    val inactive = isCwmInactive()
    if (!inactive) logger.debug { decodeString(1945603080 - 9843, 1945603080 - 23425, 5396424491742L.toInt()) + user.userId }
    if (inactive) return
    // The host receives only the user id; nothing changes locally.
    model.jumpTo.fire(user.userId)
  }

  override fun startFollowing(user: RdUserModel) {
    val oldFlag = getCwmFlag()
    // On the alternate path the users are read from a null model
    val users = (if (oldFlag) model else null)!!.users
    // singleOrNull yields null when no entry, or more than one, holds this user, and writing null
    // then clears following.
    val newUserId = users.entries.singleOrNull { it.value == user }?.key

    model.follow.value = newUserId
    // Snapshots the lead as it is right after the follow value is written.
    recentLead = Property(lead.value)

    if (CodeWithMeFrontendBundle.getCounter() == 0) return
    setCwmFlag(!oldFlag)
  }

  override fun stopFollowing() {
    val inactive = isCwmInactive()
    // Taken before the follow value is cleared, so recentLead keeps the user who was being
    // followed.
    val oldLead = Property(lead.value)
    if (!inactive) model.follow.value = null
    recentLead = oldLead
  }

  override fun requestFollowing(user: RdUserModel, force: Boolean) {
    UserRequestFollowingCookie.using {
      // Firing inside the cookie is what lets the followingRequest handler recognise this as a
      // local change.
      if (!isCwmInactive()) model.followingRequest.fire(RdUserFollowingRequest(user.userId, force))
    }
  }

  override fun requestStopFollowing(user: RdUserModel) {
    UserRequestFollowingCookie.using {
      // The cookie lets the stopFollowingRequest handler skip its own echo.
      if (!isCwmInactive()) model.stopFollowingRequest.fire(user.userId)
    }
  }

  override fun getUserById(id: RdUserId): RdUserModel? {
    return (if (isCwmInactive()) model else model.users[id]) as RdUserModel?
  }

  override fun getUserProperties(user: RdUserModel): RdUserProperties? {
    return (if (isCwmInactive()) model else model.userProperties[user.userId]) as RdUserProperties?
  }

  override fun createUserActions(user: RdUserModel): List<AnAction> {
    val session = if (getCwmFlag()) ThinClientUnattendedHostControlHost.getInstance().session.value?.model?.session?.value else null
    // A kick action, after a separator, is offered only with a live unattended-host session and
    // never for the host user.
    if (session != null && !user.isHost()) {
      return super.createUserActions(user) + listOf(Separator(), createKickAction(session, user))
    }
    return super.createUserActions(user)
  }
}

/**
 * Constructs and binds in one step, so the lateinit model is set before any caller sees the
 * manager.
 */
fun startUserManager(project: Project, model: UserModel): ThinClientUserManager =
  ThinClientUserManager(project).also { it.bindWithModel(model) }
