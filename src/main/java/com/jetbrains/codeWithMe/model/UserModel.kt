/*
 * Holds the shared session state: users and their properties in two maps keyed by the same
 * RdUserId, the followers' ids, the followed id, and signals for follow requests, retargeting and
 * jumps. The ids are data classes, so lookups match by value.
 */
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableList
import com.jetbrains.rd.util.reactive.ViewableMap

data class RdUserId(val clientIdValue: String)

data class RdUserModel(val userId: RdUserId, val name: String, val colorBucket: Int)

/**
 * With force set, the request is accepted without asking the receiving user.
 */
data class RdUserFollowingRequest(val userId: RdUserId, val force: Boolean)

/**
 * Not a data class, so two instances are never equal; it is matched by instance.
 */
class RdUserProperties {
  val connected = Property(false)
}

class RdUserFollowingRetarget(val fromUser: RdUserModel, val toUser: RdUserModel)

class UserModel {
  val users = ViewableMap<RdUserId, RdUserModel>()
  val userProperties = ViewableMap<RdUserId, RdUserProperties>()
  /**
   * Holds ids only; they are resolved against users.
   */
  val followers = ViewableList<RdUserId>()
  /**
   * Holds the id of the user being followed, or null when following no one.
   */
  val follow = Property<RdUserId?>(null)
  val followingRequest = Signal<RdUserFollowingRequest>()
  val stopFollowingRequest = Signal<RdUserId>()
  val followingRetarget = Signal<RdUserFollowingRetarget>()
  val jumpTo = Signal<RdUserId>()
}

class UnattendedHostModel {
  val session = Property<RdUnattendedHostSession?>(null)
}

class RdUnattendedHostSession {
  val kickUser = Signal<RdUserId>()
}
