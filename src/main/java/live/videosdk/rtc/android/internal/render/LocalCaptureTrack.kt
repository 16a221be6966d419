/*
 * Process-wide counter that both local track classes use to give each track a distinct synthetic
 * id suffix.
 */
package live.videosdk.rtc.android.internal.render

import java.util.concurrent.atomic.AtomicLong

/**
 * Callers use incrementAndGet, so the first id ends in 1.
 */
internal val nextLocalTrackId = AtomicLong(0)
