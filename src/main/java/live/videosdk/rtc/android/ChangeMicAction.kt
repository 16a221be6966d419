package live.videosdk.rtc.android

/** Body of [Room.changeMic]'s `suspend () -> Unit` block. */
internal class ChangeMicAction(private val room: Room) {
  suspend operator fun invoke() {
    // Only muting is done here; this action never enables the mic.
    room.muteMic()
  }
}
