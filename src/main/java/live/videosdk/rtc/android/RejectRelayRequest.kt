package live.videosdk.rtc.android

import unnamed.ModeChangeCallback

/** Rejects a relay request. See [AcceptRelayRequest]. */
internal class RejectRelayRequest internal constructor(
  private val pid: String,
  private val srcMid: String,
  private val room: Room,
) : ModeChangeCallback {
  override fun invoke() {
    // Passes the literal "reject" together with the requester's pid and srcMid.
    Room.respond(pid, srcMid, room, "reject")
  }
}
