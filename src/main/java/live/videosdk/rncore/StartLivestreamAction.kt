/*
 * Suspend action that turns an array of output maps into LivestreamOutput entries, then starts a
 * livestream on the Room with a config built by the module.
 */
package live.videosdk.rncore

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap

import live.videosdk.rtc.android.Room
import live.videosdk.rtc.android.model.LivestreamConfig
import live.videosdk.rtc.android.model.LivestreamOutput

internal class StartLivestreamAction(
    private val outputs: ReadableArray,
    private val module: VideoSDKRoomModule,
    private val options: ReadableMap?
) : suspend (Room) -> Unit {
    override suspend fun invoke(room: Room) {
        val outs: MutableList<LivestreamOutput> = mutableListOf()
        for (i in 0 until outputs.size()) {
            val m = outputs.getMap(i)
            val url = m?.getString("url")
            // streamKey is read only when url is present, and any entry missing either value, or a
            // null map, is skipped without error.
            val streamKey = if (url != null) m.getString("streamKey") else null
            if (url != null && streamKey != null) {
                outs.add(LivestreamOutput(url, streamKey))
            }
        }
        // Throws before the Room is touched when no entry had both fields, for example an array
        // whose only map lacks streamKey.
        if (outs.isEmpty()) {
            throw IllegalArgumentException("startLivestream needs at least one {url, streamKey}")
        }
        // Builds the livestream config from the options' `config` entry.
        val config: LivestreamConfig? = with(module) { livestreamConfigOf(options?.toJson("config")) }
        room.startLivestream(outs, config)
    }
}
