package live.videosdk.rtc.android.permission

/** The device capabilities an app can ask [live.videosdk.rtc.android.VideoSDK.checkPermissions] for. */
enum class Permission {
    audio,
    video,
    bluetooth,
}
