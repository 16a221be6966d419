/*
 * Stops the pre-call test, then resolves the JavaScript promise with null.
 */
package live.videosdk.rncore

import com.facebook.react.bridge.Promise
import live.videosdk.rtc.android.VideoSDK

fun stopPreCallTest(promise: Promise) {
  VideoSDK.stopPreCallTest()
  promise.resolve(null)
}
