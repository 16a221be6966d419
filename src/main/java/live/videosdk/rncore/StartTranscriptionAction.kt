package live.videosdk.rncore

import com.facebook.react.bridge.ReadableMap

import live.videosdk.rtc.android.Room
import live.videosdk.rtc.android.lib.transcription.TranscriptionConfig

internal class StartTranscriptionAction(
    private val options: ReadableMap?,
    private val module: VideoSDKRoomModule
) : suspend (Room) -> Unit {
    /**
     * Null options still build a config: the webhook and modelConfig become null, and summaryOf
     * receives null.
     */
    override suspend fun invoke(room: Room) {
        // Builds the typed config from the webhook URL, the `summary` map and the `modelConfig` entry.
        val cfg = TranscriptionConfig(
            options?.let { with(module) { it.optString("webhookUrl") } },
            module.summaryOf(options?.getMap("summary")),
            options?.let { with(module) { it.toJson("modelConfig") } }
        )
        room.startTranscription(cfg)
    }
}
