/*
 * Uploads base64 file data under a file name, returning the room's result.
 */
package live.videosdk.rncore

import live.videosdk.rtc.android.Room

internal suspend fun Room.uploadBase64FileFrom(
    base64Data: String,
    token: String,
    fileName: String,
): Any? = uploadBase64File(base64Data, token, fileName)
