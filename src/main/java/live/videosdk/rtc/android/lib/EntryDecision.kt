/*
 * Maps the wire strings "allowed" and "denied" to entries; fromWire returns null for any other
 * string and for null.
 */
package live.videosdk.rtc.android.lib

enum class EntryDecision(internal val value: String) {
  ALLOWED("allowed"),
  DENIED("denied");

  internal companion object {
    fun fromWire(value: String?): EntryDecision? =
        entries.firstOrNull { it.value == value }
  }
}
