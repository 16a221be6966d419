package live.videosdk.rtc.android

import live.videosdk.rtc.android.precall.PreCallTest

// Handler used by `VideoSDK.runPreCallTest` to stop the running test.
internal class PreCallStopAction(private val test: PreCallTest) : (Throwable?) -> Unit {
    /**
     * The cause is ignored, so the test stops whatever the reason.
     */
    override fun invoke(@Suppress("UNUSED_PARAMETER") cause: Throwable?) {
        test.stop()
    }
}
