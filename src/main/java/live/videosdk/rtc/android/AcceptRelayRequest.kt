package live.videosdk.rtc.android

import unnamed.ModeChangeCallback

/** Accepts a relay request from the peer identified by [peerId] and [roomId]. */
internal class AcceptRelayRequest internal constructor(
  private val peerId: String,
  private val roomId: String,
  private val room: Room,
) : ModeChangeCallback {
  override fun invoke() {
    // Passes the literal "accept" together with the requester's peerId and roomId.
    Room.respond(peerId, roomId, room, "accept")
  }
}
