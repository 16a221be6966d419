/*
 * Suspend action that reads optional recording settings from a map and starts recording on the
 * Room with them.
 */
package live.videosdk.rncore

import com.facebook.react.bridge.ReadableMap

import live.videosdk.rtc.android.Room
import live.videosdk.rtc.android.lib.transcription.PostTranscriptionConfig
import live.videosdk.rtc.android.model.RecordingConfig

internal class StartRecordingAction(
    private val options: ReadableMap?,
    private val module: VideoSDKRoomModule
) : suspend (Room) -> Unit {
    override suspend fun invoke(room: Room) {
        // A null options map leaves webhookUrl and awsDirPath null, and optString comes from
        // module, hence the with(module) scope.
        val webhookUrl = options?.let { with(module) { it.optString("webhookUrl") } }
        val awsDirPath = options?.let { with(module) { it.optString("awsDirPath") } }
        // The recording API takes a typed RecordingConfig and an optional post-transcription config.
        val config: RecordingConfig? = with(module) { recordingConfigOf(options?.toJson("config")) }
        // postTranscriptionOf is still called when the transcription map is absent, receiving
        // null.
        val transcription: PostTranscriptionConfig? = module.postTranscriptionOf(options?.getMap("transcription"))
        room.startRecording(webhookUrl, awsDirPath, config, transcription)
    }
}
