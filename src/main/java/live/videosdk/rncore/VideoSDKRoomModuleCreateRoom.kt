package live.videosdk.rncore

import android.app.Activity

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap

import java.util.UUID

import live.videosdk.rtc.android.Room
import live.videosdk.rtc.android.VideoSDK
import live.videosdk.rtc.android.mediaDevice.FacingMode

/**
 * Creates the room; the whole body is wrapped so any throw rejects the promise.
 */
internal suspend fun VideoSDKRoomModule.createRoomBody(
    roomId: String,
    activity: Activity,
    options: ReadableMap,
    token: String,
    promise: Promise,
) {
    try {
        // Retire any room still registered under this roomId before building the new one.
        BridgeRegistry.rooms.remove(roomId)?.let { retireRoom(roomId, it) }

        // The SDK is initialized and given the activity before createRoom runs on the next steps.
        VideoSDK.initialize(reactCtx.applicationContext)
        VideoSDK.setActivityForLifeCycle(activity)

        // Read once so the custom tracks and the room agree on multiStream; absent means true.
        val multiStream = options.optBoolean("multiStream", true)
        val tracks = buildCustomTracks(activity, options, multiStream, roomId)

        val participantId = options.optString("participantId")
        // Absent keys default mic, cam, autoConsume, codec switching and batching on, dynaCast
        // off, and the front camera.
        val sdkRoom: Room = VideoSDK.createRoom(
            roomId,
            token,
            options.optString("participantName"),
            options.optBoolean("micEnabled", true),
            options.optBoolean("camEnabled", true),
            participantId,
            modeOf(options.optString("mode")),
            multiStream,
            tracks?.get("video"),
            tracks?.get("mic"),
            options.toJson("metaData"),
            options.optString("signalingBaseUrl"),
            preferredProtocolOf(options.optString("preferredProtocol")),
            options.optBooleanOrNull("codecSwitchEnabled") ?: true,
            options.optBooleanOrNull("enableBatching") ?: true,
            options.optString("translationLanguage"),
            options.optString("speakingLanguage"),
            maxResolutionOf(options.optString("maxResolution")),
            facingModeOf(options.optString("defaultCamera")) ?: FacingMode.front,
            options.optBoolean("autoConsume", true),
            options.optBoolean("dynaCast", false),
        )
        // Stored before listeners are attached, so a throw in a later step rejects the promise
        // with this room still registered.
        BridgeRegistry.rooms[roomId] = sdkRoom

        sdkRoom.setAudioDeviceChangeListener(audioDeviceListener)
        // A fresh handle for every room created under this roomId.
        val handle = UUID.randomUUID().toString()
        // Overwrites any handle left by an earlier room under the same roomId.
        roomHandles[roomId] = handle

        sdkRoom.addEventListener(roomListener(roomId))
        // Register the local participant the same way as remote participants.
        attachParticipant(roomId, sdkRoom.localParticipant)

        val result = Arguments.createMap()
        result.putString("roomId", roomId)
        result.putString("handle", handle)
        // Prefer the SDK's local participant id; fall back to the caller's value when it is empty.
        val localParticipantId = sdkRoom.localParticipant.id
        result.putString("localParticipantId", if (localParticipantId.isEmpty()) participantId else localParticipantId)
        result.putString("localDisplayName", sdkRoom.localParticipant.displayName)
        // Resolved only after every step above succeeded.
        promise.resolve(result)
    } catch (e: Throwable) {
        // Catching Throwable routes Errors as well as exceptions into the promise instead of out
        // of the suspend call.
        rejectTyped(promise, e)
    }
}
