package live.videosdk.rtc.android.lib

import org.json.JSONObject

/**
 * Identifier for a VideoSDK error.
 *
 * @property code The numeric code, e.g. `3019`. Equality and hashing use only this value.
 * @property name Short name, e.g. `"ERROR_CAMERA_PERMISSION_DENIED_BY_OS"`.
 * @property message A human-readable description of the error.
 */
class VideoSDKError(
    val code: Int,
    val name: String,
    val message: String,
) {

    /** Two [VideoSDKError]s are equal when their [code]s match. */
    override fun equals(other: Any?): Boolean =
        other is VideoSDKError && other.code == code

    /**
     * Hashing only the code keeps hashCode consistent with equals. As a consequence, in a set or
     * as a map key, two errors with the same code but different names or messages collapse into
     * one.
     */
    override fun hashCode(): Int = code

    /**
     * All three keys are always written, since name and message are non-null. Reading the result
     * back through fromJson keeps the code and any non-empty message, but a known code gets the
     * catalog name, and an empty message is replaced by the catalog one. For example,
     * VideoSDKError(4002, "X", "") comes back with name "INVALID_TOKEN" and the catalog message
     * for 4002.
     */
    internal fun toJson(): JSONObject = JSONObject()
        .put("code", code)
        .put("name", name)
        .put("message", message)

    /**
     * For example, this gives "VideoSDKError(3054 ERROR_ALREADY_IN_REQUESTED_STATE: The requested
     * state is already active.)". Name and message are included, so two equal errors can still
     * print differently.
     */
    override fun toString(): String = "VideoSDKError($code $name: $message)"

    companion object {
        // -------------------------------------------------------------------------------
        // SDK error codes (3xxx)
        // -------------------------------------------------------------------------------
        /** 3002: Unable to access the camera. */
        @JvmField val ERROR_CAMERA_ACCESS = VideoSDKError(
            3002,
            "ERROR_CAMERA_ACCESS",
            "Something went wrong. Unable to access camera.",
        )

        /** 3003: Microphone access was denied or dismissed. */
        @JvmField val ERROR_MIC_ACCESS_DENIED = VideoSDKError(
            3003,
            "ERROR_MIC_ACCESS_DENIED",
            "It seems like microphone access was denied or dismissed. To proceed, kindly grant access through your device's settings.",
        )

        /** 3004: Camera access was denied or dismissed. */
        @JvmField val ERROR_CAMERA_ACCESS_DENIED = VideoSDKError(
            3004,
            "ERROR_CAMERA_ACCESS_DENIED",
            "It seems like camera access was denied or dismissed. To proceed, kindly grant access through your device's settings.",
        )

        /** 3005: The provided custom screen-share track is in an ended state. */
        @JvmField val ERROR_CUSTOM_SCREEN_SHARE_TRACK_ENDED = VideoSDKError(
            3005,
            "ERROR_CUSTOM_SCREEN_SHARE_TRACK_ENDED",
            "The provided custom track is in an ended state. Please try again with new custom track.",
        )

        /** 3006: The provided custom screen-share track was disposed. */
        @JvmField val ERROR_CUSTOM_SCREEN_SHARE_TRACK_DISPOSED = VideoSDKError(
            3006,
            "ERROR_CUSTOM_SCREEN_SHARE_TRACK_DISPOSED",
            "The provided custom track was disposed. Please try again with new custom track.",
        )

        /** 3007: Failed to change the active web camera. */
        @JvmField val ERROR_CHANGE_WEBCAM = VideoSDKError(
            3007,
            "ERROR_CHANGE_WEBCAM",
            "Something went wrong, and the camera could not be changed. Please try again.",
        )

        /** 3010: Bluetooth audio route failed. */
        @JvmField val ERROR_BLUETOOTH_AUDIO_ROUTE_FAILED = VideoSDKError(
            3010,
            "ERROR_BLUETOOTH_AUDIO_ROUTE_FAILED",
            "Bluetooth audio route failed. SCO connection could not be established after multiple attempts.",
        )

        /** 3011: No video capture available. */
        @JvmField val ERROR_GET_VIDEO_MEDIA = VideoSDKError(
            3011,
            "ERROR_GET_VIDEO_MEDIA",
            "This device does not support video capture.",
        )

        /** 3012: No audio capture available. */
        @JvmField val ERROR_GET_AUDIO_MEDIA = VideoSDKError(
            3012,
            "ERROR_GET_AUDIO_MEDIA",
            "This device does not support audio capture.",
        )

        /** 3013: No screen-share capability available. */
        @JvmField val ERROR_GET_DISPLAY_MEDIA = VideoSDKError(
            3013,
            "ERROR_GET_DISPLAY_MEDIA",
            "This device does not support screen sharing.",
        )

        /** 3014: Video capture permission denied. */
        @JvmField val ERROR_GET_VIDEO_MEDIA_PERMISSION_DENIED = VideoSDKError(
            3014,
            "ERROR_GET_VIDEO_MEDIA_PERMISSION_DENIED",
            "Video capture permission denied.",
        )

        /** 3015: Audio capture permission denied. */
        @JvmField val ERROR_GET_AUDIO_MEDIA_PERMISSION_DENIED = VideoSDKError(
            3015,
            "ERROR_GET_AUDIO_MEDIA_PERMISSION_DENIED",
            "Audio capture permission denied.",
        )

        /** 3016: Screen-share permission denied. */
        @JvmField val ERROR_GET_DISPLAY_MEDIA_PERMISSION_DENIED = VideoSDKError(
            3016,
            "ERROR_GET_DISPLAY_MEDIA_PERMISSION_DENIED",
            "Screen sharing permission denied.",
        )

        /** 3017: Camera access was denied or dismissed. */
        @JvmField val ERROR_CAMERA_ACCESS_DENIED_OR_DISMISSED = VideoSDKError(
            3017,
            "ERROR_CAMERA_ACCESS_DENIED_OR_DISMISSED",
            "Camera access was denied or dismissed. Grant the camera permission, then try again.",
        )

        /** 3018: Microphone access was denied or dismissed. */
        @JvmField val ERROR_MICROPHONE_ACCESS_DENIED_OR_DISMISSED = VideoSDKError(
            3018,
            "ERROR_MICROPHONE_ACCESS_DENIED_OR_DISMISSED",
            "Microphone access was denied or dismissed. Grant the microphone permission, then try again.",
        )

        /** 3019: Camera access is OS-blocked (device policy / system settings). */
        @JvmField val ERROR_CAMERA_PERMISSION_DENIED_BY_OS = VideoSDKError(
            3019,
            "ERROR_CAMERA_PERMISSION_DENIED_BY_OS",
            "The camera is blocked on this device, by a device policy or in system settings. Check your device settings, then try again.",
        )

        /** 3020: Microphone access is OS-blocked. */
        @JvmField val ERROR_MICROPHONE_PERMISSION_DENIED_BY_OS = VideoSDKError(
            3020,
            "ERROR_MICROPHONE_PERMISSION_DENIED_BY_OS",
            "The microphone is blocked on this device, by a device policy or in system settings. Check your device settings, then try again.",
        )

        /** 3021: Camera not found. */
        @JvmField val ERROR_CAMERA_NOT_FOUND = VideoSDKError(
            3021,
            "ERROR_CAMERA_NOT_FOUND",
            "Please ensure your camera is connected and turned on, and that the camera driver is installed and up-to-date.",
        )

        /** 3022: Microphone not found. */
        @JvmField val ERROR_MICROPHONE_NOT_FOUND = VideoSDKError(
            3022,
            "ERROR_MICROPHONE_NOT_FOUND",
            "Please ensure your microphone is connected and turned on.",
        )

        /** 3023: Camera busy (another application has it). */
        @JvmField val ERROR_CAMERA_IN_USE = VideoSDKError(
            3023,
            "ERROR_CAMERA_IN_USE",
            "The camera is being used by another application. Close it, then try again.",
        )

        /** 3024: Microphone busy (another application has it). */
        @JvmField val ERROR_MICROPHONE_IN_USE = VideoSDKError(
            3024,
            "ERROR_MICROPHONE_IN_USE",
            "The microphone is being used by another application. Close it, then try again.",
        )

        /** 3025: Camera permission or video autoplay issue. */
        @JvmField val ERROR_CAMERA_PERMISSION_OR_AUTOPLAY_ISSUE = VideoSDKError(
            3025,
            "ERROR_CAMERA_PERMISSION_OR_AUTOPLAY_ISSUE",
            "It seems like there's an issue with camera permission or video autoplay, you can check out this link for details: http://tinyurl.com/autoplay-issue",
        )

        /** 3026: Video-source initiation failed. */
        @JvmField val ERROR_VIDEO_SOURCE_INITIATION_FAILED = VideoSDKError(
            3026,
            "ERROR_VIDEO_SOURCE_INITIATION_FAILED",
            "Unable to start the video source. Check the camera permission, then try again.",
        )

        /** 3027: Webcam track ended. */
        @JvmField val ERROR_WEBCAM_TRACK_ENDED = VideoSDKError(
            3027,
            "ERROR_WEBCAM_TRACK_ENDED",
            "Webcam track has ended or the webcam is disconnected. Please ensure your webcam is properly connected and try restarting it.",
        )

        /** 3028: Microphone track ended. */
        @JvmField val ERROR_MICROPHONE_TRACK_ENDED = VideoSDKError(
            3028,
            "ERROR_MICROPHONE_TRACK_ENDED",
            "Microphone track has ended or the microphone is disconnected. Please check your microphone connection and try again.",
        )

        /** 3029: Custom video track is invalid. */
        @JvmField val ERROR_INVALID_CUSTOM_VIDEO_TRACK = VideoSDKError(
            3029,
            "ERROR_INVALID_CUSTOM_VIDEO_TRACK",
            "The provided custom video track is invalid; reverting to the default video track. Please ensure that the video track meets the required specifications.",
        )

        /** 3030: Custom audio track is invalid. */
        @JvmField val ERROR_INVALID_CUSTOM_AUDIO_TRACK = VideoSDKError(
            3030,
            "ERROR_INVALID_CUSTOM_AUDIO_TRACK",
            "The provided custom audio track is invalid; reverting to the default audio track. Please ensure that the audio track meets the required specifications.",
        )

        /** 3031: Custom video track ended. */
        @JvmField val ERROR_CUSTOM_VIDEO_TRACK_ENDED = VideoSDKError(
            3031,
            "ERROR_CUSTOM_VIDEO_TRACK_ENDED",
            "The provided custom video track is in an ended state. Please verify the video track's status, and try again.",
        )

        /** 3032: Custom audio track ended. */
        @JvmField val ERROR_CUSTOM_AUDIO_TRACK_ENDED = VideoSDKError(
            3032,
            "ERROR_CUSTOM_AUDIO_TRACK_ENDED",
            "The provided custom audio track is in an ended state. Please verify the audio track's status, and try again.",
        )

        /** 3033: Camera access is unavailable. */
        @JvmField val ERROR_CAMERA_ACCESS_UNAVAILABLE = VideoSDKError(
            3033,
            "ERROR_CAMERA_ACCESS_UNAVAILABLE",
            "Camera access unavailable: the camera list could not be read, or this room cannot carry video.",
        )

        /** 3034: Microphone access is unavailable. */
        @JvmField val ERROR_MICROPHONE_ACCESS_UNAVAILABLE = VideoSDKError(
            3034,
            "ERROR_MICROPHONE_ACCESS_UNAVAILABLE",
            "Microphone access unavailable: the microphone list could not be read, or this room cannot carry audio.",
        )

        /** 3035: An action failed while the room was still connecting. */
        @JvmField val ERROR_ACTION_PERFORMED_BEFORE_ROOM_JOINED = VideoSDKError(
            3035,
            "ERROR_ACTION_PERFORMED_BEFORE_ROOM_JOINED",
            "Oops! Something went wrong. The room was in a connecting state, and during that time, an action encountered an issue. Please try again after joining a room.",
        )

        // -------------------------------------------------------------------------------
        // React Native codes  (3036 - 3043)
        // -------------------------------------------------------------------------------
        /** 3036: Camera access denied or dismissed (React Native). */
        @JvmField val ERROR_RN_CAMERA_ACCESS_DENIED_OR_DISMISSED = VideoSDKError(
            3036,
            "ERROR_RN_CAMERA_ACCESS_DENIED_OR_DISMISSED",
            "Oops! It seems like camera access was denied or dismissed. To proceed, kindly grant access through your App settings.",
        )

        /** 3037: Camera not found (React Native). */
        @JvmField val ERROR_RN_CAMERA_NOT_FOUND = VideoSDKError(
            3037,
            "ERROR_RN_CAMERA_NOT_FOUND",
            "Please ensure your camera is connected and turned on",
        )

        /** 3038: Microphone access denied or dismissed (React Native). */
        @JvmField val ERROR_RN_MIC_ACCESS_DENIED_OR_DISMISSED = VideoSDKError(
            3038,
            "ERROR_RN_MIC_ACCESS_DENIED_OR_DISMISSED",
            "Oops! It seems like mic access was denied or dismissed. To proceed, kindly grant access through your App settings.",
        )

        /** 3039: Microphone not found (React Native). */
        @JvmField val ERROR_RN_MIC_NOT_FOUND = VideoSDKError(
            3039,
            "ERROR_RN_MIC_NOT_FOUND",
            "Please ensure your mic is connected and turned on",
        )

        /** 3040: Camera access unavailable (React Native). */
        @JvmField val ERROR_RN_CAMERA_ACCESS_UNAVAILABLE = VideoSDKError(
            3040,
            "ERROR_RN_CAMERA_ACCESS_UNAVAILABLE",
            "Camera access unavailable: Please ensure your device is compatible.",
        )

        /** 3041: Microphone access unavailable (React Native). */
        @JvmField val ERROR_RN_MIC_ACCESS_UNAVAILABLE = VideoSDKError(
            3041,
            "ERROR_RN_MIC_ACCESS_UNAVAILABLE",
            "Microphone access unavailable: Please ensure your device is compatible.",
        )

        /** 3042: Camera track ended (React Native). */
        @JvmField val ERROR_RN_CAMERA_TRACK_ENDED = VideoSDKError(
            3042,
            "ERROR_RN_CAMERA_TRACK_ENDED",
            "Camera track has ended. Please make sure your camera is turned on or try restarting it.",
        )

        /** 3043: Microphone track ended (React Native). */
        @JvmField val ERROR_RN_MIC_TRACK_ENDED = VideoSDKError(
            3043,
            "ERROR_RN_MIC_TRACK_ENDED",
            "Microphone track has ended or the microphone is disconnected. Please check your microphone connection and try again.",
        )

        // -------------------------------------------------------------------------------
        // Connection, media and validation codes (3044 - 3090)
        // -------------------------------------------------------------------------------
        @JvmField val ERROR_ROOM_MEDIA_CONNECTION_FAILED = VideoSDKError(
            3044,
            "ERROR_ROOM_MEDIA_CONNECTION_FAILED",
            "Unable to establish a room or media connection. Please check your network connection, firewall or security settings, and try again or connect using a different network.",
        )

        /**
         * 3045: The requested codec can't be used to produce video on this device; the message
         * tells the user that VP8 is used instead.
         */
        @JvmField val ERROR_VIDEO_PRODUCE_CODEC_NOT_SUPPORTED = VideoSDKError(
            3045,
            "ERROR_VIDEO_PRODUCE_CODEC_NOT_SUPPORTED",
            "The provided codec is not supported for producing video on this device. Falling back to VP8.",
        )

        /**
         * 3046: Multistream is not supported for the codec in use.
         */
        @JvmField val ERROR_MULTISTREAM_NOT_SUPPORTED = VideoSDKError(
            3046,
            "ERROR_MULTISTREAM_NOT_SUPPORTED",
            "Multistream is not supported for this codec.",
        )

        /**
         * 3047: The room could not be joined. 3035 covers an action failing while the room is
         * still connecting.
         */
        @JvmField val ERROR_UNABLE_TO_JOIN_ROOM = VideoSDKError(
            3047,
            "ERROR_UNABLE_TO_JOIN_ROOM",
            "Unable to join the room. Please try again.",
        )

        /**
         * 3048: The room's media connection is not ready yet, and the message invites a retry
         * shortly.
         */
        @JvmField val ERROR_MEDIA_NOT_READY = VideoSDKError(
            3048,
            "ERROR_MEDIA_NOT_READY",
            "The room's media connection is not ready yet. Please try again in a moment.",
        )

        /**
         * 3049: The camera track exists but could not be published to the room. 3058 is the
         * microphone counterpart and 3053 covers a track that was never created.
         */
        @JvmField val ERROR_WEBCAM_PRODUCE_FAILED = VideoSDKError(
            3049,
            "ERROR_WEBCAM_PRODUCE_FAILED",
            "The camera track was created but could not be published to the room.",
        )

        /**
         * 3050: The media device has not been initialized. 3064 covers a device that is not loaded
         * yet.
         */
        @JvmField val ERROR_MEDIA_DEVICE_NOT_INITIALIZED = VideoSDKError(
            3050,
            "ERROR_MEDIA_DEVICE_NOT_INITIALIZED",
            "The media device has not been initialized.",
        )

        /**
         * 3051: No camera matches the id passed, or the device has none. 3059 is the microphone
         * counterpart.
         */
        @JvmField val ERROR_NO_WEBCAM_DEVICE_FOUND = VideoSDKError(
            3051,
            "ERROR_NO_WEBCAM_DEVICE_FOUND",
            "No camera found: check the camera id passed, and that this device has a camera.",
        )

        /**
         * 3052: This device offers no supported video codec. 3045 covers one requested codec being
         * unsupported.
         */
        @JvmField val ERROR_NO_SUPPORTED_VIDEO_CODEC = VideoSDKError(
            3052,
            "ERROR_NO_SUPPORTED_VIDEO_CODEC",
            "No supported video codec is available on this device.",
        )

        /**
         * 3053: The local video track could not be created. 3060 is the audio counterpart.
         */
        @JvmField val ERROR_VIDEO_TRACK_CREATION_FAILED = VideoSDKError(
            3053,
            "ERROR_VIDEO_TRACK_CREATION_FAILED",
            "Failed to create the video track.",
        )

        /**
         * 3054: The requested state is already active. 3055 covers the same request while it is
         * still in progress.
         */
        @JvmField val ERROR_ALREADY_IN_REQUESTED_STATE = VideoSDKError(
            3054,
            "ERROR_ALREADY_IN_REQUESTED_STATE",
            "The requested state is already active.",
        )

        /** 3055 — the requested operation is already in progress. */
        @JvmField val ERROR_OPERATION_IN_PROGRESS = VideoSDKError(
            3055,
            "ERROR_OPERATION_IN_PROGRESS",
            "The requested operation is already in progress.",
        )

        /** 3056 — the operation was aborted before it completed. */
        @JvmField val ERROR_OPERATION_ABORTED = VideoSDKError(
            3056,
            "ERROR_OPERATION_ABORTED",
            "The operation was aborted before it completed.",
        )

        /** 3057 — the room could not be ended. */
        @JvmField val ERROR_END_ROOM_FAILED = VideoSDKError(
            3057,
            "ERROR_END_ROOM_FAILED",
            "Unable to end the room. Please try again.",
        )

        /** 3058 — the microphone track was created but could not be published. */
        @JvmField val ERROR_MICROPHONE_PRODUCE_FAILED = VideoSDKError(
            3058,
            "ERROR_MICROPHONE_PRODUCE_FAILED",
            "The microphone track was created but could not be published to the room.",
        )

        /** 3059 — the requested mic (audio input) was not found. */
        @JvmField val ERROR_NO_MICROPHONE_DEVICE_FOUND = VideoSDKError(
            3059,
            "ERROR_NO_MICROPHONE_DEVICE_FOUND",
            "No microphone found: check the audio device passed, and that it is still connected.",
        )

        /** 3060 — the local audio track could not be created. */
        @JvmField val ERROR_AUDIO_TRACK_CREATION_FAILED = VideoSDKError(
            3060,
            "ERROR_AUDIO_TRACK_CREATION_FAILED",
            "Failed to create the audio track.",
        )

        /** 3061 — screen sharing could not be started. */
        @JvmField val ERROR_SCREENSHARE_PRODUCE_FAILED = VideoSDKError(
            3061,
            "ERROR_SCREENSHARE_PRODUCE_FAILED",
            "Failed to start screen sharing.",
        )

        /** 3062 — webcam quality set while the webcam is not enabled. */
        @JvmField val ERROR_WEBCAM_NOT_ENABLED = VideoSDKError(
            3062,
            "ERROR_WEBCAM_NOT_ENABLED",
            "The webcam is not enabled. Enable it before setting quality.",
        )

        /** 3063 — the webcam quality could not be applied. */
        @JvmField val ERROR_SET_WEBCAM_QUALITY_FAILED = VideoSDKError(
            3063,
            "ERROR_SET_WEBCAM_QUALITY_FAILED",
            "Failed to set the webcam quality.",
        )

        /** 3064 — the media device is not loaded yet. */
        @JvmField val ERROR_MEDIA_DEVICE_NOT_LOADED = VideoSDKError(
            3064,
            "ERROR_MEDIA_DEVICE_NOT_LOADED",
            "The media device is not loaded yet. Please try again in a moment.",
        )

        /** 3065 — action requested while the room is reconnecting. */
        @JvmField val ERROR_ROOM_RECONNECTING = VideoSDKError(
            3065,
            "ERROR_ROOM_RECONNECTING",
            "The room is reconnecting. Please try again once it reconnects.",
        )

        /** 3066 — the action isn't supported in the current room mode. */
        @JvmField val ERROR_ACTION_NOT_SUPPORTED_IN_MODE = VideoSDKError(
            3066,
            "ERROR_ACTION_NOT_SUPPORTED_IN_MODE",
            "This action is not supported in the current room mode.",
        )

        /** 3067 — an invalid room mode was requested. */
        @JvmField val ERROR_INVALID_MODE = VideoSDKError(
            3067,
            "ERROR_INVALID_MODE",
            "Invalid room mode requested.",
        )

        /** 3068 — the action isn't supported here. */
        @JvmField val ERROR_ACTION_NOT_SUPPORTED = VideoSDKError(
            3068,
            "ERROR_ACTION_NOT_SUPPORTED",
            "This action is not supported here.",
        )

        /** 3069 — image capture failed. */
        @JvmField val ERROR_CAPTURE_IMAGE_FAILED = VideoSDKError(
            3069,
            "ERROR_CAPTURE_IMAGE_FAILED",
            "Unable to capture the image. Please try again.",
        )

        /** 3070 - the message could not be sent. */
        @JvmField val ERROR_SEND_FAILED = VideoSDKError(
            3070,
            "ERROR_SEND_FAILED",
            "Unable to send the message. Please try again.",
        )

        /** 3071 - invalid custom track configuration. */
        @JvmField val ERROR_INVALID_CUSTOM_TRACK_CONFIG = VideoSDKError(
            3071,
            "ERROR_INVALID_CUSTOM_TRACK_CONFIG",
            "Invalid custom track configuration.",
        )

        /** 3072 - payload exceeded the maximum allowed size. */
        @JvmField val ERROR_PAYLOAD_TOO_LARGE = VideoSDKError(
            3072,
            "ERROR_PAYLOAD_TOO_LARGE",
            "Payload exceeds the maximum allowed size.",
        )

        /** 3073 - a required parameter was missing or invalid. */
        @JvmField val ERROR_INVALID_PARAMETER = VideoSDKError(
            3073,
            "ERROR_INVALID_PARAMETER",
            "The provided parameter is missing or invalid. Please verify the provided parameter and try again.",
        )

        /** 3074 - file upload failed. */
        @JvmField val ERROR_FILE_UPLOAD_FAILED = VideoSDKError(
            3074,
            "ERROR_FILE_UPLOAD_FAILED",
            "Unable to upload the file. Please try again.",
        )

        /** 3075 - file fetch failed. */
        @JvmField val ERROR_FILE_FETCH_FAILED = VideoSDKError(
            3075,
            "ERROR_FILE_FETCH_FAILED",
            "Unable to fetch the file. Please try again.",
        )

        /** 3076 - the camera could not be turned off. */
        @JvmField val ERROR_WEBCAM_CLOSE_PRODUCER_FAILED = VideoSDKError(
            3076,
            "ERROR_WEBCAM_CLOSE_PRODUCER_FAILED",
            "The camera could not be turned off. Please try again.",
        )

        /** 3077 - the microphone could not be turned off. */
        @JvmField val ERROR_MICROPHONE_CLOSE_PRODUCER_FAILED = VideoSDKError(
            3077,
            "ERROR_MICROPHONE_CLOSE_PRODUCER_FAILED",
            "The microphone could not be turned off. Please try again.",
        )

        /** 3078 - screen sharing could not be stopped. */
        @JvmField val ERROR_SCREENSHARE_CLOSE_PRODUCER_FAILED = VideoSDKError(
            3078,
            "ERROR_SCREENSHARE_CLOSE_PRODUCER_FAILED",
            "Screen sharing could not be stopped. Please try again.",
        )

        /** 3079 - operation timed out. */
        @JvmField val ERROR_OPERATION_TIMED_OUT = VideoSDKError(
            3079,
            "ERROR_OPERATION_TIMED_OUT",
            "The operation timed out. Please check your connection and try again.",
        )

        /** 3080 - GPU video effects could not start; video is sent without effects. */
        @JvmField val ERROR_VIDEO_EFFECTS_GRAPH_UNAVAILABLE = VideoSDKError(
            3080,
            "ERROR_VIDEO_EFFECTS_GRAPH_UNAVAILABLE",
            "GPU video effects could not start on this device; video is sent without effects.",
        )

        /** 3090 - Bluetooth permission not granted. */
        @JvmField val ERROR_BLUETOOTH_PERMISSION_DENIED = VideoSDKError(
            3090,
            "ERROR_BLUETOOTH_PERMISSION_DENIED",
            "Bluetooth permission not granted. To proceed, kindly grant access through your device's settings.",
        )

        // -------------------------------------------------------------------------------
        // Server and connection codes (4xxx)
        // -------------------------------------------------------------------------------

        /** 4000 - unknown error. */
        @JvmField val UNKNOWN_ERROR = VideoSDKError(
            4000,
            "UNKNOWN_ERROR",
            "An unknown error occurred.",
        )

        /** 4001 - invalid apikey. */
        @JvmField val INVALID_API_KEY = VideoSDKError(
            4001,
            "INVALID_API_KEY",
            "'apikey' provided in the token is empty or invalid, please verify it on the dashboard.",
        )

        /** 4002 - invalid token. */
        @JvmField val INVALID_TOKEN = VideoSDKError(
            4002,
            "INVALID_TOKEN",
            "'token' is empty or invalid or might have expired.",
        )

        /** 4003 - invalid roomId. */
        @JvmField val INVALID_ROOM_ID = VideoSDKError(
            4003,
            "INVALID_ROOM_ID",
            "'roomId' is empty or invalid, please verify it or generate new roomId using the API.",
        )

        /** 4004 - invalid participantId. */
        @JvmField val INVALID_PARTICIPANT_ID = VideoSDKError(
            4004,
            "INVALID_PARTICIPANT_ID",
            "'participantId' is empty or invalid, it shouldn't contain any whitespaces.",
        )

        /** 4005 - the same participantId joined from another device. */
        @JvmField val DUPLICATE_PARTICIPANT = VideoSDKError(
            4005,
            "DUPLICATE_PARTICIPANT",
            "Leaving room, since this 'participantId' joined from another device.",
        )

        /** 4006 - account deactivated. */
        @JvmField val ACCOUNT_DEACTIVATED = VideoSDKError(
            4006,
            "ACCOUNT_DEACTIVATED",
            "It seems your account is deactivated by VideoSDK for some reason, you can reach out to us at support@vendor.example.",
        )

        /** 4007 - account discontinued. */
        @JvmField val ACCOUNT_DISCONTINUED = VideoSDKError(
            4007,
            "ACCOUNT_DISCONTINUED",
            "Server will respond you with specific message.",
        )

        /** 4008 - invalid permissions in the token. */
        @JvmField val INVALID_PERMISSIONS = VideoSDKError(
            4008,
            "INVALID_PERMISSIONS",
            "'permissions' provided in the token are invalid, please don't use 'allow_join' or 'allow_mod' with 'ask_join'.",
        )

        /** 4009 - max participant limit reached. */
        @JvmField val MAX_PARTCIPANT_REACHED = VideoSDKError(
            4009,
            "MAX_PARTCIPANT_REACHED",
            "You have reached max partcipant limit in a room. To increase contact at support@vendor.example.",
        )

        /** 4010 - max speaker limit reached. */
        @JvmField val MAX_SPEAKER_REACHED = VideoSDKError(
            4010,
            "MAX_SPEAKER_REACHED",
            "You have reached max speaker limit in a room. To increase contact at support@vendor.example",
        )

        /** 4011 - start recording failed (unknown error). */
        @JvmField val START_RECORDING_FAILED = VideoSDKError(
            4011,
            "START_RECORDING_FAILED",
            "Recording start request failed due to an unknown error.",
        )

        /** 4012 - stop recording failed (unknown error). */
        @JvmField val STOP_RECORDING_FAILED = VideoSDKError(
            4012,
            "STOP_RECORDING_FAILED",
            "Recording stop request failed due to an unknown error.",
        )

        /** 4013 - start livestream failed (unknown error). */
        @JvmField val START_LIVESTREAM_FAILED = VideoSDKError(
            4013,
            "START_LIVESTREAM_FAILED",
            "Livestream start request failed due to an unknown error.",
        )

        /** 4014 - stop livestream failed (unknown error). */
        @JvmField val STOP_LIVESTREAM_FAILED = VideoSDKError(
            4014,
            "STOP_LIVESTREAM_FAILED",
            "Livestream stop request failed due to an unknown error.",
        )

        /** 4015 - invalid livestream outputs. */
        @JvmField val INVALID_LIVESTREAM_CONFIG = VideoSDKError(
            4015,
            "INVALID_LIVESTREAM_CONFIG",
            "Livestream 'outputs' configuration provided was invalid.",
        )

        /** 4016 - start HLS failed (unknown error). */
        @JvmField val START_HLS_FAILED = VideoSDKError(
            4016,
            "START_HLS_FAILED",
            "HLS start request failed due to an unknown error.",
        )

        /** 4017 - stop HLS failed (unknown error). */
        @JvmField val STOP_HLS_FAILED = VideoSDKError(
            4017,
            "STOP_HLS_FAILED",
            "HLS stop request failed due to an unknown error.",
        )

        /** 4018: A previous recording session is still being processed. */
        @JvmField val PREV_RECORDING_PROCESSING = VideoSDKError(
            4018,
            "PREV_RECORDING_PROCESSING",
            "Previous recording session is being processed, please try again after few seconds.",
        )

        /** 4019: A previous RTMP recording session is still being processed. */
        @JvmField val PREV_RTMP_RECORDING_PROCESSING = VideoSDKError(
            4019,
            "PREV_RTMP_RECORDING_PROCESSING",
            "Previous RTMP recording session is being processed, please try again after few seconds!",
        )

        /** 4020: A previous HLS streaming session is still being processed. */
        @JvmField val PREV_HLS_STREAMING_PROCESSING = VideoSDKError(
            4020,
            "PREV_HLS_STREAMING_PROCESSING",
            "Previous HLS streaming session is being processed, please try again after few seconds!",
        )

        /** 4021: Add-On services are disabled for this account. */
        @JvmField val ADD_ON_SERVICES_DISABLED = VideoSDKError(
            4021,
            "ADD_ON_SERVICES_DISABLED",
            "Add-On services are disabled for your account! Please contact us at support@vendor.example.!",
        )

        /** 4022: The token isn't valid for the provided room id. */
        @JvmField val UNAUTHORIZED_ROOM_ID = VideoSDKError(
            4022,
            "UNAUTHORIZED_ROOM_ID",
            "'token' is not valid for the provided roomId.",
        )

        /** 4023: The token isn't valid for the provided participant id. */
        @JvmField val UNAUTHORIZED_PARTCIPANT_ID = VideoSDKError(
            4023,
            "UNAUTHORIZED_PARTCIPANT_ID",
            "'token' is not valid for the provided participantId.",
        )

        /** 4024: The token's role isn't valid for joining this room. */
        @JvmField val UNAUTHORIZED_ROLE = VideoSDKError(
            4024,
            "UNAUTHORIZED_ROLE",
            "Role provided in 'token' is not valid for joining the room.",
        )

        /** 4025: The request doesn't match the security configuration. */
        @JvmField val UNAUTHORIZED_REQUEST = VideoSDKError(
            4025,
            "UNAUTHORIZED_REQUEST",
            "Your request does not match the security configuration.",
        )

        /** 4026: Organization-wide speaker limit reached. */
        @JvmField val MAX_SPEAKER_LIMIT_REACHED_ON_ORGANIZATION = VideoSDKError(
            4026,
            "MAX_SPEAKER_LIMIT_REACHED_ON_ORGANIZATION",
            "You have reached max speaker limit on organization. To increase contact at support@vendor.example",
        )

        /** 4027: Organization-wide viewer limit reached. */
        @JvmField val MAX_VIEWER_LIMIT_REACHED_ON_ORGANIZATION = VideoSDKError(
            4027,
            "MAX_VIEWER_LIMIT_REACHED_ON_ORGANIZATION",
            "You have reached max viewer limit on organization. To increase contact at support@vendor.example",
        )

        /** 4028: Organization-wide recording limit reached. */
        @JvmField val MAX_RECORDING_LIMIT_REACHED_ON_ORGANIZATION = VideoSDKError(
            4028,
            "MAX_RECORDING_LIMIT_REACHED_ON_ORGANIZATION",
            "You have reached max limit of recording on organization. To increase contact at support@vendor.example",
        )

        /** 4029: Organization-wide HLS limit reached. */
        @JvmField val MAX_HLS_LIMIT_REACHED_ON_ORGANIZATION = VideoSDKError(
            4029,
            "MAX_HLS_LIMIT_REACHED_ON_ORGANIZATION",
            "You have reached max limit of hls on organization. To increase contact at support@vendor.example",
        )

        /** 4030: Organization-wide livestream limit reached. */
        @JvmField val MAX_LIVESTREAM_LIMIT_REACHED_ON_ORGANIZATION = VideoSDKError(
            4030,
            "MAX_LIVESTREAM_LIMIT_REACHED_ON_ORGANIZATION",
            "You have reached max limit of livestream on organization. To increase contact at support@vendor.example.",
        )

        /** 4031: Start transcription request failed due to an unknown error. */
        @JvmField val START_TRANSCRIPTION_FAILED = VideoSDKError(
            4031,
            "START_TRANSCRIPTION_FAILED",
            "Transcription start request failed due to an unknown error.",
        )

        /** 4032: Stop transcription request failed due to an unknown error. */
        @JvmField val STOP_TRANSCRIPTION_FAILED = VideoSDKError(
            4032,
            "STOP_TRANSCRIPTION_FAILED",
            "Transcription stop request failed due to an unknown error.",
        )

        /** 4035: Start participant recording request failed due to an unknown error. */
        @JvmField val START_PARTICIPANT_RECORDING_FAILED = VideoSDKError(
            4035,
            "START_PARTICIPANT_RECORDING_FAILED",
            "Participant recording start request failed due to an unknown error.",
        )

        /** 4036: Stop participant recording request failed due to an unknown error. */
        @JvmField val STOP_PARTICIPANT_RECORDING_FAILED = VideoSDKError(
            4036,
            "STOP_PARTICIPANT_RECORDING_FAILED",
            "Participant recording stop request failed due to an unknown error.",
        )

        /** 4037: Start track recording request failed due to an unknown error. */
        @JvmField val START_TRACK_RECORDING_FAILED = VideoSDKError(
            4037,
            "START_TRACK_RECORDING_FAILED",
            "Track recording start request failed due to an unknown error.",
        )

        /** 4038: Stop track recording request failed due to an unknown error. */
        @JvmField val STOP_TRACK_RECORDING_FAILED = VideoSDKError(
            4038,
            "STOP_TRACK_RECORDING_FAILED",
            "Track recording stop request failed due to an unknown error.",
        )

        /** 4039: Start composite recording request failed due to an unknown error. */
        @JvmField val START_COMPOSITE_RECORDING_FAILED = VideoSDKError(
            4039,
            "START_COMPOSITE_RECORDING_FAILED",
            "Composite recording start request failed due to an unknown error.",
        )

        /** 4040: Stop composite recording request failed due to an unknown error. */
        @JvmField val STOP_COMPPOSITE_RECORDING_FAILED = VideoSDKError(
            4040,
            "STOP_COMPPOSITE_RECORDING_FAILED",
            "Composite recording stop request failed due to an unknown error.",
        )

        /** 4041: Organization-wide limit for RECV_ONLY participants reached. */
        @JvmField val MAX_RECV_ONLY_LIMIT_REACHED_ON_ORGANIZATION = VideoSDKError(
            4041,
            "MAX_RECV_ONLY_LIMIT_REACHED_ON_ORGANIZATION",
            "You have reached the maximum limit for participants joining with RECV_ONLY mode in your organization. To increase the limit, please contact support at support@vendor.example.",
        )

        /** 4042: Start translation request failed due to an unknown error. */
        @JvmField val START_TRANSLATION_FAILED = VideoSDKError(
            4042,
            "START_TRANSLATION_FAILED",
            "Translation start request failed due to an unknown error.",
        )

        /** 4043: Stop translation request failed due to an unknown error. */
        @JvmField val STOP_TRANSLATION_FAILED = VideoSDKError(
            4043,
            "STOP_TRANSLATION_FAILED",
            "Translation stop request failed due to an unknown error.",
        )

        /** 4044: Change translation language request failed due to an unknown error. */
        @JvmField val CHANGE_TRANSLATION_LANGUAGE_FAILED = VideoSDKError(
            4044,
            "CHANGE_TRANSLATION_LANGUAGE_FAILED",
            "Change translation language request failed due to an unknown error.",
        )

        /** 4045: Failed to set a realtime store value. */
        @JvmField val FAILED_TO_SET_VALUE = VideoSDKError(
            4045,
            "FAILED_TO_SET_VALUE",
            "Failed to set realtime store value.",
        )

        /** 4046: Failed to get a realtime store value. */
        @JvmField val FAILED_TO_GET_VALUE = VideoSDKError(
            4046,
            "FAILED_TO_GET_VALUE",
            "Failed to get realtime store value.",
        )

        /** 4047: Adaptive subscription is not enabled by the SDK. */
        @JvmField val ADAPTIVE_SUBSCRIPTION_NOT_ENABLED_BY_SDK = VideoSDKError(
            4047,
            "ADAPTIVE_SUBSCRIPTION_NOT_ENABLED_BY_SDK",
            "Adaptive subscription is not enabled by the SDK. Please contact at support@vendor.example",
        )

        /** 4048: Adaptive subscription is already enabled. */
        @JvmField val ADAPTIVE_SUBSCRIPTION_ENABLE_FAILED = VideoSDKError(
            4048,
            "ADAPTIVE_SUBSCRIPTION_ENABLE_FAILED",
            "Adaptive subscription is already enabled.",
        )

        /** 4049: Adaptive subscription is already disabled. */
        @JvmField val ADAPTIVE_SUBSCRIPTION_DISABLE_FAILED = VideoSDKError(
            4049,
            "ADAPTIVE_SUBSCRIPTION_DISABLE_FAILED",
            "Adaptive subscription is already disabled.",
        )

        /** 4050: Creating the consumer failed. */
        @JvmField val CREATE_CONSUMER_FAILED = VideoSDKError(
            4050,
            "CREATE_CONSUMER_FAILED",
            "Failed to create consumer.",
        )

        /** 4051: The remote participant's video codec is unsupported on this platform. */
        @JvmField val CODEC_NOT_SUPPORTED = VideoSDKError(
            4051,
            "CODEC_NOT_SUPPORTED",
            "Your platform doesn't support the remote participant's video codec.",
        )

        /** 4052: The roomId is disabled. */
        @JvmField val ROOM_ID_DISABLED = VideoSDKError(
            4052,
            "ROOM_ID_DISABLED",
            "'roomId' is disabled, please generate a new roomId using the API.",
        )

        /** 4053: The apikey is deactivated. */
        @JvmField val APIKEY_DEACTIVATED = VideoSDKError(
            4053,
            "APIKEY_DEACTIVATED",
            "'apikey' provided in the token is deactivated, please verify it on the dashboard.",
        )

        /** 4054: Failed to start the whiteboard. */
        @JvmField val START_WHITEBOARD_FAILED = VideoSDKError(
            4054,
            "START_WHITEBOARD_FAILED",
            "Failed to start the whiteboard. Please try again.",
        )

        /** 4055: Failed to stop the whiteboard. */
        @JvmField val STOP_WHITEBOARD_FAILED = VideoSDKError(
            4055,
            "STOP_WHITEBOARD_FAILED",
            "Failed to stop the whiteboard. Please try again.",
        )

        /** 4056: A whiteboard operation is already in progress. */
        @JvmField val WHITEBOARD_OPERATION_IN_PROGRESS = VideoSDKError(
            4056,
            "WHITEBOARD_OPERATION_IN_PROGRESS",
            "A whiteboard operation is already in progress. Please wait for it to complete.",
        )

        /** 4057: Failed to pause all streams. */
        @JvmField val PAUSE_ALL_STREAMS_FAILED = VideoSDKError(
            4057,
            "PAUSE_ALL_STREAMS_FAILED",
            "Failed to pause all streams. Please try again.",
        )

        /** 4058: Failed to resume all streams. */
        @JvmField val RESUME_ALL_STREAMS_FAILED = VideoSDKError(
            4058,
            "RESUME_ALL_STREAMS_FAILED",
            "Failed to resume all streams. Please try again.",
        )

        /** 4059: Failed to respond to the entry request. */
        @JvmField val RESPOND_ENTRY_FAILED = VideoSDKError(
            4059,
            "RESPOND_ENTRY_FAILED",
            "Failed to respond to the entry request. Please try again.",
        )

        /** 4065: Failed to change the room mode. */
        @JvmField val CHANGE_MODE_FAILED = VideoSDKError(
            4065,
            "CHANGE_MODE_FAILED",
            "Failed to change the room mode. Please try again.",
        )

        /** 4066: Failed to remove the participant. */
        @JvmField val REMOVE_PARTICIPANT_FAILED = VideoSDKError(
            4066,
            "REMOVE_PARTICIPANT_FAILED",
            "Failed to remove the participant. Please try again.",
        )

        /** 4067: Failed to enable the participant's microphone. */
        @JvmField val ENABLE_PARTICIPANT_MIC_FAILED = VideoSDKError(
            4067,
            "ENABLE_PARTICIPANT_MIC_FAILED",
            "Failed to enable the participant's microphone. Please try again.",
        )

        /** 4068: Failed to disable the participant's microphone. */
        @JvmField val DISABLE_PARTICIPANT_MIC_FAILED = VideoSDKError(
            4068,
            "DISABLE_PARTICIPANT_MIC_FAILED",
            "Failed to disable the participant's microphone. Please try again.",
        )

        /** 4069: Failed to enable the participant's webcam. */
        @JvmField val ENABLE_PARTICIPANT_WEBCAM_FAILED = VideoSDKError(
            4069,
            "ENABLE_PARTICIPANT_WEBCAM_FAILED",
            "Failed to enable the participant's webcam. Please try again.",
        )

        /** 4070: Failed to disable the participant's webcam. */
        @JvmField val DISABLE_PARTICIPANT_WEBCAM_FAILED = VideoSDKError(
            4070,
            "DISABLE_PARTICIPANT_WEBCAM_FAILED",
            "Failed to disable the participant's webcam. Please try again.",
        )

        /** 4071: Failed to pin the participant. */
        @JvmField val PIN_FAILED = VideoSDKError(
            4071,
            "PIN_FAILED",
            "Failed to pin the participant. Please try again.",
        )

        /** 4072: Failed to unpin the participant. */
        @JvmField val UNPIN_FAILED = VideoSDKError(
            4072,
            "UNPIN_FAILED",
            "Failed to unpin the participant. Please try again.",
        )

        /** 4073: Failed to set the stream quality. */
        @JvmField val SET_QUALITY_FAILED = VideoSDKError(
            4073,
            "SET_QUALITY_FAILED",
            "Failed to set the stream quality. Please try again.",
        )

        /** 4074: Failed to pause the stream. */
        @JvmField val PAUSE_STREAM_FAILED = VideoSDKError(
            4074,
            "PAUSE_STREAM_FAILED",
            "Failed to pause the stream. Please try again.",
        )

        /** 4075: Failed to resume the stream. */
        @JvmField val RESUME_STREAM_FAILED = VideoSDKError(
            4075,
            "RESUME_STREAM_FAILED",
            "Failed to resume the stream. Please try again.",
        )

        /** 4076: Failed to switch the room. */
        @JvmField val SWITCH_ROOM_FAILED = VideoSDKError(
            4076,
            "SWITCH_ROOM_FAILED",
            "Failed to switch the room. Please try again.",
        )

        /** 4077: Failed to switch the participant's room. */
        @JvmField val SWITCH_PARTICIPANT_ROOM_FAILED = VideoSDKError(
            4077,
            "SWITCH_PARTICIPANT_ROOM_FAILED",
            "Failed to switch the participant's room. Please try again.",
        )

        /** 4078: Failed to request media relay. */
        @JvmField val REQUEST_MEDIA_RELAY_FAILED = VideoSDKError(
            4078,
            "REQUEST_MEDIA_RELAY_FAILED",
            "Failed to request media relay. Please try again.",
        )

        /** 4079: Failed to stop media relay. */
        @JvmField val STOP_MEDIA_RELAY_FAILED = VideoSDKError(
            4079,
            "STOP_MEDIA_RELAY_FAILED",
            "Failed to stop media relay. Please try again.",
        )

        /** 4080: Failed to consume the participant's microphone streams. */
        @JvmField val CONSUME_MIC_STREAMS_FAILED = VideoSDKError(
            4080,
            "CONSUME_MIC_STREAMS_FAILED",
            "Failed to consume the participant's microphone streams. Please try again.",
        )

        /** 4081: Failed to consume the participant's webcam streams. */
        @JvmField val CONSUME_WEBCAM_STREAMS_FAILED = VideoSDKError(
            4081,
            "CONSUME_WEBCAM_STREAMS_FAILED",
            "Failed to consume the participant's webcam streams. Please try again.",
        )

        /** 4082: Failed to stop consuming the participant's microphone streams. */
        @JvmField val STOP_CONSUMING_MIC_STREAMS_FAILED = VideoSDKError(
            4082,
            "STOP_CONSUMING_MIC_STREAMS_FAILED",
            "Failed to stop consuming the participant's microphone streams. Please try again.",
        )

        /** 4083: Failed to stop consuming the participant's webcam streams. */
        @JvmField val STOP_CONSUMING_WEBCAM_STREAMS_FAILED = VideoSDKError(
            4083,
            "STOP_CONSUMING_WEBCAM_STREAMS_FAILED",
            "Failed to stop consuming the participant's webcam streams. Please try again.",
        )

        /** 4084: Failed to respond to the media relay request. */
        @JvmField val RESPOND_MEDIA_RELAY_REQUEST_FAILED = VideoSDKError(
            4084,
            "RESPOND_MEDIA_RELAY_REQUEST_FAILED",
            "Failed to respond to the media relay request. Please try again.",
        )

        /** 4085: Failed to observe the realtime store value. */
        @JvmField val FAILED_TO_OBSERVE_VALUE = VideoSDKError(
            4085,
            "FAILED_TO_OBSERVE_VALUE",
            "Failed to start observing the realtime store value.",
        )

        /** 4086: Failed to stop observing the realtime store value. */
        @JvmField val FAILED_TO_STOP_OBSERVING_VALUE = VideoSDKError(
            4086,
            "FAILED_TO_STOP_OBSERVING_VALUE",
            "Failed to stop observing the realtime store value.",
        )

        /** 4087: Failed to publish the message to the pubsub topic. */
        @JvmField val PUBSUB_PUBLISH_FAILED = VideoSDKError(
            4087,
            "PUBSUB_PUBLISH_FAILED",
            "Failed to publish the message to the pubsub topic. Please try again.",
        )

        /** 4088: Failed to subscribe to the pubsub topic. */
        @JvmField val PUBSUB_SUBSCRIBE_FAILED = VideoSDKError(
            4088,
            "PUBSUB_SUBSCRIBE_FAILED",
            "Failed to subscribe to the pubsub topic. Please try again.",
        )

        /** 4089: Failed to unsubscribe from the pubsub topic. */
        @JvmField val PUBSUB_UNSUBSCRIBE_FAILED = VideoSDKError(
            4089,
            "PUBSUB_UNSUBSCRIBE_FAILED",
            "Failed to unsubscribe from the pubsub topic. Please try again.",
        )

        // -------------------------------------------------------------------------------
        // Server-side failures (5xxx)
        // -------------------------------------------------------------------------------

        /** 5000: A generic server-side failure. */
        @JvmField val SOMETHING_WENT_WRONG = VideoSDKError(
            5000,
            "SOMETHING_WENT_WRONG",
            "Something went wrong.",
        )

        /** 5001: Recording stopped due to an unknown error. */
        @JvmField val RECORDING_FAILED = VideoSDKError(
            5001,
            "RECORDING_FAILED",
            "Recording stopped due to an unknown error.",
        )

        /** 5002: Livestream stopped due to an unknown error. */
        @JvmField val LIVESTREAM_FAILED = VideoSDKError(
            5002,
            "LIVESTREAM_FAILED",
            "Livestream stopped due to an unknown error.",
        )

        /** 5003: HLS stopped due to an unknown error. */
        @JvmField val HLS_FAILED = VideoSDKError(
            5003,
            "HLS_FAILED",
            "HLS stopped due to an unknown error.",
        )

        /** 5004: Recording stopped after the 2-hour max-duration limit. */
        @JvmField val RECORDING_DURATION_LIMIT_REACHED = VideoSDKError(
            5004,
            "RECORDING_DURATION_LIMIT_REACHED",
            "Recording has been automatically stopped by the system, due to max duration limit of 2 hours reached for a single Recording.",
        )

        /** 5005: Livestream stopped after the 2-hour max-duration limit. */
        @JvmField val LIVESTREAM_DURATION_LIMIT_REACHED = VideoSDKError(
            5005,
            "LIVESTREAM_DURATION_LIMIT_REACHED",
            "Livestream has been automatically stopped by the system, due to max duration limit of 2 hours reached for a single RTMP.",
        )

        /** 5006: HLS stopped after the 2-hour max-duration limit. */
        @JvmField val HLS_DURATION_LIMIT_REACHED = VideoSDKError(
            5006,
            "HLS_DURATION_LIMIT_REACHED",
            "Hls has been automatically stopped by the system, due to max duration limit of 2 hours reached for a single HLS.",
        )

        /** 5007: Transcription stopped due to an unknown error. */
        @JvmField val TRANSCRIPTION_FAILED = VideoSDKError(
            5007,
            "TRANSCRIPTION_FAILED",
            "Transcription stopped due to an unknown error.",
        )

        /** 5015: Translation failed due to an unknown error. */
        @JvmField val TRANSLATION_FAILED = VideoSDKError(
            5015,
            "TRANSLATION_FAILED",
            "Translation failed due to an unknown error.",
        )

        /**
         * The catalog: every error declared above. Declared after the entries so they are
         * initialized before the list is built.
         */
        internal val ALL: List<VideoSDKError> = listOf(
            ERROR_CAMERA_ACCESS,
            ERROR_MIC_ACCESS_DENIED,
            ERROR_CAMERA_ACCESS_DENIED,
            ERROR_CUSTOM_SCREEN_SHARE_TRACK_ENDED,
            ERROR_CUSTOM_SCREEN_SHARE_TRACK_DISPOSED,
            ERROR_CHANGE_WEBCAM,
            ERROR_BLUETOOTH_AUDIO_ROUTE_FAILED,
            ERROR_GET_VIDEO_MEDIA,
            ERROR_GET_AUDIO_MEDIA,
            ERROR_GET_DISPLAY_MEDIA,
            ERROR_GET_VIDEO_MEDIA_PERMISSION_DENIED,
            ERROR_GET_AUDIO_MEDIA_PERMISSION_DENIED,
            ERROR_GET_DISPLAY_MEDIA_PERMISSION_DENIED,
            ERROR_CAMERA_ACCESS_DENIED_OR_DISMISSED,
            ERROR_MICROPHONE_ACCESS_DENIED_OR_DISMISSED,
            ERROR_CAMERA_PERMISSION_DENIED_BY_OS,
            ERROR_MICROPHONE_PERMISSION_DENIED_BY_OS,
            ERROR_CAMERA_NOT_FOUND,
            ERROR_MICROPHONE_NOT_FOUND,
            ERROR_CAMERA_IN_USE,
            ERROR_MICROPHONE_IN_USE,
            ERROR_CAMERA_PERMISSION_OR_AUTOPLAY_ISSUE,
            ERROR_VIDEO_SOURCE_INITIATION_FAILED,
            ERROR_WEBCAM_TRACK_ENDED,
            ERROR_MICROPHONE_TRACK_ENDED,
            ERROR_INVALID_CUSTOM_VIDEO_TRACK,
            ERROR_INVALID_CUSTOM_AUDIO_TRACK,
            ERROR_CUSTOM_VIDEO_TRACK_ENDED,
            ERROR_CUSTOM_AUDIO_TRACK_ENDED,
            ERROR_CAMERA_ACCESS_UNAVAILABLE,
            ERROR_MICROPHONE_ACCESS_UNAVAILABLE,
            ERROR_ACTION_PERFORMED_BEFORE_ROOM_JOINED,
            ERROR_RN_CAMERA_ACCESS_DENIED_OR_DISMISSED,
            ERROR_RN_CAMERA_NOT_FOUND,
            ERROR_RN_MIC_ACCESS_DENIED_OR_DISMISSED,
            ERROR_RN_MIC_NOT_FOUND,
            ERROR_RN_CAMERA_ACCESS_UNAVAILABLE,
            ERROR_RN_MIC_ACCESS_UNAVAILABLE,
            ERROR_RN_CAMERA_TRACK_ENDED,
            ERROR_RN_MIC_TRACK_ENDED,
            ERROR_ROOM_MEDIA_CONNECTION_FAILED,
            ERROR_VIDEO_PRODUCE_CODEC_NOT_SUPPORTED,
            ERROR_MULTISTREAM_NOT_SUPPORTED,
            ERROR_UNABLE_TO_JOIN_ROOM,
            ERROR_MEDIA_NOT_READY,
            ERROR_WEBCAM_PRODUCE_FAILED,
            ERROR_MEDIA_DEVICE_NOT_INITIALIZED,
            ERROR_NO_WEBCAM_DEVICE_FOUND,
            ERROR_NO_SUPPORTED_VIDEO_CODEC,
            ERROR_VIDEO_TRACK_CREATION_FAILED,
            ERROR_ALREADY_IN_REQUESTED_STATE,
            ERROR_OPERATION_IN_PROGRESS,
            ERROR_OPERATION_ABORTED,
            ERROR_END_ROOM_FAILED,
            ERROR_MICROPHONE_PRODUCE_FAILED,
            ERROR_NO_MICROPHONE_DEVICE_FOUND,
            ERROR_AUDIO_TRACK_CREATION_FAILED,
            ERROR_SCREENSHARE_PRODUCE_FAILED,
            ERROR_WEBCAM_NOT_ENABLED,
            ERROR_SET_WEBCAM_QUALITY_FAILED,
            ERROR_MEDIA_DEVICE_NOT_LOADED,
            ERROR_ROOM_RECONNECTING,
            ERROR_ACTION_NOT_SUPPORTED_IN_MODE,
            ERROR_INVALID_MODE,
            ERROR_ACTION_NOT_SUPPORTED,
            ERROR_CAPTURE_IMAGE_FAILED,
            ERROR_SEND_FAILED,
            ERROR_INVALID_CUSTOM_TRACK_CONFIG,
            ERROR_PAYLOAD_TOO_LARGE,
            ERROR_INVALID_PARAMETER,
            ERROR_FILE_UPLOAD_FAILED,
            ERROR_FILE_FETCH_FAILED,
            ERROR_WEBCAM_CLOSE_PRODUCER_FAILED,
            ERROR_MICROPHONE_CLOSE_PRODUCER_FAILED,
            ERROR_SCREENSHARE_CLOSE_PRODUCER_FAILED,
            ERROR_OPERATION_TIMED_OUT,
            ERROR_VIDEO_EFFECTS_GRAPH_UNAVAILABLE,
            ERROR_BLUETOOTH_PERMISSION_DENIED,
            UNKNOWN_ERROR,
            INVALID_API_KEY,
            INVALID_TOKEN,
            INVALID_ROOM_ID,
            INVALID_PARTICIPANT_ID,
            DUPLICATE_PARTICIPANT,
            ACCOUNT_DEACTIVATED,
            ACCOUNT_DISCONTINUED,
            INVALID_PERMISSIONS,
            MAX_PARTCIPANT_REACHED,
            MAX_SPEAKER_REACHED,
            START_RECORDING_FAILED,
            STOP_RECORDING_FAILED,
            START_LIVESTREAM_FAILED,
            STOP_LIVESTREAM_FAILED,
            INVALID_LIVESTREAM_CONFIG,
            START_HLS_FAILED,
            STOP_HLS_FAILED,
            PREV_RECORDING_PROCESSING,
            PREV_RTMP_RECORDING_PROCESSING,
            PREV_HLS_STREAMING_PROCESSING,
            ADD_ON_SERVICES_DISABLED,
            UNAUTHORIZED_ROOM_ID,
            UNAUTHORIZED_PARTCIPANT_ID,
            UNAUTHORIZED_ROLE,
            UNAUTHORIZED_REQUEST,
            MAX_SPEAKER_LIMIT_REACHED_ON_ORGANIZATION,
            MAX_VIEWER_LIMIT_REACHED_ON_ORGANIZATION,
            MAX_RECORDING_LIMIT_REACHED_ON_ORGANIZATION,
            MAX_HLS_LIMIT_REACHED_ON_ORGANIZATION,
            MAX_LIVESTREAM_LIMIT_REACHED_ON_ORGANIZATION,
            START_TRANSCRIPTION_FAILED,
            STOP_TRANSCRIPTION_FAILED,
            START_PARTICIPANT_RECORDING_FAILED,
            STOP_PARTICIPANT_RECORDING_FAILED,
            START_TRACK_RECORDING_FAILED,
            STOP_TRACK_RECORDING_FAILED,
            START_COMPOSITE_RECORDING_FAILED,
            STOP_COMPPOSITE_RECORDING_FAILED,
            MAX_RECV_ONLY_LIMIT_REACHED_ON_ORGANIZATION,
            START_TRANSLATION_FAILED,
            STOP_TRANSLATION_FAILED,
            CHANGE_TRANSLATION_LANGUAGE_FAILED,
            FAILED_TO_SET_VALUE,
            FAILED_TO_GET_VALUE,
            ADAPTIVE_SUBSCRIPTION_NOT_ENABLED_BY_SDK,
            ADAPTIVE_SUBSCRIPTION_ENABLE_FAILED,
            ADAPTIVE_SUBSCRIPTION_DISABLE_FAILED,
            CREATE_CONSUMER_FAILED,
            CODEC_NOT_SUPPORTED,
            ROOM_ID_DISABLED,
            APIKEY_DEACTIVATED,
            START_WHITEBOARD_FAILED,
            STOP_WHITEBOARD_FAILED,
            WHITEBOARD_OPERATION_IN_PROGRESS,
            PAUSE_ALL_STREAMS_FAILED,
            RESUME_ALL_STREAMS_FAILED,
            RESPOND_ENTRY_FAILED,
            CHANGE_MODE_FAILED,
            REMOVE_PARTICIPANT_FAILED,
            ENABLE_PARTICIPANT_MIC_FAILED,
            DISABLE_PARTICIPANT_MIC_FAILED,
            ENABLE_PARTICIPANT_WEBCAM_FAILED,
            DISABLE_PARTICIPANT_WEBCAM_FAILED,
            PIN_FAILED,
            UNPIN_FAILED,
            SET_QUALITY_FAILED,
            PAUSE_STREAM_FAILED,
            RESUME_STREAM_FAILED,
            SWITCH_ROOM_FAILED,
            SWITCH_PARTICIPANT_ROOM_FAILED,
            REQUEST_MEDIA_RELAY_FAILED,
            STOP_MEDIA_RELAY_FAILED,
            CONSUME_MIC_STREAMS_FAILED,
            CONSUME_WEBCAM_STREAMS_FAILED,
            STOP_CONSUMING_MIC_STREAMS_FAILED,
            STOP_CONSUMING_WEBCAM_STREAMS_FAILED,
            RESPOND_MEDIA_RELAY_REQUEST_FAILED,
            FAILED_TO_OBSERVE_VALUE,
            FAILED_TO_STOP_OBSERVING_VALUE,
            PUBSUB_PUBLISH_FAILED,
            PUBSUB_SUBSCRIBE_FAILED,
            PUBSUB_UNSUBSCRIBE_FAILED,
            SOMETHING_WENT_WRONG,
            RECORDING_FAILED,
            LIVESTREAM_FAILED,
            HLS_FAILED,
            RECORDING_DURATION_LIMIT_REACHED,
            LIVESTREAM_DURATION_LIMIT_REACHED,
            HLS_DURATION_LIMIT_REACHED,
            TRANSCRIPTION_FAILED,
            TRANSLATION_FAILED,
        )

        /** Lookup by code. Codes not in the catalog return null. */
        private val BY_CODE: Map<Int, VideoSDKError> = ALL.associateBy { it.code }

        /**
         * Returns null rather than an empty string so each field can chain a fallback with ?: and
         * only turn into "" once every source is exhausted.
         */
        private fun fromJsonText(json: JSONObject, key: String): String? {
            // isNull is true both for an absent key and for an explicit JSON null. Checking it
            // first keeps a JSON null from reaching optString, which on Android's org.json would
            // return the text "null" and so become the message in place of the catalog's.
            if (json.isNull(key)) return null
            // An empty string counts as absent so that the caller's fallback applies; for example,
            // "message": "" yields the catalog message for a known code. optString turns a
            // non-string value into text, so "name": 42 gives "42" when the code has no catalog
            // entry.
            return json.optString(key).takeIf { it.isNotEmpty() }
        }

        /**
         * Catalog [VideoSDKError] for [code], or `null` when the code isn't in this catalog.
         */
        fun fromCode(code: Int): VideoSDKError? = BY_CODE[code]

        /**
         * Build from JSON with `code`, `name` and `message`.
         *
         * The name comes from the catalog entry for the code, falling back to the JSON `name`.
         * The message comes from the JSON `message`, falling back to the catalog entry's message.
         * Missing values become empty strings.
         */
        internal fun fromJson(json: JSONObject): VideoSDKError {
            // optInt yields 0 when "code" is absent, null or not numeric, and a numeric string
            // such as "4002" is coerced to 4002. Code 0 has no catalog entry, so malformed input
            // ends up with code 0 and whatever name and message the JSON itself supplies.
            val code = json.optInt("code")
            // This is null for any code outside the catalog, and both fallbacks below must allow
            // for that.
            val entry = BY_CODE[code]
            // Equality ignores name and message, so the result equals the catalog constant with
            // the same code even when the JSON carries its own text. For example, `fromJson(json)
            // == INVALID_TOKEN` holds for any JSON whose code is 4002. The name prefers the
            // catalog, so a known code always carries its constant's name. The message prefers the
            // JSON, so server text reaches the caller; the 4007 entry's message relies on that
            // order. With {"code":4002,"name":"X","message":"expired"} the result has name
            // "INVALID_TOKEN" and message "expired". With {"code":4002} both come from the
            // catalog. A code outside the catalog keeps its number and takes name and message only
            // from the JSON, falling back to empty strings. For that same code, fromCode returns
            // null.
            return VideoSDKError(
                code = code,
                name = entry?.name ?: fromJsonText(json, "name").orEmpty(),
                message = fromJsonText(json, "message") ?: entry?.message.orEmpty(),
            )
        }
    }
}
