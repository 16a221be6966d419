package live.videosdk.rtc.android.model

import live.videosdk.rtc.android.lib.VideoSDKError
import live.videosdk.rtc.android.lib.VideoSDKException
import org.json.JSONObject

/**
 * Options for a PubSub subscription.
 *
 * Values are checked by [validate]; invalid values throw a `VideoSDKException`
 * built from `VideoSDKError.ERROR_INVALID_PARAMETER`.
 */
class PubSubSubscribeOptions(
  /** Integer >= 0. */
  val oldMessageLimit: Int? = null,
  /** Overflow behavior for realtime messages; `QUEUE` by default. */
  val realtimeOverflow: RealtimeOverflow = RealtimeOverflow.QUEUE,
  /**
   * Integer >= 1.
   * Only valid when `realtimeOverflow = QUEUE`.
   */
  val maxQueue: Int? = null,
  /** Integer >= 0. */
  val newMessageLimit: Int? = null
) {
  /**
   * Returns Nothing, so each call ends its branch; every failure shares one code and name and
   * differs only in the message.
   */
  private fun invalidParameter(message: String): Nothing {
    val e = VideoSDKError.ERROR_INVALID_PARAMETER
    throw VideoSDKException(e.code, e.name, message)
  }

  /** Throws on the first out-of-range value, or on `maxQueue` combined with `DROP`. */
  internal fun validate() {
    // Null skips the check, and 0 is accepted.
    oldMessageLimit?.let {
      if (it < 0) invalidParameter("\"oldMessageLimit\" must be an integer >= 0.")
    }
    maxQueue?.let {
      if (it < 1) invalidParameter("\"maxQueue\" must be an integer >= 1.")
    }
    newMessageLimit?.let {
      if (it < 0) invalidParameter("\"newMessageLimit\" must be an integer >= 0.")
    }
    // Runs after the range checks, so maxQueue = 0 with DROP reports the range error instead.
    if (maxQueue != null && realtimeOverflow == RealtimeOverflow.DROP) {
      invalidParameter("\"maxQueue\" is not allowed with realtimeOverflow=\"drop\".")
    }
  }

  /** Serializes these options to JSON; null limits are omitted. */
  internal fun toJSONObject(): JSONObject = JSONObject().apply {
    oldMessageLimit?.let { put("oldMessageLimit", it) }
    // Always written, even at the default; any value other than DROP becomes "queue".
    put(
      "realtimeOverflow",
      if (realtimeOverflow == RealtimeOverflow.DROP) "drop" else "queue"
    )
    maxQueue?.let { put("maxQueue", it) }
    newMessageLimit?.let { put("newMessageLimit", it) }
  }
}
