/*
 * Joins a room through the native bridge and reports the outcome as a Result. It first builds a
 * JSON bag of SDK name, version and device details, then re-pushes the key provider and calls the
 * native join with that bag. The join's return value goes to VideoSDKErrorHydrator.throwIfError; a
 * throw there or earlier fails the Result, is logged, and skips telemetry. After that, device
 * metadata and a diagnostics request are sent to telemetry, each in its own try, so their throws
 * are only warned about.
 */
package live.videosdk.rtc.android.internal.ffi

import android.os.Build
import live.videosdk.rtc.android.VideoSDK
import live.videosdk.rtc.android.internal.logging.SdkLog
import org.json.JSONObject

internal suspend fun VideoSDKClient.join(roomId: String, displayName: String, micEnabled: Boolean, webcamEnabled: Boolean, token: String, extraConfigJson: String?): Result<Unit> {
    SdkLog.i("Client", "join(meetingId=$roomId, name=$displayName, mic=$micEnabled, cam=$webcamEnabled)")
    return runCatching {
        // SDK header and device identity handed to the native layer with the join call.
        val platformBagJson = JSONObject().apply {
            // Overrides set on VideoSDK take precedence; otherwise the fixed defaults are sent.
            put("sdkType", VideoSDK.sdkNameOverride ?: "Android")
            put("sdkVersion", VideoSDK.sdkVersionOverride ?: "3.0.4")
            put("platform", "android")
            put(
                "deviceUserAgent",
                JSONObject().apply {
                    put("modelName", Build.MODEL ?: "")
                    put("brand", Build.BRAND ?: "")
                    put("osVersion", Build.VERSION.RELEASE ?: "")
                },
            )
        }.toString()
        // Re-push the key provider to the native bridge before joining.
        VideoSDK.reapplyKeyProvider()
        val joinResult = VideoSDKBridge.nativeRoomJoin(
            token,
            roomId,
            displayName,
            micEnabled,
            webcamEnabled,
            platformBagJson,
            extraConfigJson,
        )
        SdkLog.i("Client", "nativeRoomJoin -> $joinResult")
        VideoSDKErrorHydrator.throwIfError(joinResult)

        // The telemetry payload uses snake_case keys and MANUFACTURER for brand, unlike the join
        // bag above.
        val deviceInfoJson = JSONObject().apply {
            put("model_name", Build.MODEL ?: "")
            put("brand", Build.MANUFACTURER ?: "")
            put("os_version", "Android ${Build.VERSION.RELEASE ?: "?"}")
        }.toString()
        // Telemetry failures are logged and do not fail the join.
        try {
            VideoSDKBridge.nativeTelemetrySetDeviceMetadata(deviceInfoJson)
        } catch (e: Throwable) {
            SdkLog.w("Client", "nativeTelemetrySetDeviceMetadata threw", e)
        }
        try {
            VideoSDKBridge.nativeTelemetryDiagnostics()
        } catch (e: Throwable) {
            SdkLog.w("Client", "nativeTelemetryDiagnostics threw", e)
        }
    }.onFailure {
        SdkLog.e("Client", "join failed", it)
    }
}
