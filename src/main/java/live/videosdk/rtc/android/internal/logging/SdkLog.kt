package live.videosdk.rtc.android.internal.logging

import android.util.Log
import live.videosdk.rtc.android.lib.tracing.LogLevel

/**
 * Thin wrapper over `android.util.Log` that gates SDK log output by [level] and
 * routes everything through a `VideoSDK.<tag>` tag scheme.
 *
 * A message passes when the ordinal of [level] is at least the ordinal of the
 * message's required level: `d`, `i` and `v` require [LogLevel.ALL], `e` requires
 * [LogLevel.ERROR] and `w` requires [LogLevel.WARN].
 */
internal object SdkLog {
    /**
     * Volatile so a level set on one thread gates logging on every other thread.
     */
    @Volatile
    var level: LogLevel = LogLevel.NONE

    private const val PREFIX = "VideoSDK"

    /** True iff the current [level]'s ordinal is at least [required]'s. */
    private fun allows(required: LogLevel): Boolean {
        // Depends on LogLevel's declaration order; reordering its constants changes which messages
        // pass.
        return level.ordinal >= required.ordinal
    }

    fun d(tag: String, msg: String) {
        // The tag "Render" is logged as "VideoSDK.Render".
        if (allows(LogLevel.ALL)) Log.d("$PREFIX.$tag", msg)
    }

    fun v(tag: String, msg: String) {
        if (allows(LogLevel.ALL)) Log.v("$PREFIX.$tag", msg)
    }

    fun i(tag: String, msg: String) {
        if (allows(LogLevel.ALL)) Log.i("$PREFIX.$tag", msg)
    }

    fun w(tag: String, msg: String, t: Throwable? = null) {
        if (allows(LogLevel.WARN)) Log.w("$PREFIX.$tag", msg, t)
    }

    fun e(tag: String, msg: String, t: Throwable? = null) {
        if (allows(LogLevel.ERROR)) Log.e("$PREFIX.$tag", msg, t)
    }
}
