package live.videosdk.rtc.android

import unnamed.ModeChangeCallback

/** Rejects a relay request. See [AcceptRelayRequest]. */
internal class RejectRelayRequest internal constructor(
  private val peerId: String,
  private val roomId: String,
  private val room: Room,
) : ModeChangeCallback {
  override fun invoke() {
    // Passes the literal "reject" together with the requester's peerId and roomId.
    Room.respond(peerId, roomId, room, "reject")
  }
}
