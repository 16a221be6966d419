package live.videosdk.rncore

import live.videosdk.rtc.android.Room

/** Fetches a file as base64. */
internal class FetchBase64FileAction(private val url: String, private val token: String) {
    /**
     * url and token are fixed at construction; the fetch result is returned unchanged.
     */
    suspend operator fun invoke(room: Room) = room.fetchBase64File(url, token)
}
