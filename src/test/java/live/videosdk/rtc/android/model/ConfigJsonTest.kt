/*
 * Checks the JSON that the config classes produce for recording, livestream and transcription, and
 * the validation and wire form of the pub-sub subscribe and publish options.
 */
package live.videosdk.rtc.android.model

import live.videosdk.rtc.android.lib.VideoSDKError
import live.videosdk.rtc.android.lib.VideoSDKException
import live.videosdk.rtc.android.lib.transcription.SummaryConfig
import live.videosdk.rtc.android.lib.transcription.TranscriptionConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigJsonTest {

    @Test
    fun configsBecomeWireJson() {
        // Layout type and theme go out as their enum names, while mode and quality use lower-case
        // wire strings such as "video-and-audio" and "med".
        val recording = RecordingConfig(
            layout = ConfigLayout(ConfigLayoutGrid.SPOTLIGHT, gridSize = 4),
            theme = ConfigTheme.DARK,
            mode = ConfigMode.VIDEO_AND_AUDIO,
            quality = ConfigQuality.MED,
        ).toJson()
        assertEquals(
            """{"layout":{"type":"SPOTLIGHT","gridSize":4},"theme":"DARK","mode":"video-and-audio","quality":"med"}""",
            recording.toString(),
        )
        // A nested config becomes a nested object, here {"recording":{"enabled":true}}.
        assertEquals("""{"recording":{"enabled":true}}""", LivestreamConfig(recording = LivestreamRecordingConfig(true)).toJson().toString())
        // The webhookURL property is written under the key "webhookUrl".
        val transcription = TranscriptionConfig(webhookURL = "hook-url", summary = SummaryConfig(true)).toJson()
        assertEquals("""{"webhookUrl":"hook-url","summary":{"enabled":true}}""", transcription.toString())
    }

    @Test
    fun pubSubOptionsAreValidatedAndSerialized() {
        // Passes only when validate throws VideoSDKException with the invalid-parameter code and
        // exactly the given message; if validate returns, fail throws an AssertionError that the
        // catch does not take, so the test fails.
        fun rejects(options: PubSubSubscribeOptions, message: String) = try {
            options.validate()
            fail("accepted $message")
        } catch (e: VideoSDKException) {
            assertEquals(VideoSDKError.ERROR_INVALID_PARAMETER.code, e.code)
            assertEquals(message, e.message)
        }
        // The rules checked are oldMessageLimit of at least 0, maxQueue of at least 1, and no
        // maxQueue at all when overflow is DROP.
        rejects(PubSubSubscribeOptions(oldMessageLimit = -1), "\"oldMessageLimit\" must be an integer >= 0.")
        rejects(PubSubSubscribeOptions(maxQueue = 0), "\"maxQueue\" must be an integer >= 1.")
        rejects(
            PubSubSubscribeOptions(realtimeOverflow = RealtimeOverflow.DROP, maxQueue = 5),
            "\"maxQueue\" is not allowed with realtimeOverflow=\"drop\".",
        )
        // The boundary values 0 and 2 pass, and the JSON shows realtimeOverflow defaulting to
        // "queue".
        val ok = PubSubSubscribeOptions(oldMessageLimit = 0, maxQueue = 2).apply { validate() }
        assertEquals("""{"oldMessageLimit":0,"realtimeOverflow":"queue","maxQueue":2}""", ok.toJSONObject().toString())
        val publish = PubSubPublishOptions().toJSONObject()
        // Default publish options send persist as false and an empty sendOnly array.
        assertFalse(publish.getBoolean("persist"))
        assertEquals(0, publish.getJSONArray("sendOnly").length())
    }
}
