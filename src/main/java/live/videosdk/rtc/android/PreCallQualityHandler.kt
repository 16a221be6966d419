package live.videosdk.rtc.android

import live.videosdk.rtc.android.precall.PreCallNetworkQuality
import live.videosdk.rtc.android.precall.PreCallTestRunner

// Forwards each network-quality sample to `sink` on the main thread.
internal class PreCallQualityHandler(
    private val runner: PreCallTestRunner,
    private val sink: (PreCallNetworkQuality) -> Unit,
) : (PreCallNetworkQuality) -> Unit {
    override fun invoke(quality: PreCallNetworkQuality) {
        // The sink is never called directly here; it runs only when runner.postToMain delivers it
        // to the main thread.
        runner.postToMain { sink(quality) }
    }
}
