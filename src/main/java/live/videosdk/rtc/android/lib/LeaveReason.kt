/*
 * Pairs each reason a participant leaves a room with a numeric code and a readable message, and
 * fromCode maps a code back to its entry.
 */
package live.videosdk.rtc.android.lib

enum class LeaveReason(val code: Int, val message: String) {
  WEBSOCKET_DISCONNECTED(1001, "Socket disconnected"),
  REMOVE_PEER(1002, "Participant was removed from the room"),
  REMOVE_PEER_VIEWER_MODE_CHANGED(
      1003, "Participant Removed because viewer mode was changed"),
  REMOVE_PEER_MEDIA_RELAY_STOP(1004, "Participant Removed because media relay was stopped"),
  SWITCH_ROOM(1005, "Participant switched to a different room"),
  ROOM_CLOSE(1006, "The room has been closed"),
  UNKNOWN(1007, "Participant disconnected due to an unknown reason"),
  REMOVE_ALL(1008, "Remove All from the room"),
  MEETING_END_API(1009, "Room Ended."),
  REMOVE_PEER_API(1010, "Participant removed from the room"),
  DUPLICATE_PARTICIPANT(1011, "Leaving room, since this participantId joined from another device"),
  /**
   * Codes jump here from 1011 to 1101, so values in between have no entry of their own.
   */
  MANUAL_LEAVE_CALLED(1101, "Participant manually called the leave() method to exit the room"),
  WEBSOCKET_CONNECTION_ATTEMPTS_EXHAUSTED(
      1102, "Room left after multiple failed websocket connection attempts."),
  JOIN_ROOM_FAILED(1103, "Room left due to an error while joining the room."),
  SWITCH_ROOM_FAILED(1104, "Room left due to an error while switching rooms."),
  ;

  companion object {
    /**
     * Any code without a match, such as 1012 or 0, falls back to UNKNOWN (1007), so this never
     * returns null.
     */
    fun fromCode(code: Int): LeaveReason =
        entries.firstOrNull { it.code == code } ?: UNKNOWN
  }
}
