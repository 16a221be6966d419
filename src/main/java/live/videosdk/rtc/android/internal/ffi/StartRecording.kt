package live.videosdk.rtc.android.internal.ffi

/**
 * Forwards the webhook URL, the AWS directory path and both JSON strings in order to the native
 * recording start, then checks its error.
 */
internal fun startRecording(webhookUrl: String, awsDirPath: String, configJson: String, transcriptionJson: String) {
  val err = VideoSDKBridge.nativeRoomStartRecording(
      webhookUrl, awsDirPath, configJson, transcriptionJson,
  )
  VideoSDKErrorHydrator.throwIfError(err)
}
