package live.videosdk.rncore

import com.facebook.react.bridge.ReadableMap
import live.videosdk.rtc.android.Room
import org.json.JSONObject

suspend fun startTranslation(room: Room, options: ReadableMap?) {
  // Options that cannot be converted to JSON are passed on as null.
  val json = options?.let { runCatching { JSONObject(it.toHashMap()) }.getOrNull() }
  // A null options map also reaches the SDK as null.
  room.startTranslation(json)
}
