package live.videosdk.rtc.android.internal.render

import live.videosdk.rtc.android.internal.logging.SdkLog
import videosdk.org.webrtc.EglBase

/**
 * Lazily created process-wide `EglBase` whose context is shared by the SDK's
 * renderers.
 *
 * Lifecycle: [eglContext] creates it on first use; [releaseAll] releases it, after
 * which the next [eglContext] creates a fresh one.
 *
 * Threading: reads are volatile; construction is double-checked under a
 * `synchronized(this)` block so two concurrent first calls don't build two contexts.
 */
internal object RendererBootstrap {
    private const val TAG = "Render"

    @Volatile
    private var sharedEgl: EglBase? = null

    /**
     * The process-wide [EglBase.Context]. The `EglBase` is created on first access
     * with an OpenGL ES 3 config.
     */
    val eglContext: EglBase.Context
        get() {
            // Fast path: once the EglBase exists, no lock is taken.
            sharedEgl?.let { return it.eglBaseContext }
            return synchronized(this) {
                // Checked again under the lock, since another thread may have created it after the
                // volatile read.
                sharedEgl?.eglBaseContext ?: run {
                    val config = EglBase
                        .configBuilder()
                        .setOpenGlesVersion(3)
                        .createConfigAttributes()
                    // No shared parent context: this EglBase is the root that the renderers share.
                    val egl = EglBase.create(null, config)
                    sharedEgl = egl
                    SdkLog.i(TAG, "created shared EglBase ${egl.javaClass.simpleName}")
                    egl.eglBaseContext
                }
            }
        }

    /**
     * Releases the shared `EglBase`, if any. After this call, the next [eglContext]
     * re-creates a fresh one.
     */
    fun releaseAll() {
        synchronized(this) {
            // A no-op when nothing has been created or it has already been released.
            val egl = sharedEgl ?: return
            try {
                egl.release()
                SdkLog.i(TAG, "released shared EglBase")
            } catch (t: Throwable) {
                SdkLog.w(TAG, "EglBase.release() threw", t)
            }
            // Cleared even if release threw, so the next eglContext builds a fresh EglBase instead
            // of returning the old one.
            sharedEgl = null
        }
    }
}
