/*
 * Turns a native event, given as a name and a JSON text body, into one typed VideoSDKEvent value.
 * decode parses the body once, getting null when it does not parse. It then matches the name in
 * one when and builds that variant, reading each key with opt calls and fixed fallbacks, so a
 * missing key yields "", false, 0 or null instead of throwing. Names no branch matches become
 * Unknown. Every variant keeps the name and the unparsed text as rawName and rawJson. The
 * optStringOrNull helpers map absent, JSON-null and blank strings to null.
 */
package live.videosdk.rtc.android.internal.ffi

import live.videosdk.rtc.android.lib.Errors
import live.videosdk.rtc.android.lib.LeaveReason
import org.json.JSONObject

/**
 * Event payloads delivered to the SDK.
 * Each variant keeps the event name (via [rawName]) and the raw JSON for
 * fields not promoted to typed properties.
 *
 * Unknown event names decode to [Unknown]. The event name and the raw JSON are
 * preserved on every variant.
 *
 * Sealed, so a when over events can be exhaustive without an else; adding a variant breaks such
 * expressions until they handle it.
 */
sealed interface VideoSDKEvent {
    /**
     * Name of the event. On EntryRequested, `name` holds the requester's name from the body.
     */
    val rawName: String
    /**
     * Raw JSON payload of the event.
     * Data-class equality includes rawName and rawJson, so events with identical fields but
     * different raw text compare unequal.
     */
    val rawJson: String

    // MARK: - Room lifecycle
    data class RoomJoined(
        val meetingId: String?,
        val localParticipantId: String?,
        val localParticipantName: String? = null,
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    /**
     * reason comes from the leave code in `reason` (LeaveReason.fromCode), UNKNOWN when it is
     * missing or not a known code. Any other payload fields must be read from rawJson.
     */
    data class RoomLeft(
        val reason: LeaveReason,
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent
    /**
     * state reads `status` first and uses `state` only when `status` is blank. For example,
     * {"state":"CONNECTED"} gives "" for `status`, which is blank, so it falls through to
     * "CONNECTED". The trailing "" fallback only applies when the body did not parse, because
     * optString on a parsed object already gives "" for a missing key.
     */
    data class RoomStateChanged(
        val state: String,
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    // MARK: - Participants
    /**
     * mode is read from `mode` as for AgentJoined (SEND_AND_RECV when blank or missing);
     * metaData is the `metaData` object.
     */
    data class ParticipantJoined(
        val peerId: String,
        val displayName: String,
        val mode: String,
        val metaData: JSONObject?,
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    /**
     * peerId comes from `peerId`, falling back to `id` when that is blank. It is "" when neither
     * holds text. reason is read as on RoomLeft.
     */
    data class ParticipantLeft(
        val peerId: String,
        val reason: LeaveReason,
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent
    /**
     * Built from both "participantModeChanged" and "peerModeChanged", so `rawName` shows which one
     * arrived. peerId falls back to `participantId` and mode to `newMode` when the first key is
     * blank.
     */
    data class ParticipantModeChanged(
        val peerId: String,
        val mode: String,
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    // MARK: - Agents
    data class AgentJoined(
        val peerId: String,
        val displayName: String,
        val mode: String,
        val metaData: JSONObject?,
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    /**
     * peerId tries `id` before `peerId`, the same order as AgentJoined. ParticipantLeft and
     * EntryRequested use the reverse order. The agent's leave reason is not decoded, so read it
     * from rawJson if it is needed.
     */
    data class AgentLeft(
        val peerId: String,
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent
    /**
     * peerId prefers `participantId` and falls back to `peerId` when that is blank. state prefers
     * `state` and falls back to `status`. Each ends as "" when neither key has text or the body
     * did not parse.
     */
    data class AgentStateChanged(
        val peerId: String,
        val state: String,
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    /**
     * Only the speaker id is lifted: `participantId` first, then `peerId`, with "" when neither
     * has text. The transcript content itself has to be parsed from rawJson.
     */
    data class AgentTranscript(
        val participantId: String,
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    /**
     * Has no typed fields, so the metrics are read from rawJson. decode builds it positionally as
     * (eventName, json), so the two parameters must keep this order.
     */
    data class AgentMetrics(
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    // MARK: - Streams
    data class StreamEnabled(
        val peerId: String,
        val kind: String,
        val streamId: String,
        val consumerId: String?,
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    /**
     * Decoded exactly like StreamEnabled. peerId, kind and streamId become "" when missing.
     * consumerId becomes null when it is missing, JSON null or blank, because it goes through
     * optStringOrNull.
     */
    data class StreamDisabled(
        val peerId: String,
        val kind: String,
        val streamId: String,
        val consumerId: String?,
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    /**
     * The parameter order is streamId before kind, unlike StreamEnabled, which has kind before
     * streamId. decode passes named arguments, so the mismatch is harmless there, but positional
     * construction would swap the two strings. Each field is "" when absent.
     */
    data class StreamStateChanged(
        val peerId: String,
        val streamId: String,
        val kind: String,
        val state: String,
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    /**
     * enabled uses optBoolean with a false fallback, so a missing key, or a body that did not
     * parse, reads as disabled, not as unknown.
     */
    data class MediaStatusChanged(
        val peerId: String,
        val kind: String,
        val enabled: Boolean,
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    /**
     * Same four string fields and key names as StreamStateChanged: peerId, streamId, kind and
     * state. Each is read with optString and is "" when absent or when the body did not parse.
     */
    data class E2eeStateChanged(
        val peerId: String,
        val streamId: String,
        val kind: String,
        val state: String,
        override val rawName: String,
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
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    /**
     * kind is the only decoded field, read from `kind` and "" when it is missing.
     */
    data class PausedAllStreams(
        val kind: String,
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    /**
     * Same fields as StreamPaused. originator becomes "remote" when it is missing or blank.
     * consumerId is its only nullable field.
     */
    data class StreamResumed(
        val peerId: String,
        val streamId: String,
        val kind: String,
        val reason: String,
        val consumerId: String?,
        /** Who initiated the resume; "remote" when not given. */
        val originator: String,
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    /**
     * Counterpart of PausedAllStreams with the same single `kind` field. It is "" when absent.
     */
    data class ResumedAllStreams(
        val kind: String,
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    /**
     * decode fills this positionally as mic, webcam, camera, audio, rawName, rawJson, so
     * reordering these parameters would silently swap values. mic and webcam are false when
     * missing. camera and audio are null unless the key holds a JSON object.
     */
    data class RestoreLocalMedia(
        val mic: Boolean,
        val webcam: Boolean,
        val camera: JSONObject?,
        val audio: JSONObject?,
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    // MARK: - Request flows (waiting room / mic / webcam request approval)
    data class EntryRequested(
        val peerId: String,
        val name: String,
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent
    /**
     * peerId comes only from `peerId`, with no `id` fallback as EntryRequested has. decision
     * prefers `decision` and falls back to `status` when that is blank, ending as "" when neither
     * has text.
     */
    data class EntryResponded(
        val peerId: String,
        val decision: String,
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent
    /**
     * participantId prefers `participantId` and falls back to `peerId` when that is blank. It is
     * "" when neither has text.
     */
    data class MicRequested(
        val participantId: String,
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent
    /**
     * Decoded the same way as MicRequested: `participantId`, then `peerId`, otherwise "".
     */
    data class WebcamRequested(
        val participantId: String,
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    // MARK: - Presentation / speaker / pin events
    /**
     * presenterId is null when no presenter id is given.
     */
    data class PresenterChanged(
        val presenterId: String?,
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    /**
     * `peerId` is tried first, then `activeSpeakerId`, and activeSpeakerId is null when both are
     * absent, blank or JSON null.
     */
    data class SpeakerChanged(
        val activeSpeakerId: String?,
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    /** Main participant changed. */
    data class MainParticipantChanged(
        val peerId: String?,
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    /**
     * Participant's pin state changed.
     *
     * pinnedBy has a default but comes before required parameters, so it can only be left out when
     * rawName and rawJson are passed by name.
     */
    data class PinStateChanged(
        val peerId: String,
        val cam: Boolean,
        val share: Boolean,
        val pinnedBy: String? = null,
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    /**
     * type and state are "" when missing. timestamp uses optLong, so it is 0 both when the key is
     * absent and when the body did not parse, which makes 0 indistinguishable from a missing
     * value.
     */
    data class QualityLimitation(
        val type: String,
        val state: String,
        val timestamp: Long,
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    // MARK: - Video quality
    data class VideoQualityChanged(
        val peerId: String,
        val prevQuality: String,
        val currentQuality: String,
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    // MARK: - Codec
    /**
     * Fired when the video codec changed.
     *
     * unsupportedCodec, previousCodec and causedBy may be null; currentCodec and kind are
     * always required.
     */
    data class CodecChanged(
        val unsupportedCodec: String?,
        val currentCodec: String,
        val previousCodec: String?,
        val kind: String,
        /** Id taken from the `causedBy` object. */
        val causedBy: String?,
        override val rawName: String,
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
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    /**
     * Delivered when messages of a pubsub topic were dropped; [droppedCount] is
     * the number that were dropped.
     * This carries only a count of dropped messages for the topic, not the messages themselves.
     */
    data class PubSubMessageDrop(
        val topic: String,
        val droppedCount: Int,
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    // MARK: - Batched pubsub history delivery
    /**
     * [messagesJSON] is a JSON array string; parse with JSONArray.
     *
     * Unlike PubSubOldMessages, this has no subscriptionId or isLast flag, so a batch cannot be
     * tied to one subscription or checked for completeness from this event alone.
     */
    data class PubSubBatch(
        val topic: String,
        val messagesJSON: String,
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    /**
     * Old-messages delivery. [messagesJSON] is a JSON array string; [isLast] is
     * true on the final fetch.
     *
     * Old messages may arrive over several events that share a subscriptionId, so a consumer
     * should keep collecting until isLast is true. The messages stay as encoded JSON here.
     */
    data class PubSubOldMessages(
        val topic: String,
        /** JSON-encoded pub-sub messages. */
        val messagesJSON: String,
        val subscriptionId: String,
        /** True when this is the last batch. */
        val isLast: Boolean,
        override val rawName: String,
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
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    // MARK: - Errors
    data class ErrorEvent(
        val message: String,
        val code: Int?,
        val errorType: String?,
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent {
        /**
         * Builds a server-style error object holding only the fields that carry something, then
         * lets Errors.fromServerError produce the public error JSON from it. An event with no
         * code, a blank type and a blank message passes an empty object.
         */
        fun toPublicJson(): JSONObject {
            val payload = JSONObject()
            // A null code means the payload had no `code` or had it as JSON null, so the key is
            // left out rather than written as 0.
            if (code != null) {
                payload.put("code", code)
            }
            // errorType is stored under the key "name", not "errorType". A null or blank value is
            // skipped, which also covers instances built directly rather than through decode.
            errorType?.takeIf { it.isNotBlank() }?.let { payload.put("name", it) }
            // decode turns a missing or blank `message` into "", so the key is only written when
            // there is real text.
            if (message.isNotBlank()) {
                payload.put("message", message)
            }
            // Whatever mapping or defaults the public error gets comes from
            // Errors.fromServerError. This method only chooses which of the three keys to pass.
            return Errors.fromServerError(payload)
        }
    }

    // MARK: - Recording
    data class RecordingStateChanged(
        val status: String,
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    /**
     * Carries no typed fields. Any recording details are only in rawJson.
     */
    data class RecordingStarted(
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    /**
     * Carries no typed fields, like RecordingStarted.
     */
    data class RecordingStopped(
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    // MARK: - HLS / livestream
    data class HlsStarted(
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent
    /**
     * Produced by two names. For hlsStateChanged, status is read from `status` or `state`. For
     * hlsPlayableStateChanged, status is fixed at "HLS_PLAYABLE". playableUrl prefers
     * `playbackHlsUrl`. livestreamUrl has a default but sits before the required parameters, so it
     * can only be omitted with named arguments.
     */
    data class HlsStateChanged(
        public val status: String,
        public val playableUrl: String?,
        public val livestreamUrl: String? = null,
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent
    /**
     * Carries no typed fields.
     */
    data class HlsStopped(
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent
    /**
     * Carries no typed fields.
     */
    data class LivestreamStarted(
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent
    /**
     * status prefers `status` and falls back to `state` when that is blank. It is "" when neither
     * has text.
     */
    data class LivestreamStateChanged(
        public val status: String,
        override             val rawName: String,
        override             val rawJson: String,
    ) : VideoSDKEvent
    /**
     * Carries no typed fields.
     */
    data class LivestreamStopped(
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    // MARK: - Whiteboard
    data class WhiteboardStateChanged(
        val status: String,
        val playableUrl: String?,
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    // MARK: - Realtime store
    data class RealtimeStoreValueChanged(
        val key: String,
        val value: String?,
        val updatedBy: String,
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    // MARK: - Transcription / translation
    public data class TranscriptionStateChanged(val status: String, override val rawName: String, override val rawJson: String) : VideoSDKEvent
    /**
     * participantId tries `peerId` with isNotEmpty, not isNotBlank, so a whitespace-only peerId is
     * kept rather than falling back to `participantId`. type becomes "" when it is missing or JSON
     * null. timestamp is a Long here, while TranslationText uses a Double.
     */
    public data class TranscriptionText(val participantId: String, val participantName: String, val text: String, val timestamp: Long, val type: String, override val rawName: String, override val rawJson: String) : VideoSDKEvent
    /**
     * Both fields are read straight from `peerId` and `language` with no fallback keys, and each
     * is "" when absent.
     */
    public data class TranslationLanguageChanged(val peerId: String, val language: String, override val rawName: String, override val rawJson: String) : VideoSDKEvent
    /**
     * status prefers `status` and falls back to `state` when that is blank, like the other
     * state-change variants.
     */
    public data class TranslationStateChanged(val status: String, override val rawName: String, override val rawJson: String) : VideoSDKEvent

    /**
     * timestamp comes from optDouble with a 0.0 fallback, so fractional values survive here,
     * unlike TranscriptionText, whose Long drops them. All string fields are "" when missing.
     */
    data class TranslationText(
        val participantId: String,
        val participantName: String,
        val participantLanguage: String,
        val language: String,
        val text: String,
        val timestamp: Double,
        val type: String,
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    // MARK: - Media relay
    data class MediaRelayStateChanged(
        public val status: String,
        public val roomId: String?,
        public val peerId: String?,
        public val displayName: String?,
        public val reason: String?,
        public val decidedBy: String?,
        public val decision: String?,
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    // MARK: - Stats
    data class ConnectionStats(
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    /**
     * stats is the whole parsed payload object, not a sub-key. When the body does not parse, it is
     * a new empty JSONObject, so this field is never null.
     */
    data class VideoEffectsStats(
        val stats: JSONObject,
        override val rawName: String,
        override val rawJson: String,
    ) : VideoSDKEvent

    // MARK: - Unknown
    data class Unknown(override val rawName: String, override val rawJson: String) : VideoSDKEvent

    /**
     * Holds decode and the string helpers. decode is called as VideoSDKEvent.decode, with no
     * instance needed.
     */
    companion object {
        /**
         * The name match is exact and case-sensitive, and every branch passes eventName and json
         * through unchanged as rawName and rawJson. For example, decode("roomLeft", "oops") leaves
         * obj null, so reason comes from LeaveReason.fromCode(0).
         */
        fun decode(eventName: String, json: String): VideoSDKEvent {
            // Parsing is wrapped in runCatching, so malformed text or a non-object top level, such
            // as an array, gives null instead of throwing. Every later read is then null-safe and
            // falls back to its default.
            val obj = runCatching { JSONObject(json) }.getOrNull()

            // Reads a string field, or null when it is absent or JSON null.
            fun str(key: String): String? =
                if (obj != null && obj.has(key) && !obj.isNull(key)) obj.optString(key) else null

            // Most names map to one variant. A few are grouped: two names give
            // ParticipantModeChanged, five give MediaRelayStateChanged, and three whiteboard names
            // share WhiteboardStateChanged. hlsPlayableStateChanged may also end as Unknown. A new
            // event name needs its own branch here, or it reaches the final else.
            return when (eventName) {
                // Room lifecycle
                "roomJoined" -> RoomJoined(
                    meetingId = obj.optStringOrNull("meetingId"),
                    localParticipantId = obj.optStringOrNull("localParticipantId"),
                    localParticipantName = obj.optStringOrNull("localParticipantName"),
                    rawName = eventName,
                    rawJson = json,
                )
                // `reason` carries the leave code; a missing or unknown one gives UNKNOWN.
                "roomLeft" -> RoomLeft(
                    reason = LeaveReason.fromCode(obj?.optInt("reason") ?: 0),
                    rawName = eventName,
                    rawJson = json,
                )
                "roomStateChanged" -> RoomStateChanged(
                    // Accepts `status`, falling back to `state`.
                    state = obj?.optString("status")?.takeIf { it.isNotBlank() }
                        ?: obj?.optString("state") ?: "",
                    rawName = eventName,
                    rawJson = json,
                )

                // Participants
                "participantJoined" -> ParticipantJoined(
                    peerId = obj?.optString("id") ?: "",
                    displayName = obj?.optString("name") ?: "",
                    mode = obj?.optString("mode").orEmpty().ifBlank { "SEND_AND_RECV" },
                    metaData = obj?.optJSONObject("metaData"),
                    rawName = eventName,
                    rawJson = json,
                )
                "participantLeft" -> ParticipantLeft(
                    peerId = obj?.optString("peerId")?.takeIf { it.isNotBlank() }
                        ?: obj?.optString("id") ?: "",
                    reason = LeaveReason.fromCode(obj?.optInt("reason") ?: 0),
                    rawName = eventName,
                    rawJson = json,
                )
                "participantModeChanged", "peerModeChanged" -> ParticipantModeChanged(
                    // Reads `peerId`, then `participantId`; `mode`, then `newMode`.
                    peerId = obj?.optString("peerId")?.takeIf { it.isNotBlank() }
                        ?: obj?.optString("participantId") ?: "",
                    mode = obj?.optString("mode")?.takeIf { it.isNotBlank() }
                        ?: obj?.optString("newMode") ?: "",
                    rawName = eventName,
                    rawJson = json,
                )

                // Agents
                "agentJoined" -> AgentJoined(
                    peerId = obj?.optString("id")?.takeIf { it.isNotBlank() }
                        ?: obj?.optString("peerId") ?: "",
                    displayName = obj?.optString("name") ?: "",
                    mode = obj?.optString("mode").orEmpty().ifBlank { "SEND_AND_RECV" },
                    metaData = obj?.optJSONObject("metaData"),
                    rawName = eventName,
                    rawJson = json,
                )
                "agentLeft" -> AgentLeft(
                    peerId = obj?.optString("id")?.takeIf { it.isNotBlank() }
                        ?: obj?.optString("peerId") ?: "",
                    rawName = eventName,
                    rawJson = json,
                )
                "agentStateChanged" -> AgentStateChanged(
                    // Accepts `participantId` or `peerId`, and `state` or `status`.
                    peerId = obj?.optString("participantId")?.takeIf { it.isNotBlank() }
                        ?: obj?.optString("peerId") ?: "",
                    state = obj?.optString("state")?.takeIf { it.isNotBlank() }
                        ?: obj?.optString("status") ?: "",
                    rawName = eventName,
                    rawJson = json,
                )
                "agentTranscript" -> AgentTranscript(
                    participantId = obj?.optString("participantId")?.takeIf { it.isNotBlank() }
                        ?: obj?.optString("peerId") ?: "",
                    rawName = eventName,
                    rawJson = json,
                )
                "agentMetrics" -> AgentMetrics(eventName, json)

                // Streams
                "streamEnabled" -> StreamEnabled(
                    peerId = obj?.optString("peerId") ?: "",
                    kind = obj?.optString("kind") ?: "",
                    streamId = obj?.optString("streamId") ?: "",
                    consumerId = obj.optStringOrNull("consumerId"),
                    rawName = eventName,
                    rawJson = json,
                )
                "streamDisabled" -> StreamDisabled(
                    peerId = obj?.optString("peerId") ?: "",
                    kind = obj?.optString("kind") ?: "",
                    streamId = obj?.optString("streamId") ?: "",
                    consumerId = obj.optStringOrNull("consumerId"),
                    rawName = eventName,
                    rawJson = json,
                )
                "streamStateChanged" -> StreamStateChanged(
                    peerId = obj?.optString("peerId") ?: "",
                    streamId = obj?.optString("streamId") ?: "",
                    kind = obj?.optString("kind") ?: "",
                    state = obj?.optString("state") ?: "",
                    rawName = eventName,
                    rawJson = json,
                )
                "mediaStatusChanged" -> MediaStatusChanged(
                    peerId = obj?.optString("peerId") ?: "",
                    kind = obj?.optString("kind") ?: "",
                    enabled = obj?.optBoolean("enabled", false) ?: false,
                    rawName = eventName,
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
                    rawName = eventName,
                    rawJson = json,
                )
                "pausedAllStreams" -> PausedAllStreams(
                    kind = obj?.optString("kind") ?: "",
                    rawName = eventName,
                    rawJson = json,
                )
                "streamResumed" -> StreamResumed(
                    peerId = obj?.optString("peerId") ?: "",
                    streamId = obj?.optString("streamId") ?: "",
                    kind = obj?.optString("kind") ?: "",
                    reason = obj?.optString("reason") ?: "",
                    consumerId = obj.optStringOrNull("consumerId"),
                    originator = obj?.optString("originator")?.takeIf { it.isNotBlank() } ?: "remote",
                    rawName = eventName,
                    rawJson = json,
                )
                "resumedAllStreams" -> ResumedAllStreams(
                    kind = obj?.optString("kind") ?: "",
                    rawName = eventName,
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
                    rawName = eventName,
                    rawJson = json,
                )
                "entryResponded" -> EntryResponded(
                    peerId = obj?.optString("peerId") ?: "",
                    decision = obj?.optString("decision")?.takeIf { it.isNotBlank() }
                        ?: obj?.optString("status") ?: "",
                    rawName = eventName,
                    rawJson = json,
                )
                "micRequested" -> MicRequested(
                    participantId = obj?.optString("participantId")?.takeIf { it.isNotBlank() }
                        ?: obj?.optString("peerId") ?: "",
                    rawName = eventName,
                    rawJson = json,
                )
                "webcamRequested" -> WebcamRequested(
                    participantId = obj?.optString("participantId")?.takeIf { it.isNotBlank() }
                        ?: obj?.optString("peerId") ?: "",
                    rawName = eventName,
                    rawJson = json,
                )

                // Speaker / pin events
                "presenterChanged" -> PresenterChanged(
                    presenterId = when {
                        // Keys are tried in order: `participantId`, then `activePresenterId`, then
                        // `peerId`. Blank text is not filtered, so
                        // {"participantId":"","peerId":"p1"} gives "" and never reaches `peerId`.
                        // Only absent or JSON-null keys fall through.
                        obj != null && obj.has("participantId") && !obj.isNull("participantId") ->
                            obj.optString("participantId")
                        // Reached only when `participantId` is absent or JSON null.
                        obj != null && obj.has("activePresenterId") && !obj.isNull("activePresenterId") ->
                            obj.optString("activePresenterId")
                        // When no key matches, presenterId is null.
                        obj != null && obj.has("peerId") && !obj.isNull("peerId") ->
                            obj.optString("peerId")
                        else -> null
                    },
                    rawName = eventName,
                    rawJson = json,
                )
                "speakerChanged" -> SpeakerChanged(
                    activeSpeakerId = obj.optStringOrNull("peerId")
                        ?: obj.optStringOrNull("activeSpeakerId"),
                    rawName = eventName,
                    rawJson = json,
                )
                "mainParticipantChanged" -> MainParticipantChanged(
                    peerId = obj?.optString("peerId")?.takeIf { it.isNotBlank() }
                        ?: obj?.optString("participantId") ?: "",
                    rawName = eventName,
                    rawJson = json,
                )
                "pinStateChanged" -> {
                    // When a nested `state` object exists, cam and share come only from it.
                    // optBoolean returns a non-null false for a missing key there, so the
                    // top-level keys are not consulted. For example,
                    // {"state":{"share":true},"cam":true} gives cam false and share true.
                    val state = obj?.optJSONObject("state")
                    // peerId is "" when missing. pinnedBy goes through optStringOrNull, so a blank
                    // or JSON-null value becomes null rather than "".
                    PinStateChanged(
                        peerId = obj?.optString("peerId") ?: "",
                        cam = state?.optBoolean("cam", false) ?: obj?.optBoolean("cam", false) ?: false,
                        share = state?.optBoolean("share", false) ?: obj?.optBoolean("share", false) ?: false,
                        pinnedBy = obj?.optStringOrNull("pinnedBy"),
                        rawName = eventName,
                        rawJson = json,
                    )
                }
                "qualityLimitation" -> QualityLimitation(
                    type = obj?.optString("type") ?: "",
                    state = obj?.optString("state") ?: "",
                    timestamp = obj?.optLong("timestamp") ?: 0,
                    rawName = eventName,
                    rawJson = json,
                )

                // Video quality
                "videoQualityChanged" -> VideoQualityChanged(
                    peerId = obj?.optString("peerId") ?: "",
                    prevQuality = obj?.optString("prevQuality") ?: "",
                    currentQuality = obj?.optString("currentQuality") ?: "",
                    rawName = eventName,
                    rawJson = json,
                )

                // Codec
                "codecChanged" -> CodecChanged(
                    unsupportedCodec = str("unsupportedCodec"),
                    currentCodec = str("currentCodec") ?: "",
                    previousCodec = str("previousCodec"),
                    kind = str("kind") ?: "video",
                    causedBy = obj?.optJSONObject("causedBy").optStringOrNull("id"),
                    rawName = eventName,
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
                    rawName = eventName,
                    rawJson = json,
                )
                "pubsubMessageDrop" -> PubSubMessageDrop(
                    topic = obj?.optString("topic") ?: "",
                    droppedCount = obj?.optInt("droppedCount", 0) ?: 0,
                    rawName = eventName,
                    rawJson = json,
                )

                // Batched pubsub history delivery
                "pubsubBatch" -> PubSubBatch(
                    topic = obj?.optString("topic") ?: "",
                    messagesJSON = obj?.optJSONArray("messages")?.toString() ?: "[]",
                    rawName = eventName,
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
                    rawName = eventName,
                    rawJson = json,
                )

                // Data messages
                "dataMessage" -> {
                    // The payload is treated as text unless `isBinary` is literally true. A
                    // missing flag, or a body that did not parse, means text.
                    val isBinary = obj?.optBoolean("isBinary", false) ?: false
                    // A payload that is absent, JSON null or blank becomes null here.
                    val payload = obj.optStringOrNull("payload")
                    // For a text message, a missing payload still yields "" as text. For a binary
                    // message, text is always null.
                    val textVal = if (isBinary) null else (payload ?: "")
                    // Stays null unless the message is binary and has a payload that decodes.
                    var binVal: ByteArray? = null
                    // When isBinary is true but the payload is missing, binary stays null while
                    // isBinary remains true. A consumer must check binary for null, not only
                    // isBinary.
                    if (isBinary && payload != null) {
                        // Wire value is base64 string for binary data.
                        binVal = runCatching {
                            // Base64.decode throws on input that is not valid base64. runCatching
                            // turns that into a null binary instead of failing the whole event.
                            android.util.Base64.decode(payload, android.util.Base64.DEFAULT)
                        }.getOrNull()
                    }
                    // binary is a ByteArray, and data-class equality compares arrays by reference,
                    // so two DataMessage values with identical bytes compare unequal. from is ""
                    // when absent or blank.
                    DataMessage(
                        from = obj.optStringOrNull("from") ?: "",
                        text = textVal,
                        binary = binVal,
                        isBinary = isBinary,
                        // Defaults to "RELIABLE" when `reliability` is missing.
                        reliability = obj.optStringOrNull("reliability") ?: "RELIABLE",
                        timestamp = obj?.optLong("timestamp", 0L) ?: 0,
                        rawName = eventName,
                        rawJson = json,
                    )
                }

                // Errors
                "error" -> ErrorEvent(
                    message = obj.optStringOrNull("message") ?: "",
                    code = obj?.takeIf { it.has("code") && !it.isNull("code") }?.optInt("code"),
                    errorType = obj.optStringOrNull("errorType"),
                    rawName = eventName,
                    rawJson = json,
                )

                // Recording
                "recordingStarted" -> RecordingStarted(rawName = eventName, rawJson = json)
                "recordingStopped" -> RecordingStopped(rawName = eventName, rawJson = json)
                "recordingStateChanged" -> RecordingStateChanged(
                    status = obj?.optString("status")?.takeIf { it.isNotBlank() }
                        ?: obj?.optString("state") ?: "",
                    rawName = eventName,
                    rawJson = json,
                )

                // HLS
                "hlsStarted" -> HlsStarted(rawName = eventName, rawJson = json)
                "hlsStopped" -> HlsStopped(rawName = eventName, rawJson = json)
                // Only a playable stream maps to an "HLS_PLAYABLE" state change.
                "hlsPlayableStateChanged" -> {
                    // optBoolean with a false fallback means only a true `isPlayable` produces
                    // HlsStateChanged. false, a missing key or an unparsed body fall to Unknown,
                    // still named hlsPlayableStateChanged in rawName.
                    if (obj?.optBoolean("isPlayable", false) == true) {
                        // The status here is fixed at "HLS_PLAYABLE" rather than read from the
                        // body. playableUrl prefers `playbackHlsUrl` and falls back to
                        // `playableUrl`.
                        HlsStateChanged(
                            status = "HLS_PLAYABLE",
                            playableUrl = obj.optStringOrNull("playbackHlsUrl")
                                ?: obj.optStringOrNull("playableUrl"),
                            livestreamUrl = obj.optStringOrNull("livestreamUrl"),
                            rawName = eventName,
                            rawJson = json,
                        )
                    } else {
                        // A handler that matches only HlsStateChanged never sees non-playable
                        // notices. They are visible only as Unknown.
                        Unknown(eventName, json)
                    }
                }
                "hlsStateChanged" -> HlsStateChanged(
                    // `status` preferred, `state` fallback.
                    status = obj?.optString("status")?.takeIf { it.isNotBlank() }
                        ?: obj?.optString("state") ?: "",
                    playableUrl = obj.optStringOrNull("playbackHlsUrl")
                        ?: obj.optStringOrNull("playableUrl"),
                    livestreamUrl = obj.optStringOrNull("livestreamUrl"),
                    rawName = eventName,
                    rawJson = json,
                )

                // Livestream
                "livestreamStarted" -> LivestreamStarted(rawName = eventName, rawJson = json)
                "livestreamStopped" -> LivestreamStopped(rawName = eventName, rawJson = json)
                "livestreamStateChanged" -> LivestreamStateChanged(
                    status = obj?.optString("status")?.takeIf { it.isNotBlank() }
                        ?: obj?.optString("state") ?: "",
                    rawName = eventName,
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
                    rawName = eventName,
                    rawJson = json,
                )

                // Translation
                "translationStateChanged" -> TranslationStateChanged(
                    status = obj?.optString("status")?.takeIf { it.isNotBlank() }
                        ?: obj?.optString("state") ?: "",
                    rawName = eventName,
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
                    rawName = eventName,
                    rawJson = json,
                )
                "translationLanguageChanged" -> TranslationLanguageChanged(
                    peerId = obj?.optString("peerId") ?: "",
                    language = obj?.optString("language") ?: "",
                    rawName = eventName,
                    rawJson = json,
                )

                // Transcription
                "transcriptionStateChanged" -> TranscriptionStateChanged(
                    status = obj?.optString("status")?.takeIf { it.isNotBlank() }
                        ?: obj?.optString("state") ?: "",
                    rawName = eventName,
                    rawJson = json,
                )
                "transcriptionText" -> TranscriptionText(
                    // Falls back to `participantId` when `peerId` is empty.
                    participantId = obj?.optString("peerId")?.takeIf { it.isNotEmpty() }
                        ?: obj?.optString("participantId") ?: "",
                    participantName = obj?.optString("participantName") ?: "",
                    text = obj?.optString("text") ?: "",
                    timestamp = obj?.optLong("timestamp", 0L) ?: 0,
                    type = obj?.let { if (it.isNull("type")) null else it.optString("type") } ?: "",
                    rawName = eventName,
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
                    // The raw event name is still on `rawName`.
                    status = eventName.removePrefix("mediaRelay").let {
                        // removePrefix leaves the rest of the name. For example,
                        // "mediaRelayRequestResponse" becomes "RequestResponse", then
                        // "requestResponse". Char.lowercase is locale-independent, so the result
                        // does not vary with device locale. The isEmpty check leaves an empty
                        // remainder as is. roomId is read from the `meetingId` key.
                        if (it.isEmpty()) it else it.replaceFirstChar { c -> c.lowercase() }
                    },
                    roomId = obj.optStringOrNull("meetingId"),
                    peerId = obj.optStringOrNull("peerId"),
                    displayName = obj.optStringOrNull("displayName"),
                    reason = obj.optStringOrNull("reason"),
                    decidedBy = obj.optStringOrNull("decidedBy"),
                    decision = obj.optStringOrNull("decision"),
                    rawName = eventName,
                    rawJson = json,
                )

                // In-call connectivity stats
                "connectionStats" -> ConnectionStats(rawName = eventName, rawJson = json)

                // Video-effects render stats
                "videoEffectsStats" -> VideoEffectsStats(
                    stats = obj ?: JSONObject(),
                    rawName = eventName,
                    rawJson = json,
                )

                // End-to-end encryption
                "e2eeStateChanged" -> E2eeStateChanged(
                    peerId = obj?.optString("peerId") ?: "",
                    streamId = obj?.optString("streamId") ?: "",
                    kind = obj?.optString("kind") ?: "",
                    state = obj?.optString("state") ?: "",
                    rawName = eventName,
                    rawJson = json,
                )

                else -> Unknown(eventName, json)
            }
        }

        // Returns the string at key, or null when the object or key is missing, JSON null or blank.
        internal fun JSONObject?.optStringOrNull(key: String): String? = this
            ?.takeIf { has(key) && !isNull(key) }
            ?.optString(key)
            ?.takeIf { it.isNotBlank() }

        /**
         * [optStringOrNull] for callers outside this class (the precall results). Same JVM
         * signature as the extension, hence its own JVM name.
         */
        @JvmName("optStringOrNullOf")
        internal fun optStringOrNull(json: JSONObject?, key: String): String? =
            json.optStringOrNull(key)

        /** Returns the string at [key], or null when the object or key is missing or JSON null. */
        private fun decodeStr(obj: JSONObject?, key: String): String? =
            if (obj != null && obj.has(key) && !obj.isNull(key)) obj.optString(key) else null
    }
}
