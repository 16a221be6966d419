package live.videosdk.rtc.android

import live.videosdk.rtc.android.lib.Errors
import live.videosdk.rtc.android.lib.RoomState
import live.videosdk.rtc.android.lib.VideoSDKError
import live.videosdk.rtc.android.lib.VideoSDKException
import live.videosdk.rtc.android.lib.tracing.ComponentCategory
import live.videosdk.rtc.android.lib.tracing.EventCategory
import live.videosdk.rtc.android.lib.tracing.OutputTarget
import live.videosdk.rtc.android.lib.tracing.SdkTracer

import org.json.JSONObject

/**
 * Gate for room operations: checks whether the user is in the room and whether the room is
 * reconnecting, and reports each blocked call as an error.
 */
object RoomStateGuard {
    /**
     * Optional SDK error sink. When set, error payloads are routed here instead of
     * to the current room's error emitter.
     */
    internal var errorSink: ((JSONObject) -> Unit)? = null

    /**
     * Returns the exception that blocks [methodName] in the current room state, or null
     * when the operation is allowed.
     *
     * When [reportReconnecting] is false and the joined room is reconnecting, the
     * reconnecting exception is returned without emitting or tracing an error.
     */
    fun blockedException(methodName: String, reportReconnecting: Boolean = true): VideoSDKException? {
        val isUserInRoom = Singleton.isUserInRoom
        val state = currentState()

        // This path returns before blockedReason, so a reconnecting block requested this way is
        // neither emitted nor traced.
        if (!reportReconnecting && isUserInRoom && state == RoomState.RECONNECTING) {
            val err = VideoSDKError.ERROR_ROOM_RECONNECTING
            return VideoSDKException(
                err.code, err.name, reconnectingMessage(methodName)
            )
        }

        // blockedReason emits and traces the error as a side effect, so every non-null result here
        // has already been reported once.
        val msg = blockedReason(methodName, state, isUserInRoom) ?: return null
        // This must match blockedReason's branch order: not in room gives the not-joined code,
        // otherwise the only remaining block is reconnecting.
        val err = if (isUserInRoom) VideoSDKError.ERROR_ROOM_RECONNECTING
                  else VideoSDKError.ERROR_ACTION_PERFORMED_BEFORE_ROOM_JOINED
        return VideoSDKException(err.code, err.name, msg)
    }

    /**
     * Non-throwing variant of [blockedException]: emits the error and returns its
     * message, or null when the operation is allowed.
     */
    fun blockedReason(methodName: String): String? =
        blockedReason(methodName, currentState(), Singleton.isUserInRoom)

    /**
     * Not-in-room is checked first, so a reconnecting state while outside the room reports
     * not-joined. A null state with the user in the room is allowed.
     */
    internal fun blockedReason(methodName: String, state: RoomState?, isUserInRoom: Boolean): String? = when {
        !isUserInRoom ->
            emit(
                VideoSDKError.ERROR_ACTION_PERFORMED_BEFORE_ROOM_JOINED,
                "You must join the room before calling the $methodName() method."
            )
        state == RoomState.RECONNECTING ->
            emit(VideoSDKError.ERROR_ROOM_RECONNECTING, reconnectingMessage(methodName))
        else -> null
    }

    /** Treats the user as joined only when [state] is CONNECTED. */
    internal fun blockedReason(methodName: String, state: RoomState?): String? =
        blockedReason(methodName, state, state == RoomState.CONNECTED)

    /**
     * This is not a pure query: a blocked call emits and traces its error.
     */
    fun allows(methodName: String): Boolean = blockedReason(methodName) == null

    internal fun allows(methodName: String, state: RoomState?): Boolean =
        blockedReason(methodName, state) == null

    /**
     * Decides whether `leave()` may run: CONNECTED and RECONNECTING may leave;
     * DISCONNECTED emits the already-left error; any other state emits the
     * not-joined error.
     */
    internal fun allowsLeave(state: RoomState?): Boolean = when (state) {
        // Leaving is allowed while reconnecting, unlike the operations gated by blockedReason.
        RoomState.CONNECTED, RoomState.RECONNECTING -> true
        RoomState.DISCONNECTED -> {
            emit(VideoSDKError.ERROR_ALREADY_IN_REQUESTED_STATE, "You have already left the room")
            false
        }
        else -> {
            emit(
                VideoSDKError.ERROR_ACTION_PERFORMED_BEFORE_ROOM_JOINED,
                "You must join the room before calling the leave() method."
            )
            false
        }
    }

    /** Allows the operation only when joined and not reconnecting, without emitting any error. */
    internal fun allowsSilently(state: RoomState?, isUserInRoom: Boolean): Boolean =
        isUserInRoom && state != RoomState.RECONNECTING

    /**
     * Emits ERROR_OPERATION_ABORTED and returns true when the user is no longer in
     * the room; returns false otherwise.
     */
    fun reportIfAborted(): Boolean {
        // While in the room nothing is emitted or traced.
        if (Singleton.isUserInRoom) return false
        val err = VideoSDKError.ERROR_OPERATION_ABORTED
        emit(err, err.message)
        return true
    }

    private fun currentState(): RoomState? = Room.guardTarget()?.roomStateOrNull

    private fun emit(error: VideoSDKError, message: String): String {
        trace(error, message)
        // Tracing has already happened, so an unknown code is still traced but delivered to no
        // one.
        val payload = Errors.getErrors(error.code) ?: return message
        payload.put("message", message)

        // A set sink replaces room delivery entirely; the return exits emit, not just the lambda.
        errorSink?.let { sink ->
            sink(payload)
            return message
        }

        // With no guard target the payload is dropped.
        Room.guardTarget()?.emitError(payload)
        return message
    }

    private fun reconnectingMessage(methodName: String): String =
        "The room is in reconnecting state. Please call the $methodName() method again after it reconnects."

    /**
     * Traces a blocked call. Reconnecting blocks are traced as telemetry and not sent
     * to the backend; all other blocks are traced as errors.
     */
    private fun trace(error: VideoSDKError, message: String) {
        val attrs = mapOf("error" to message, "code" to error.code, "name" to error.name)
        val reconnecting = error == VideoSDKError.ERROR_ROOM_RECONNECTING
        val category = if (reconnecting) EventCategory.TELEMETRY else EventCategory.ERROR
        // Any tracing failure is swallowed so that a guard check never throws.
        try {
            val span = (if (reconnecting) {
                SdkTracer.to(OutputTarget.TO_LOGCAT, OutputTarget.TO_CLIENT_LOGCAT,
                    OutputTarget.TO_INSPECTOR, OutputTarget.TO_TELEMETRY)
            } else {
                SdkTracer.to(OutputTarget.TO_LOGCAT, OutputTarget.TO_CLIENT_LOGCAT,
                    OutputTarget.TO_INSPECTOR, OutputTarget.TO_TELEMETRY, OutputTarget.TO_BACKEND)
            })
                .startSpan(message, attrs, null, component = ComponentCategory.MEETING, category = category)
            // Only the non-reconnecting spans also target TO_BACKEND.
            SdkTracer.endSpan(span, false, message, category, !reconnecting, attrs)
        } catch (_: Throwable) {}
    }
}
