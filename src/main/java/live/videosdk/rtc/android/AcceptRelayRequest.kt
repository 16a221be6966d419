package live.videosdk.rtc.android

import unnamed.ModeChangeCallback

/** Accepts a relay request from the peer identified by [pid] and [srcMid]. */
internal class AcceptRelayRequest internal constructor(
  private val pid: String,
  private val srcMid: String,
  private val room: Room,
) : ModeChangeCallback {
  override fun invoke() {
    // Passes the literal "accept" together with the requester's pid and srcMid.
    Room.respond(pid, srcMid, room, "accept")
  }
}
