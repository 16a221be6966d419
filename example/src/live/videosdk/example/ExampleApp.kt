package live.videosdk.example

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.ViewGroup
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.Dynamic
import com.facebook.react.bridge.DynamicFromObject
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.touch.JSResponderHandler
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManager
import com.facebook.react.uimanager.ViewManagerPropertyUpdater
import java.io.File
import java.time.Duration
import live.videosdk.rncore.VideoSDKReactPackage
import live.videosdk.rncore.WebRTCView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowCameraCharacteristics

/**
 * Plays React Native's part for the module: loads it from its package on a bridge context over an
 * Activity, makes the calls that the call file lists the way JavaScript makes them (arguments as
 * JSON gives them, a promise last), and prints each promise's result and every event. When a
 * participant's video or share stream comes up, a WebRTCView made by the package's view manager
 * shows it.
 *
 * The call file is a JSON array of {"method": name, "args": [...]}; an entry {"event": name,
 * "data": {...}} instead delivers an engine event, as another participant's action would.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleApp {
  private val app = RuntimeEnvironment.getApplication()
  private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val views = mutableListOf<ViewGroup>()
  /** Views whose renderer has shown no frame yet, with the stream each shows. */
  private val awaitingFrame = mutableMapOf<WebRTCView, String>()
  private val earlier = mutableListOf<Printed>()
  private val services = mutableMapOf<String, org.robolectric.android.controller.ServiceController<*>>()

  private val context = object : BridgeReactContext(activity) {
    @Suppress("UNCHECKED_CAST")
    override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T = DeviceEventManagerModule.RCTDeviceEventEmitter { name, data ->
      println("event   $name ${json(data)}")
      if (name.endsWith("_streamEnabled")) runCatching { showStream(data as ReadableMap) }.onFailure { it.printStackTrace(System.out) }
    } as T
  }
  private val pkg = VideoSDKReactPackage()

  /** A promise that prints how it settles. */
  private class Printed(val method: String) : Promise {
    @Volatile var settled = false
    @Volatile var value: Any? = null

    private fun done(line: String) {
      println(line)
      settled = true
    }

    override fun resolve(value: Any?) = done("resolve $method -> ${json(value)}").also { this.value = value }
    override fun reject(code: String, message: String?) = done("reject  $method -> $code: $message")
    override fun reject(code: String, throwable: Throwable?) = reject(code, throwable?.message)
    override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message)
    override fun reject(throwable: Throwable) = reject("", throwable.message)
    override fun reject(throwable: Throwable, userInfo: WritableMap) = reject(throwable)
    override fun reject(code: String, userInfo: WritableMap) = reject(code, null as String?)
    override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) = reject(code, throwable)
    override fun reject(code: String, message: String?, userInfo: WritableMap) = reject(code, message)
    override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) = reject(code.orEmpty(), message)
    @Deprecated("") override fun reject(message: String) = reject("", message)
  }

  @Test
  fun run() {
    // The device this runs on: a microphone, a front camera, and the permissions granted.
    shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.CAMERA)
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true)
    val front = ShadowCameraCharacteristics.newCameraCharacteristics()
    shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
    shadowOf(app.getSystemService(Context.CAMERA_SERVICE) as CameraManager).addCamera("0", front)
    // A phone's audio outputs, its built-in speaker and earpiece, which calls can also be routed to.
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
    val outputs = listOf(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).map { AudioDeviceInfoBuilder.newBuilder().setType(it).build() }
    shadowOf(app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).apply { setOutputDevices(outputs); setAvailableCommunicationDevices(outputs) }
    // The microphone delivers silence at the pace of a 48 kHz capture.
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
      override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
        runCatching { Thread.sleep(sizeInShorts / 48L) }
        return sizeInShorts
      }
    })
    context.onHostResume(activity)

    val module = pkg.createNativeModules(context).single()
    val calls = JSONArray(File(System.getProperty("example.calls") ?: "example/calls.json").readText())
    for (i in 0 until calls.length()) {
      val entry = calls.getJSONObject(i)
      if (entry.has("event")) {
        println("engine  ${entry.getString("event")} ${entry.optJSONObject("data") ?: "{}"}")
        live.videosdk.rtc.android.internal.ffi.VideoSDKBridge.onEvent(entry.getString("event"), (entry.optJSONObject("data") ?: JSONObject()).toString())
        idleFor(300)
        continue
      }
      if (entry.has("phone")) {
        // The phone's state changes as a call rings, is answered or ends.
        println("phone   ${entry.getString("phone")}")
        app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, entry.getString("phone")))
        idleFor(300)
        continue
      }
      val promise = invoke(module, entry.getString("method"), entry.optJSONArray("args") ?: JSONArray())
      repeat(1500) { if (!promise.settled) idleFor(10) }
      if (!promise.settled) println("pending ${entry.getString("method")}")
      // What the call set off reaches JavaScript before the next call, as it would in an app.
      idleFor(300)
    }
    idleFor(500)
  }

  /** Calls the @ReactMethod [method] as the bridge does, with JavaScript's values for [args]. */
  private fun invoke(module: NativeModule, method: String, given: JSONArray): Printed {
    // "$method.key" stands for that key of what an earlier call of method resolved with, as
    // JavaScript passes on an id it was handed (a created track's trackId).
    var text = given.toString()
    for (p in earlier) (p.value as? ReadableMap)?.toHashMap()?.forEach { (k, v) -> text = text.replace("\"\$${p.method}.$k\"", JSONObject.quote("$v")) }
    val args = JSONArray(text)
    println("call    $method $args")
    val target = module.javaClass.methods.single { it.name == method && it.isAnnotationPresent(ReactMethod::class.java) }
    val promise = Printed(method)
    val params = target.parameterTypes.mapIndexed { i, type ->
      val value = readable(args.opt(i))
      when (type) {
        Promise::class.java -> promise
        Dynamic::class.java -> DynamicFromObject(value)
        Int::class.javaPrimitiveType -> (value as Number).toInt()
        else -> value
      }
    }
    target.invoke(module, *params.toTypedArray())
    earlier += promise
    return promise
  }

  /** Shows a participant's video or share stream in a WebRTCView that the view manager makes. */
  private fun showStream(event: ReadableMap) {
    val stream = event.getMap("stream") ?: return
    if (stream.getString("kind") != "video" && stream.getString("kind") != "share") return
    @Suppress("UNCHECKED_CAST")
    val manager = pkg.createViewManagers(context).single() as ViewManager<ViewGroup, *>
    val view = manager.createView(1 + views.size, ThemedReactContext(context, activity, null, -1), null, null, JSResponderHandler())
    // React applies the props through the manager's @ReactProp setters.
    ViewManagerPropertyUpdater.updateProps(manager, view, ReactStylesDiffMap(JavaOnlyMap.of("streamURL", stream.getString("id"), "objectFit", "cover")))
    activity.setContentView(view)
    // The device makes the renderer's surface once the view is on screen.
    val renderer = view.getChildAt(0) as android.view.SurfaceView
    shadowOf(renderer).fakeSurfaceHolder.callbacks.forEach { it.surfaceCreated(renderer.holder) }
    views += view
    awaitingFrame[view as WebRTCView] = stream.getString("id")!!
    println("view    WebRTCView shows stream ${stream.getString("id")} of ${event.getString("participantId")}")
  }

  private fun idleFor(ms: Long) {
    repeat((ms / 10).toInt()) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
      actAsDevice()
      Thread.sleep(10)
      // The renderer reports a frame's size once it has drawn one.
      awaitingFrame.entries.removeIf { (view, stream) ->
        (view.frameWidth > 0).also { if (it) println("view    WebRTCView $stream shows ${view.frameWidth}x${view.frameHeight}") }
      }
    }
  }

  /**
   * The device's part: the user accepts each screen-capture consent (RESULT_OK, delivered through
   * the React context as React delivers activity results), and the system runs the services the
   * app starts and stops.
   */
  private fun actAsDevice() {
    val consent = app.getSystemService(android.media.projection.MediaProjectionManager::class.java)!!.createScreenCaptureIntent()
    shadowOf(activity).nextStartedActivityForResult?.takeIf { it.intent.filterEquals(consent) }?.let {
      println("consent screen capture (request ${it.requestCode}) -> RESULT_OK")
      context.onActivityResult(activity, it.requestCode, Activity.RESULT_OK, live.videosdk.stubs.ShadowMediaProjectionManager.consentGranted())
    }
    shadowOf(app).nextStartedService?.let { intent ->
      @Suppress("UNCHECKED_CAST")
      val service = Robolectric.buildService(Class.forName(intent.component!!.className) as Class<android.app.Service>, intent).create().startCommand(0, 1)
      services[intent.component!!.className] = service
      val notification = shadowOf(service.get()).lastForegroundNotification
      println("service ${intent.component!!.shortClassName} started, foreground: ${notification?.extras?.getCharSequence(android.app.Notification.EXTRA_TEXT)}")
    }
    shadowOf(app).nextStoppedService?.let { intent ->
      services.remove(intent.component!!.className)?.destroy()?.let { println("service ${intent.component!!.shortClassName} stopped") }
    }
  }

  companion object {
    /** JSON as JavaScript would pass it: objects become ReadableMaps, arrays ReadableArrays. */
    private fun readable(value: Any?): Any? = when (value) {
      null, JSONObject.NULL -> null
      is JSONObject -> JavaOnlyMap().also { map -> value.keys().forEach { map.putAnything(it, readable(value.get(it))) } }
      is JSONArray -> JavaOnlyArray.from((0 until value.length()).map { readable(value.get(it)) })
      is Int -> value.toDouble()
      else -> value
    }

    private fun JavaOnlyMap.putAnything(key: String, value: Any?) = when (value) {
      null -> putNull(key)
      is String -> putString(key, value)
      is Boolean -> putBoolean(key, value)
      is Number -> putDouble(key, value.toDouble())
      is ReadableMap -> putMap(key, value)
      is ReadableArray -> putArray(key, value)
      else -> putString(key, value.toString())
    }

    /** What a promise resolves with or an event carries, printed as JSON. */
    private fun json(value: Any?): String = plain(value).toString()

    private fun plain(value: Any?): Any? = when (value) {
      is ReadableMap -> JSONObject().also { o -> value.toHashMap().forEach { (k, v) -> o.put(k, plain(v) ?: JSONObject.NULL) } }
      is ReadableArray -> JSONArray(value.toArrayList().map(::plain))
      is Map<*, *> -> JSONObject().also { o -> value.forEach { (k, v) -> o.put(k.toString(), plain(v) ?: JSONObject.NULL) } }
      is List<*> -> JSONArray(value.map(::plain))
      else -> value
    }
  }
}
