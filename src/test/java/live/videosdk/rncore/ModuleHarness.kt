package live.videosdk.rncore

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.DynamicFromObject
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

/**
 * React Native's side of the module in a test: a bridge context on an Activity whose event
 * emitter records every event, the module made by the package, and calls made the way the bridge
 * makes them (Dynamic arguments, a promise last).
 */
internal class ModuleHarness {
  val app = RuntimeEnvironment.getApplication()
  val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  val events = CopyOnWriteArrayList<Pair<String, Any?>>()
  val context = object : BridgeReactContext(activity) {
    @Suppress("UNCHECKED_CAST")
    override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T = object : DeviceEventManagerModule.RCTDeviceEventEmitter {
      override fun emit(eventName: String, data: Any?) { events += eventName to data }
    } as T
  }
  val module: VideoSDKRoomModule

  init {
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true)
    val front = ShadowCameraCharacteristics.newCameraCharacteristics()
    shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
    shadowOf(app.getSystemService(Context.CAMERA_SERVICE) as CameraManager).addCamera("0", front)
    live.videosdk.rtc.android.usePacedMicrophone()
    context.onHostResume(activity)
    module = VideoSDKReactPackage().createNativeModules(context).single() as VideoSDKRoomModule
  }

  /** A promise that records how it was settled. */
  class Call : Promise {
    @Volatile var settled = false
    @Volatile var value: Any? = null
    @Volatile var code: String? = null
    @Volatile var message: String? = null
    val map get() = value as ReadableMap

    override fun resolve(value: Any?) { this.value = value; settled = true }
    override fun reject(code: String, message: String?) { this.code = code; this.message = message; settled = true }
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

  /** Calls the @ReactMethod [name] as the bridge does, with a fresh promise if it takes one. */
  fun call(name: String, vararg args: Any?): Call {
    val method = module.javaClass.methods.single { it.name == name && it.isAnnotationPresent(ReactMethod::class.java) }
    val call = Call()
    val params = method.parameterTypes.mapIndexed { i, type ->
      when (type) {
        Promise::class.java -> call
        // JavaScript numbers reach native code as doubles.
        com.facebook.react.bridge.Dynamic::class.java -> DynamicFromObject(args.getOrNull(i).let { if (it is Int) it.toDouble() else it })
        else -> args[i]
      }
    }
    method.invoke(module, *params.toTypedArray())
    return call
  }

  /** Calls [name] and waits for its promise. */
  fun await(name: String, vararg args: Any?): Call = call(name, *args).also { c -> settle("$name settled") { c.settled } }

  /** Like [await], and fails unless the promise resolved. */
  fun ok(name: String, vararg args: Any?): Any? = await(name, *args).also {
    assertTrue("$name rejected: ${it.code} ${it.message}", it.code == null)
  }.value

  /** Runs the main looper, as the app's main thread would, until [done] holds. */
  fun settle(what: String, done: () -> Boolean) {
    repeat(500) {
      // The main looper's clock moves with real time, so the SDK's delays run out as they would.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
      if (done()) return
      Thread.sleep(10)
    }
    fail("$what not reached; events=${names()}")
  }

  fun names() = events.map { it.first.removePrefix(VideoSDKRoomModule.NAME + "_") }

  /** The payload of the first event [name] that [where] accepts, waiting for it. */
  fun event(name: String, where: (ReadableMap) -> Boolean = { true }): ReadableMap {
    var found: ReadableMap? = null
    settle(name) {
      found = events.filter { it.first == VideoSDKRoomModule.NAME + "_" + name }.map { it.second as ReadableMap }.firstOrNull(where)
      found != null
    }
    return found!!
  }

  /** Room "r1" created for "me" (Ann) and joined, with [peers] ("id:name,…") already in it. */
  fun joined(peers: String? = null, vararg config: Pair<String, Any?>): ReadableMap {
    peers?.let { System.setProperty("videosdk.loopback.peers", it) }
    val created = ok("createRoom", map("roomId" to "r1", "token" to "t", "participantId" to "me", "participantName" to "Ann",
      "micEnabled" to false, "camEnabled" to false, *config)) as ReadableMap
    ok("join", "r1")
    event("roomStateChanged") { it.getString("state") == "CONNECTED" }
    return created
  }

  fun close() {
    module.invalidate()
    // Rooms leave on the main thread, where their event collection also ends.
    settle("rooms left") { live.videosdk.rtc.android.Room.activeRoom() == null }
    shadowOf(Looper.getMainLooper()).idle()
    System.clearProperty("videosdk.loopback.peers")
  }

  companion object {
    fun map(vararg pairs: Pair<String, Any?>) = JavaOnlyMap().apply {
      for ((k, v) in pairs) when (v) {
        null -> putNull(k)
        is String -> putString(k, v)
        is Boolean -> putBoolean(k, v)
        is Int -> putInt(k, v)
        is Double -> putDouble(k, v)
        is ReadableMap -> putMap(k, v)
        is JavaOnlyArray -> putArray(k, v)
        else -> error("unsupported $v")
      }
    }

    fun array(vararg items: Any?) = JavaOnlyArray.of(*items)
  }
}
