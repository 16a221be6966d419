/*
 * Mutable pair of destination URL and stream key for a livestream output; both are required.
 */
package live.videosdk.rtc.android.model

/**
 * Livestream output config.
 */
class LivestreamOutput {
    var url: String
    var streamKey: String

    constructor(url: String, streamKey: String) {
        this.url = url
        this.streamKey = streamKey
    }
}
