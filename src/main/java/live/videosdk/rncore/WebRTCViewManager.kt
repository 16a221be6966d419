/*
 * Creates a WebRTCView for React Native and passes each of the four props straight to the view's
 * own setter. It offers one command that retries binding, and it releases a view after the
 * superclass has handled its drop.
 */
package live.videosdk.rncore

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

/** Makes [WebRTCView]s for JavaScript and hands them its props. */
internal class WebRTCViewManager : SimpleViewManager<WebRTCView>() {
  override fun getName(): String = NAME

  override fun createViewInstance(reactContext: ThemedReactContext): WebRTCView = WebRTCView(reactContext)

  @ReactProp(name = "streamURL")
  fun setStreamURL(view: WebRTCView, url: String?) = view.setStreamUrl(url)

  @ReactProp(name = "objectFit")
  fun setObjectFit(view: WebRTCView, objectFit: String?) = view.setObjectFit(objectFit)

  @ReactProp(name = "mirror")
  fun setMirror(view: WebRTCView, mirror: Boolean) = view.setMirror(mirror)

  @ReactProp(name = "zOrder")
  fun setZOrder(view: WebRTCView, zOrder: Int) = view.setZOrder(zOrder)

  override fun getCommandsMap(): Map<String, Int> = mapOf(RETRY_BIND to 1)

  override fun receiveCommand(view: WebRTCView, commandId: String, args: ReadableArray?) {
    // The command may arrive by its name or as the string form of the id 1 that getCommandsMap
    // publishes; any other command is ignored.
    if (commandId == RETRY_BIND || commandId == "1") view.retryBind()
  }

  override fun onDropViewInstance(view: WebRTCView) {
    super.onDropViewInstance(view)
    view.releaseView()
  }

  private companion object {
    const val NAME = "WebRTCView"
    const val RETRY_BIND = "retryBind"
  }
}
