package live.videosdk.rtc.android.internal.telemetry

import android.content.Context
import android.os.Build
import android.os.PowerManager
import android.os.Process
import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import live.videosdk.rtc.android.internal.ffi.VideoSDKBridge
import live.videosdk.rtc.android.internal.logging.SdkLog

/**
 * Periodically pushes device-load samples (thermal status, thermal headroom, process CPU %) to
 * the native layer via `nativeTelemetryPushDeviceLoad`, once per second.
 *
 * Thermal headroom is API 30+ and thermal status is API 29+; -1 is pushed otherwise. If the
 * native push fails, a warning is logged once and the loop keeps running.
 *
 * The coroutine scope is created once and survives [start]/[stop] cycles.
 */
internal class DeviceLoadPump(private val context: Context) {

  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  private var job: Job? = null

  private fun readThermalHeadroom(powerManager: PowerManager?): Float =
      if (powerManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // Headroom is asked for a zero-second forecast; a thrown exception or NaN result both
        // become -1.
        runCatching { powerManager.getThermalHeadroom(0) }.getOrDefault(Float.NaN).takeUnless {
          it.isNaN()
        } ?: -1f
      } else {
        -1f
      }

  private fun readThermalStatus(powerManager: PowerManager?): Int =
      if (powerManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        runCatching { powerManager.currentThermalStatus }.getOrDefault(-1)
      } else {
        -1
      }

  private suspend fun runLoop() {
    val powerManager =
        try {
          // A failed lookup is treated as having no PowerManager, so both thermal values are
          // pushed as -1.
          context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        } catch (_: Throwable) {
          null
        }

    // A zero timestamp marks that no earlier sample exists, so the first pass reports 0 CPU.
    var lastCpuTime = 0L
    var lastTimestamp = 0L
    var warned = false

    // The scope stays active across stop(), so the loop ends only when the cancelled job throws
    // out of delay().
    while (scope.isActive) {
      val thermalStatus = readThermalStatus(powerManager)
      val thermalHeadroom = readThermalHeadroom(powerManager)

      val currentCpuTime = Process.getElapsedCpuTime()
      val currentTimestamp = SystemClock.elapsedRealtime()

      // CPU% = (cpuTime delta / wall delta) * 100, on the second sample onward.
      val cpuPercent =
          if (lastTimestamp > 0 && currentTimestamp > lastTimestamp) {
            ((currentCpuTime - lastCpuTime).toFloat() /
                (currentTimestamp - lastTimestamp).toFloat()) * 100f
          } else {
            0f
          }

      try {
        VideoSDKBridge.nativeTelemetryPushDeviceLoad(thermalStatus, thermalHeadroom, cpuPercent)
      } catch (e: Throwable) {
        // Warn once rather than spamming.
        if (!warned) {
          // The flag lives in this run, so each start() may log the warning once more.
          warned = true
          SdkLog.w(TAG, "device-load push unavailable in this build", e)
        }
      }

      delay(1000L)
      // Previous values are saved after the delay, so the next delta spans the delay plus the read
      // and push time.
      lastTimestamp = currentTimestamp
      lastCpuTime = currentCpuTime
    }
  }

  fun start() {
    // Calling start() while a loop is running does nothing, so no second loop is launched.
    if (job?.isActive == true) return
    job = scope.launch { runLoop() }
  }

  fun stop() {
    // Only the job is cancelled; the scope stays usable, so start() can launch again.
    job?.cancel()
    job = null
  }

  private companion object {
    const val TAG = "DeviceLoadPump"
  }
}
