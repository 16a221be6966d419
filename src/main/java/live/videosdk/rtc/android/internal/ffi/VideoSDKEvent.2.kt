package live.videosdk.rtc.android.internal.ffi

import org.json.JSONObject

/**
 * Typed event from the SDK.
 *
 * Unknown event names decode to [Unknown]. The event name and the raw JSON are
 * preserved on every variant.
 */
sealed interface VideoSDKEvent {
    /**
     * Every variant carries the event name. It is on `name` everywhere except EntryRequested,
     * where `name` holds the requester's name from the body and the event name is on `eventName`.
     */
    val rawJson: String

    // MARK: - Room lifecycle
    data class RoomJoined(
        val meetingId: String?,
        val localParticipantId: String?,
        val localParticipantName: String?,
        val name: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    /**
     * Only the name and the raw JSON are kept. Any payload fields must be read from rawJson.
     */
    data class RoomLeft(val name: String, override val rawJson: String) : VideoSDKEvent
    /**
     * state is taken from `status` when that is not blank, otherwise from `state`, and is "" when
     * both are missing.
     */
    data class RoomStateChanged(val state: String, val name: String, override val rawJson: String) : VideoSDKEvent

    // MARK: - Participants
    data class ParticipantJoined(
        val peerId: String,
        val displayName: String,
        val mode: JSONObject?,
        val name: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    /**
     * peerId comes from `peerId`, falling back to `id` when that is blank. It is "" when neither
     * holds text.
     */
    data class ParticipantLeft(val peerId: String, val name: String, override val rawJson: String) : VideoSDKEvent
    /**
     * Built from both "participantModeChanged" and "peerModeChanged", so `name` shows which one
     * arrived. peerId falls back to `participantId` and mode to `newMode` when the first key is
     * blank.
     */
    data class ParticipantModeChanged(
        val peerId: String,
        val mode: String,
        val name: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    // MARK: - Agents
    data class AgentJoined(
        val peerId: String,
        val displayName: String,
        val mode: String,
        val metaData: JSONObject?,
        val name: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    /**
     * Reads `id` first and `peerId` second, which is the reverse of ParticipantLeft. peerId is ""
     * when both are blank or missing.
     */
    data class AgentLeft(val peerId: String, val name: String, override val rawJson: String) : VideoSDKEvent
    /**
     * peerId prefers `participantId` over `peerId`, and state prefers `state` over `status`. A
     * blank first value falls through to the second.
     */
    data class AgentStateChanged(
        val peerId: String,
        val state: String,
        val name: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    /**
     * Only the participant id is decoded, from `participantId` and then `peerId`. The transcript
     * content itself remains in rawJson.
     */
    data class AgentTranscript(val participantId: String, val name: String, override val rawJson: String) :
        VideoSDKEvent

    // MARK: - Streams
    data class StreamEnabled(
        val peerId: String,
        val kind: String,
        val streamId: String,
        val consumerId: String?,
        val name: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    /**
     * Mirrors StreamEnabled. A missing peerId, kind or streamId becomes "", while consumerId stays
     * null when absent.
     */
    data class StreamDisabled(
        val peerId: String,
        val kind: String,
        val streamId: String,
        val consumerId: String?,
        val name: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    /**
     * All four strings are read directly with no fallback key, and each is "" when missing.
     */
    data class StreamStateChanged(
        val peerId: String,
        val streamId: String,
        val kind: String,
        val state: String,
        val name: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    /**
     * enabled is false when the key is absent or the body is not JSON, so a missing flag reads as
     * "disabled".
     */
    data class MediaStatusChanged(
        val peerId: String,
        val kind: String,
        val enabled: Boolean,
        val name: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    // MARK: - Stream pause/resume
    data class StreamPaused(
        val peerId: String,
        val streamId: String,
        val kind: String,
        val reason: String,
        val consumerId: String?,
        /** Who paused the stream; "remote" when not given. */
        val originator: String,
        val name: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    /**
     * Carries only the kind, which is "" when missing. The affected streams are not listed.
     */
    data class PausedAllStreams(val kind: String, val name: String, override val rawJson: String) : VideoSDKEvent

    /**
     * Same fields as StreamPaused. originator becomes "remote" when it is missing or blank.
     */
    data class StreamResumed(
        val peerId: String,
        val streamId: String,
        val kind: String,
        val reason: String,
        val consumerId: String?,
        /** Who initiated the resume; "remote" when not given. */
        val originator: String,
        val name: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    /**
     * Counterpart of PausedAllStreams, and kind is "" when missing.
     */
    data class ResumedAllStreams(val kind: String, val name: String, override val rawJson: String) : VideoSDKEvent

    // MARK: - Request flows (waiting room / mic / webcam request approval)
    data class EntryRequested(
        val peerId: String,
        val name: String,
        val eventName: String,
        override val rawJson: String,
    ) : VideoSDKEvent
    /**
     * decision comes from `decision` and falls back to `status` when that is blank.
     */
    data class EntryResponded(
        val peerId: String,
        val decision: String,
        val name: String,
        override val rawJson: String,
    ) : VideoSDKEvent
    /**
     * participantId prefers `participantId` and falls back to `peerId`. It is "" when neither
     * holds text.
     */
    data class MicRequested(val participantId: String, val name: String, override val rawJson: String) :
        VideoSDKEvent
    /**
     * Decoded the same way as MicRequested: `participantId` first, then `peerId`.
     */
    data class WebcamRequested(val participantId: String, val name: String, override val rawJson: String) :
        VideoSDKEvent

    // MARK: - Presentation / speaker / pin events
    data class PresenterChanged(val presenterId: String?, val name: String, override val rawJson: String) :
        VideoSDKEvent

    /**
     * Decoding never leaves activeSpeakerId null. `peerId` is tried first, then `activeSpeakerId`,
     * and "" is used when both are absent or JSON null.
     */
    data class SpeakerChanged(val activeSpeakerId: String?, val name: String, override val rawJson: String) :
        VideoSDKEvent

    /** Main participant changed. */
    data class MainParticipantChanged(val peerId: String?, val name: String, override val rawJson: String) :
        VideoSDKEvent

    /** Participant's pin state changed. */
    data class PinStateChanged(
        val peerId: String,
        val cam: Boolean,
        val share: Boolean,
        val pinnedBy: String?,
        val name: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    /**
     * timestamp is 0 when the key is missing or not numeric. A caller should not read 0 as a real
     * time.
     */
    data class QualityLimitation(
        val type: String,
        val state: String,
        val timestamp: Long,
        val name: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    // MARK: - Video quality
    data class VideoQualityChanged(
        val peerId: String,
        val prevQuality: String,
        val currentQuality: String,
        val name: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    // MARK: - Codec
    /** Fired when the video codec changed. */
    data class CodecChanged(
        val unsupportedCodec: String?,
        val currentCodec: String,
        val previousCodec: String?,
        val kind: String,
        /** Id taken from the `causedBy` object. */
        val causedBy: String?,
        val name: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    // MARK: - Pub/Sub
    data class PubsubMessage(
        val topic: String,
        val message: String,
        val senderId: String,
        val senderName: String,
        val timestamp: Long,
        val subscriptionId: String,
        val name: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    /**
     * Delivered when messages of a pubsub topic were dropped; [droppedCount] is
     * the number that were dropped.
     */
    data class PubSubMessageDrop(
        val topic: String,
        val droppedCount: Int,
        val name: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    // MARK: - Batched pubsub history delivery
    /**
     * [messagesJSON] is a JSON array string; parse with JSONArray.
     */
    data class PubSubBatch(
        val topic: String,
        val messagesJSON: String,
        val name: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    /**
     * Old-messages delivery. [messagesJSON] is a JSON array string; [isLast] is
     * true on the final fetch.
     */
    data class PubSubOldMessages(
        val topic: String,
        val messagesJSON: String,
        val subscriptionId: String,
        val isLast: Boolean,
        val name: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    // MARK: - Data messages
    data class DataMessage(
        val from: String,
        val text: String?,
        val binary: ByteArray?,
        val isBinary: Boolean,
        val reliability: String,
        val timestamp: Long,
        val name: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    // MARK: - Errors
    data class ErrorEvent(
        val message: String,
        val code: Int?,
        val errorType: String?,
        val name: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    // MARK: - Unknown
    data class Unknown(val name: String, override val rawJson: String) : VideoSDKEvent

    /**
     * decode wraps JSON parsing and base64 decoding in runCatching and uses opt* readers for the
     * fields, so a bad payload gives defaulted fields rather than an exception from those steps.
     */
    companion object {
        /**
         * Matches eventName exactly and case-sensitively. Any name not listed falls through to
         * Unknown, carrying that name and the raw JSON.
         */
        fun decode(eventName: String, json: String): VideoSDKEvent {
            // A body that is not valid JSON leaves obj null instead of throwing. The event is
            // still typed by its name, every field falls back to its default ("", false, 0 or
            // null), and the unparsed text stays on rawJson.
            val obj = runCatching { JSONObject(json) }.getOrNull()

            // Reads a string field, or null when it is absent or JSON null.
            fun str(key: String): String? =
                if (obj != null && obj.has(key) && !obj.isNull(key)) obj.optString(key) else null

            // A common pattern below reads the first key, uses it only if it is not blank, and
            // otherwise takes the second key or "". For example, {"status":" ","state":"LIVE"}
            // decodes to "LIVE".
            return when (eventName) {
                // Room lifecycle
                "roomJoined" -> RoomJoined(
                    meetingId = obj.optStringOrNull("meetingId"),
                    localParticipantId = obj.optStringOrNull("localParticipantId"),
                    localParticipantName = obj.optStringOrNull("localParticipantName"),
                    name = eventName,
                    rawJson = json,
                )
                "roomLeft" -> RoomLeft(eventName, json)
                "roomStateChanged" -> RoomStateChanged(
                    // Accepts `status`, falling back to `state`.
                    state = obj?.optString("status")?.takeIf { it.isNotBlank() }
                        ?: obj?.optString("state") ?: "",
                    name = eventName,
                    rawJson = json,
                )

                // Participants
                "participantJoined" -> ParticipantJoined(
                    peerId = obj?.optString("id") ?: "",
                    displayName = obj?.optString("name") ?: "",
                    mode = obj?.optJSONObject("metaData"),
                    name = eventName,
                    rawJson = json,
                )
                "participantLeft" -> ParticipantLeft(
                    peerId = obj?.optString("peerId")?.takeIf { it.isNotBlank() }
                        ?: obj?.optString("id") ?: "",
                    name = eventName,
                    rawJson = json,
                )
                "participantModeChanged", "peerModeChanged" -> ParticipantModeChanged(
                    // Reads `peerId`, then `participantId`; `mode`, then `newMode`.
                    peerId = obj?.optString("peerId")?.takeIf { it.isNotBlank() }
                        ?: obj?.optString("participantId") ?: "",
                    mode = obj?.optString("mode")?.takeIf { it.isNotBlank() }
                        ?: obj?.optString("newMode") ?: "",
                    name = eventName,
                    rawJson = json,
                )

                // Agents
                "agentJoined" -> AgentJoined(
                    peerId = obj?.optString("id")?.takeIf { it.isNotBlank() }
                        ?: obj?.optString("peerId") ?: "",
                    displayName = obj?.optString("name") ?: "",
                    mode = obj?.optString("mode").orEmpty().ifBlank { "SEND_AND_RECV" },
                    metaData = obj?.optJSONObject("metaData"),
                    name = eventName,
                    rawJson = json,
                )
                "agentLeft" -> AgentLeft(
                    peerId = obj?.optString("id")?.takeIf { it.isNotBlank() }
                        ?: obj?.optString("peerId") ?: "",
                    name = eventName,
                    rawJson = json,
                )
                "agentStateChanged" -> AgentStateChanged(
                    // Accepts `participantId` or `peerId`, and `state` or `status`.
                    peerId = obj?.optString("participantId")?.takeIf { it.isNotBlank() }
                        ?: obj?.optString("peerId") ?: "",
                    state = obj?.optString("state")?.takeIf { it.isNotBlank() }
                        ?: obj?.optString("status") ?: "",
                    name = eventName,
                    rawJson = json,
                )
                "agentTranscript" -> AgentTranscript(
                    participantId = obj?.optString("participantId")?.takeIf { it.isNotBlank() }
                        ?: obj?.optString("peerId") ?: "",
                    name = eventName,
                    rawJson = json,
                )
                "agentMetrics" -> AgentMetrics(eventName, json)

                // Streams
                "streamEnabled" -> StreamEnabled(
                    peerId = obj?.optString("peerId") ?: "",
                    kind = obj?.optString("kind") ?: "",
                    streamId = obj?.optString("streamId") ?: "",
                    consumerId = obj.optStringOrNull("consumerId"),
                    name = eventName,
                    rawJson = json,
                )
                "streamDisabled" -> StreamDisabled(
                    peerId = obj?.optString("peerId") ?: "",
                    kind = obj?.optString("kind") ?: "",
                    streamId = obj?.optString("streamId") ?: "",
                    consumerId = obj.optStringOrNull("consumerId"),
                    name = eventName,
                    rawJson = json,
                )
                "streamStateChanged" -> StreamStateChanged(
                    peerId = obj?.optString("peerId") ?: "",
                    streamId = obj?.optString("streamId") ?: "",
                    kind = obj?.optString("kind") ?: "",
                    state = obj?.optString("state") ?: "",
                    name = eventName,
                    rawJson = json,
                )
                "mediaStatusChanged" -> MediaStatusChanged(
                    peerId = obj?.optString("peerId") ?: "",
                    kind = obj?.optString("kind") ?: "",
                    enabled = obj?.optBoolean("enabled", false) ?: false,
                    name = eventName,
                    rawJson = json,
                )

                // Stream pause/resume
                "streamPaused" -> StreamPaused(
                    peerId = obj?.optString("peerId") ?: "",
                    streamId = obj?.optString("streamId") ?: "",
                    kind = obj?.optString("kind") ?: "",
                    reason = obj?.optString("reason") ?: "",
                    consumerId = obj.optStringOrNull("consumerId"),
                    originator = obj?.optString("originator")?.takeIf { it.isNotBlank() } ?: "remote",
                    name = eventName,
                    rawJson = json,
                )
                "pausedAllStreams" -> PausedAllStreams(
                    kind = obj?.optString("kind") ?: "",
                    name = eventName,
                    rawJson = json,
                )
                "streamResumed" -> StreamResumed(
                    peerId = obj?.optString("peerId") ?: "",
                    streamId = obj?.optString("streamId") ?: "",
                    kind = obj?.optString("kind") ?: "",
                    reason = obj?.optString("reason") ?: "",
                    consumerId = obj.optStringOrNull("consumerId"),
                    originator = obj?.optString("originator")?.takeIf { it.isNotBlank() } ?: "remote",
                    name = eventName,
                    rawJson = json,
                )
                "resumedAllStreams" -> ResumedAllStreams(
                    kind = obj?.optString("kind") ?: "",
                    name = eventName,
                    rawJson = json,
                )
                "restoreLocalMedia" -> RestoreLocalMedia(
                    obj?.optBoolean("mic") ?: false,
                    obj?.optBoolean("webcam") ?: false,
                    obj?.optJSONObject("camera"),
                    obj?.optJSONObject("audio"),
                    eventName,
                    json,
                )

                // Request flows
                "entryRequested" -> EntryRequested(
                    peerId = obj?.optString("peerId")?.takeIf { it.isNotBlank() }
                        ?: obj?.optString("id") ?: "",
                    name = obj?.optString("name") ?: "",
                    eventName = eventName,
                    rawJson = json,
                )
                "entryResponded" -> EntryResponded(
                    peerId = obj?.optString("peerId") ?: "",
                    decision = obj?.optString("decision")?.takeIf { it.isNotBlank() }
                        ?: obj?.optString("status") ?: "",
                    name = eventName,
                    rawJson = json,
                )
                "micRequested" -> MicRequested(
                    participantId = obj?.optString("participantId")?.takeIf { it.isNotBlank() }
                        ?: obj?.optString("peerId") ?: "",
                    name = eventName,
                    rawJson = json,
                )
                "webcamRequested" -> WebcamRequested(
                    participantId = obj?.optString("participantId")?.takeIf { it.isNotBlank() }
                        ?: obj?.optString("peerId") ?: "",
                    name = eventName,
                    rawJson = json,
                )

                // Speaker / pin events
                "presenterChanged" -> PresenterChanged(
                    presenterId = when {
                        // The precedence is participantId, then activePresenterId, then peerId.
                        // Unlike the blank-skipping fallbacks elsewhere, a key holding "" still
                        // wins, and only an absent key or JSON null moves on to the next one.
                        obj != null && obj.has("participantId") && !obj.isNull("participantId") ->
                            obj.optString("participantId")
                        obj != null && obj.has("activePresenterId") && !obj.isNull("activePresenterId") ->
                            obj.optString("activePresenterId")
                        // When no key matches, presenterId is "" rather than null, even though the
                        // type allows null.
                        obj != null && obj.has("peerId") && !obj.isNull("peerId") ->
                            obj.optString("peerId")
                        else -> ""
                    },
                    name = eventName,
                    rawJson = json,
                )
                "speakerChanged" -> SpeakerChanged(
                    activeSpeakerId = obj.optStringOrNull("peerId")
                        ?: obj.optStringOrNull("activeSpeakerId") ?: "",
                    name = eventName,
                    rawJson = json,
                )
                "mainParticipantChanged" -> MainParticipantChanged(
                    peerId = obj?.optString("peerId")?.takeIf { it.isNotBlank() }
                        ?: obj?.optString("participantId") ?: "",
                    name = eventName,
                    rawJson = json,
                )
                "pinStateChanged" -> {
                    // When a `state` object is present, cam and share come only from it, and a key
                    // missing inside it reads as false. The top-level cam and share are read only
                    // when `state` is absent or not an object.
                    val state = obj?.optJSONObject("state")
                    // peerId is "" when missing. pinnedBy stays null when it is absent.
                    PinStateChanged(
                        peerId = obj?.optString("peerId") ?: "",
                        cam = state?.optBoolean("cam", false) ?: obj?.optBoolean("cam", false) ?: false,
                        share = state?.optBoolean("share", false) ?: obj?.optBoolean("share", false) ?: false,
                        pinnedBy = obj?.optStringOrNull("pinnedBy"),
                        name = eventName,
                        rawJson = json,
                    )
                }
                "qualityLimitation" -> QualityLimitation(
                    type = obj?.optString("type") ?: "",
                    state = obj?.optString("state") ?: "",
                    timestamp = obj?.optLong("timestamp") ?: 0,
                    name = eventName,
                    rawJson = json,
                )

                // Video quality
                "videoQualityChanged" -> VideoQualityChanged(
                    peerId = obj?.optString("peerId") ?: "",
                    prevQuality = obj?.optString("prevQuality") ?: "",
                    currentQuality = obj?.optString("currentQuality") ?: "",
                    name = eventName,
                    rawJson = json,
                )

                // Codec
                "codecChanged" -> CodecChanged(
                    unsupportedCodec = str("unsupportedCodec"),
                    currentCodec = str("currentCodec") ?: "",
                    previousCodec = str("previousCodec"),
                    kind = str("kind") ?: "video",
                    causedBy = obj?.optJSONObject("causedBy").optStringOrNull("id"),
                    name = eventName,
                    rawJson = json,
                )

                // Pub/Sub
                "pubsubMessage" -> PubsubMessage(
                    topic = obj?.optString("topic") ?: "",
                    message = obj?.optString("message") ?: "",
                    senderId = obj.optStringOrNull("senderId")
                        ?: obj.optStringOrNull("sender_id")
                        ?: obj?.optJSONObject("senderInfo").optStringOrNull("id")
                        ?: "",
                    senderName = obj.optStringOrNull("senderName")
                        ?: obj.optStringOrNull("sender_name")
                        ?: obj?.optJSONObject("senderInfo").optStringOrNull("name")
                        ?: "",
                    timestamp = obj?.optLong("timestamp", 0L) ?: 0,
                    subscriptionId = obj?.optString("subscriptionId") ?: "",
                    name = eventName,
                    rawJson = json,
                )
                "pubsubMessageDrop" -> PubSubMessageDrop(
                    topic = obj?.optString("topic") ?: "",
                    droppedCount = obj?.optInt("droppedCount", 0) ?: 0,
                    name = eventName,
                    rawJson = json,
                )

                // Batched pubsub history delivery
                "pubsubBatch" -> PubSubBatch(
                    topic = obj?.optString("topic") ?: "",
                    messagesJSON = obj?.optJSONArray("messages")?.toString() ?: "[]",
                    name = eventName,
                    rawJson = json,
                )
                "pubsubOldMessages" -> PubSubOldMessages(
                    topic = obj?.optString("topic") ?: "",
                    // The array is kept as a JSON string.
                    messagesJSON = obj?.optJSONArray("messages")?.toString() ?: "[]",
                    subscriptionId = obj?.optString("subscriptionId")
                        ?: "",
                    // `isLast` defaults to true when omitted.
                    isLast = obj?.optBoolean("isLast", true) ?: true,
                    name = eventName,
                    rawJson = json,
                )

                // Data messages
                "dataMessage" -> {
                    // optBoolean returns false when `isBinary` is missing, so a message without
                    // the flag is treated as text.
                    val isBinary = obj?.optBoolean("isBinary", false) ?: false
                    // The payload is read once here and then split into text or bytes according to
                    // isBinary.
                    val payload = obj.optStringOrNull("payload")
                    // Exactly one of text and binary is meant to carry the payload. A non-binary
                    // message gets text = payload, or "" when the payload is missing, and binary
                    // stays null.
                    val textVal = if (isBinary) null else (payload ?: "")
                    // Left null unless a base64 decode succeeds.
                    var binVal: ByteArray? = null
                    // A binary message always has text = null. binary stays null when the payload
                    // is missing, and also when it is not valid base64, because the decode failure
                    // is caught below. Readers must therefore handle isBinary = true with binary =
                    // null.
                    if (isBinary && payload != null) {
                        // Wire value is base64 string for binary data.
                        binVal = runCatching {
                            // Base64.DEFAULT is the standard alphabet with padding. A URL-safe
                            // payload may fail here and leave binary null.
                            android.util.Base64.decode(payload, android.util.Base64.DEFAULT)
                        }.getOrNull()
                    }
                    // DataMessage is a data class holding a ByteArray, so its generated equals and
                    // hashCode compare `binary` by reference. Two messages with identical bytes
                    // are not equal.
                    DataMessage(
                        from = obj.optStringOrNull("from") ?: "",
                        text = textVal,
                        binary = binVal,
                        isBinary = isBinary,
                        // Defaults to "RELIABLE" when `reliability` is missing.
                        reliability = obj.optStringOrNull("reliability") ?: "RELIABLE",
                        timestamp = obj?.optLong("timestamp", 0L) ?: 0,
                        name = eventName,
                        rawJson = json,
                    )
                }

                // Errors
                "error" -> ErrorEvent(
                    message = obj.optStringOrNull("message") ?: "",
                    code = obj?.takeIf { it.has("code") && !it.isNull("code") }?.optInt("code"),
                    errorType = obj.optStringOrNull("errorType"),
                    name = eventName,
                    rawJson = json,
                )

                // Recording
                "recordingStarted" -> RecordingStarted(name = eventName, rawJson = json)
                "recordingStopped" -> RecordingStopped(name = eventName, rawJson = json)
                "recordingStateChanged" -> RecordingStateChanged(
                    status = obj?.optString("status")?.takeIf { it.isNotBlank() }
                        ?: obj?.optString("state") ?: "",
                    name = eventName,
                    rawJson = json,
                )

                // HLS
                "hlsStarted" -> HlsStarted(name = eventName, rawJson = json)
                "hlsStopped" -> HlsStopped(name = eventName, rawJson = json)
                // Only a playable stream maps to an "HLS_PLAYABLE" state change.
                "hlsPlayableStateChanged" -> {
                    // Only isPlayable == true becomes an HlsStateChanged. false, a missing key or
                    // unparseable JSON yields Unknown with the same event name, so a "not
                    // playable" notice never reaches HLS state handlers.
                    if (obj?.optBoolean("isPlayable", false) == true) {
                        // The status here is fixed at "HLS_PLAYABLE" rather than read from the
                        // body. playbackHlsUrl prefers `playbackHlsUrl` and falls back to
                        // `playableUrl`.
                        HlsStateChanged(
                            status = "HLS_PLAYABLE",
                            playbackHlsUrl = obj.optStringOrNull("playbackHlsUrl")
                                ?: obj.optStringOrNull("playableUrl"),
                            livestreamUrl = obj.optStringOrNull("livestreamUrl"),
                            name = eventName,
                            rawJson = json,
                        )
                    } else {
                        // The name is kept, so a listener for Unknown can still tell this apart
                        // from an unrecognised event.
                        Unknown(eventName, json)
                    }
                }
                "hlsStateChanged" -> HlsStateChanged(
                    // `status` preferred, `state` fallback.
                    status = obj?.optString("status")?.takeIf { it.isNotBlank() }
                        ?: obj?.optString("state") ?: "",
                    playbackHlsUrl = obj.optStringOrNull("playbackHlsUrl")
                        ?: obj.optStringOrNull("playableUrl"),
                    livestreamUrl = obj.optStringOrNull("livestreamUrl"),
                    name = eventName,
                    rawJson = json,
                )

                // Livestream
                "livestreamStarted" -> LivestreamStarted(name = eventName, rawJson = json)
                "livestreamStopped" -> LivestreamStopped(name = eventName, rawJson = json)
                "livestreamStateChanged" -> LivestreamStateChanged(
                    status = obj?.optString("status")?.takeIf { it.isNotBlank() }
                        ?: obj?.optString("state") ?: "",
                    name = eventName,
                    rawJson = json,
                )

                // Whiteboard
                "whiteboardStarted" -> WhiteboardStateChanged(
                    "STARTED",
                    obj.optStringOrNull("playableUrl") ?: obj.optStringOrNull("url"),
                    eventName,
                    json,
                )
                "whiteboardStopped" -> WhiteboardStateChanged("STOPPED", null, eventName, json)
                "whiteboardStateChanged" -> WhiteboardStateChanged(
                    obj?.optString("status")?.takeIf { it.isNotBlank() }
                        ?: obj?.optString("state") ?: "",
                    obj.optStringOrNull("playableUrl") ?: obj.optStringOrNull("url"),
                    eventName,
                    json,
                )

                // Realtime store
                "realtimeStoreValueChanged" -> RealtimeStoreValueChanged(
                    key = obj?.optString("key") ?: "",
                    value = obj?.takeIf { !it.isNull("value") }?.optString("value"),
                    updatedBy = obj?.optString("updatedBy") ?: "",
                    name = eventName,
                    rawJson = json,
                )

                // Translation
                "translationStateChanged" -> TranslationStateChanged(
                    status = obj?.optString("status")?.takeIf { it.isNotBlank() }
                        ?: obj?.optString("state") ?: "",
                    name = eventName,
                    rawJson = json,
                )
                "translationText" -> TranslationText(
                    participantId = obj?.optString("participantId") ?: "",
                    participantName = obj?.optString("participantName") ?: "",
                    participantLanguage = obj?.optString("participantLanguage") ?: "",
                    language = obj?.optString("language") ?: "",
                    text = obj?.optString("text") ?: "",
                    timestamp = obj?.optDouble("timestamp", 0.0) ?: 0.0,
                    type = obj?.optString("type") ?: "",
                    name = eventName,
                    rawJson = json,
                )
                "translationLanguageChanged" -> TranslationLanguageChanged(
                    peerId = obj?.optString("peerId") ?: "",
                    language = obj?.optString("language") ?: "",
                    name = eventName,
                    rawJson = json,
                )

                // Transcription
                "transcriptionStateChanged" -> TranscriptionStateChanged(
                    status = obj?.optString("status")?.takeIf { it.isNotBlank() }
                        ?: obj?.optString("state") ?: "",
                    name = eventName,
                    rawJson = json,
                )
                "transcriptionText" -> TranscriptionText(
                    // Falls back to `participantId` when `peerId` is empty.
                    peerId = obj?.optString("peerId")?.takeIf { it.isNotEmpty() }
                        ?: obj?.optString("participantId") ?: "",
                    participantName = obj?.optString("participantName") ?: "",
                    text = obj?.optString("text") ?: "",
                    timestamp = obj?.optLong("timestamp", 0L) ?: 0,
                    type = obj?.let { if (it.isNull("type")) null else it.optString("type") } ?: "",
                    name = eventName,
                    rawJson = json,
                )
                // Media relay: all these events collapse into one variant
                // carrying the optional fields they surface.
                "mediaRelayStarted",
                "mediaRelayStopped",
                "mediaRelayError",
                "mediaRelayRequestReceived",
                "mediaRelayRequestResponse" -> MediaRelayStateChanged(
                    // Drop the `mediaRelay` prefix and lowercase the first
                    // char of the remainder:
                    //
                    //   "mediaRelayStarted"           -> "started"
                    //   "mediaRelayStopped"           -> "stopped"
                    //   "mediaRelayError"             -> "error"
                    //   "mediaRelayRequestReceived"   -> "requestReceived"
                    //   "mediaRelayRequestResponse"   -> "requestResponse"
                    //
                    // The raw event name is still on `name`.
                    type = eventName.removePrefix("mediaRelay").let {
                        // Each listed name leaves a non-empty remainder after the prefix is
                        // removed. For example, "mediaRelayRequestReceived" becomes
                        // "RequestReceived" and then "requestReceived".
                        if (it.isEmpty()) it else it.replaceFirstChar { c -> c.lowercase() }
                    },
                    meetingId = obj.optStringOrNull("meetingId"),
                    peerId = obj.optStringOrNull("peerId"),
                    displayName = obj.optStringOrNull("displayName"),
                    reason = obj.optStringOrNull("reason"),
                    decidedBy = obj.optStringOrNull("decidedBy"),
                    decision = obj.optStringOrNull("decision"),
                    name = eventName,
                    rawJson = json,
                )

                // In-call connectivity stats
                "connectionStats" -> ConnectionStats(name = eventName, rawJson = json)

                // Video-effects render stats
                "videoEffectsStats" -> VideoEffectsStats(
                    payload = obj ?: JSONObject(),
                    name = eventName,
                    rawJson = json,
                )

                // End-to-end encryption
                "e2eeStateChanged" -> E2eeStateChanged(
                    peerId = obj?.optString("peerId") ?: "",
                    streamId = obj?.optString("streamId") ?: "",
                    kind = obj?.optString("kind") ?: "",
                    state = obj?.optString("state") ?: "",
                    name = eventName,
                    rawJson = json,
                )

                else -> Unknown(eventName, json)
            }
        }
    }
}
