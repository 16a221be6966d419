/*
 * VideoView is a SurfaceViewRenderer that shows one video source at a time. Depending on the track
 * it gets, that source is a frame puller feeding the renderer, a native VideoTrack sink, or a
 * local camera preview. For the preview, the holder's surface is handed to the effects graph or to
 * Camera2 instead. addTrack picks the path, and every switch first tears down whatever path was
 * active. Sink attach, sink detach and renderer release go through one single-thread executor so
 * they stay ordered. The next init blocks on pendingRelease until a queued release has finished.
 */
package live.videosdk.rtc.android

import android.content.Context
import android.os.Looper
import android.util.AttributeSet
import android.view.SurfaceHolder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import live.videosdk.rtc.android.internal.capture.EffectsGraph
import live.videosdk.rtc.android.internal.capture.LocalPreviewSurface
import live.videosdk.rtc.android.internal.logging.SdkLog
import live.videosdk.rtc.android.internal.render.LocalPeerRegistry
import live.videosdk.rtc.android.internal.render.LocalPreviewVideoTrack
import live.videosdk.rtc.android.internal.render.PeerVideoTrack
import live.videosdk.rtc.android.internal.render.RendererBootstrap
import live.videosdk.rtc.android.internal.render.VideoFramePuller
import live.videosdk.rtc.android.internal.render.WebRtcFrameSink
import live.videosdk.rtc.android.render.FrameSink
import videosdk.org.webrtc.RendererCommon
import videosdk.org.webrtc.SurfaceViewRenderer
import videosdk.org.webrtc.VideoTrack
import unnamed.DispatchRunnable

/**
 * The initialized, directLocalPreview and graphLocalPreview flags decide which producer owns the
 * surface, and each path's setup clears the others first.
 */
open class VideoView : SurfaceViewRenderer {

    /**
     * One thread keeps addSink, removeSink and release in the order they were queued, off the
     * caller's thread. It ends when idle, so a released view leaves no thread behind.
     */
    private val sinkExecutor: ExecutorService =
        ThreadPoolExecutor(1, 1, 1L, TimeUnit.SECONDS, LinkedBlockingQueue())
            .apply { allowCoreThreadTimeOut(true) }

    /** The renderer release that [releaseSurfaceViewRenderer] queued; a later init waits for it. */
    @Volatile
    private var pendingRelease: Future<*>? = null

    /**
     * At most one puller exists, because startPuller returns early while this is non-null.
     */
    private var puller: VideoFramePuller? = null
    /**
     * The puller is given this sink when it is built, so setFrameSink only affects pullers started
     * afterwards.
     */
    private var frameSink: FrameSink = WebRtcFrameSink(this)

    /**
     * True while Camera2 draws straight onto the holder surface.
     */
    private var directLocalPreview = false
    /**
     * True while the effects graph draws onto the holder surface.
     */
    private var graphLocalPreview = false
    /**
     * Only ever set to true, so after setMirror or setScalingType the local camera keeps using the
     * renderer for this view's lifetime.
     */
    private var localViaRenderer = false
    /**
     * Makes the not-applied warning appear once per view.
     */
    private var loggedNotApplied = false

    /**
     * The peer track being drawn by the puller or a preview path. It is null for plain sink tracks
     * and for LocalPreviewVideoTrack.
     */
    private var attachedTrack: PeerVideoTrack? = null
    /**
     * The plain VideoTrack this view is registered on as a sink, kept so it can be detached later.
     */
    private var sinkTrack: VideoTrack? = null

    /**
     * Means init() has run without a matching release(). It is written on the caller's thread and
     * cleared before a release is queued.
     */
    @Volatile
    private var initialized = false

    constructor(context: Context) : super(context)

    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet)

    /**
     * One callback object serves both preview paths, and the flags decide where each surface event
     * goes.
     */
    private val previewHolderCallback: SurfaceHolder.Callback =
        object : SurfaceHolder.Callback {
            override fun surfaceCreated(surfaceHolder: SurfaceHolder) {
                // The graph flag is checked first, so the graph wins if both flags are set.
                when {
                    graphLocalPreview -> {
                        SdkLog.i(
                            TAG,
                            "local-preview surfaceCreated — attaching to the effects graph"
                        )
                        EffectsGraph.setPreview(surfaceHolder.surface)
                    }

                    directLocalPreview -> {
                        SdkLog.i(TAG, "local-preview surfaceCreated — registering with Camera2")
                        LocalPreviewSurface.set(surfaceHolder.surface)
                    }
                }
            }

            override fun surfaceChanged(
                surfaceHolder: SurfaceHolder,
                format: Int,
                width: Int,
                height: Int,
            ) {
                if (graphLocalPreview) {
                    SdkLog.d(TAG, "local-preview surfaceChanged ${width}x$height (graph)")
                    EffectsGraph.setPreview(surfaceHolder.surface)
                } else if (directLocalPreview) {
                    SdkLog.d(TAG, "local-preview surfaceChanged ${width}x$height")
                    LocalPreviewSurface.set(surfaceHolder.surface)
                }
            }

            override fun surfaceDestroyed(surfaceHolder: SurfaceHolder) {
                when {
                    graphLocalPreview -> {
                        SdkLog.i(
                            TAG,
                            "local-preview surfaceDestroyed — detaching from the effects graph"
                        )
                        // Passes the dying surface so the graph can clear the preview for this
                        // surface.
                        EffectsGraph.clearPreviewIf(surfaceHolder.surface)
                    }

                    directLocalPreview -> {
                        SdkLog.i(TAG, "local-preview surfaceDestroyed — clearing")
                        LocalPreviewSurface.clearIf(surfaceHolder.surface)
                    }
                }
            }
        }

    // Routes this view's surface to the effects graph preview. Idempotent.
    fun attachLocalPreview() {
        // A second call returns here, so the callback is never added twice through this path.
        if (this.graphLocalPreview) return
        SdkLog.i(TAG, "local preview will be drawn by the effects graph")
        this.graphLocalPreview = true
        holder.addCallback(previewHolderCallback)
        val surface = holder.surface
        if (surface != null && surface.isValid) {
            // Surface already valid: route the preview now; otherwise surfaceCreated does it.
            EffectsGraph.setPreview(holder.surface)
        }
    }

    fun detachLocalPreview() {
        if (!this.graphLocalPreview) return
        SdkLog.i(TAG, "leaving the effects-graph preview path")
        this.graphLocalPreview = false
        try {
            // The callback is shared with the direct path, so unregisterDirectLocalPreview removes
            // it again after calling this. Failures when removing it are ignored.
            holder.removeCallback(previewHolderCallback)
        } catch (ignored: Throwable) {
        }
        EffectsGraph.clearPreviewIf(holder.surface)
    }

    /**
     * Runs the block inline on the main thread, otherwise posts it to the view's queue.
     */
    private fun onMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
            return
        }
        post { runBlock(block) }
    }

    /**
     * The surface is about to go to a non-renderer producer, so the puller stops and the renderer
     * releases if it was initialized. Clearing initialized means a later startPuller runs init
     * again.
     */
    private fun releaseRendererForPreview() {
        stopPullerInternal()
        if (initialized) {
            initialized = false
            try {
                release()
            } catch (exception: Throwable) {
                SdkLog.w(TAG, "release() threw", exception)
            }
        }
    }

    // Mirror/scaling was requested: draw the local camera through the renderer where possible.
    private fun useRendererForLocal(method: String) {
        this.localViaRenderer = true
        // Example: if the attached track is the local camera, it is not a share, and the graph is
        // inactive with no puller, the direct preview is dropped and a puller starts. If the graph
        // is active, the track is a share, or it is not local, only a single warning is logged
        // while a preview path is active.
        val peerTrack = this.attachedTrack
        if (peerTrack != null && !peerTrack.isShare &&
            LocalPeerRegistry.matches(peerTrack.peerId) && !EffectsGraph.active
        ) {
            if (this.puller == null) {
                startLocalViaRenderer(peerTrack)
            }
            return
        }
        if (this.directLocalPreview || this.graphLocalPreview) {
            logNotApplied(method)
        }
    }

    private fun logNotApplied(method: String) {
        if (this.loggedNotApplied) return
        this.loggedNotApplied = true
        SdkLog.w(TAG, "$method is not applied to the pre-call or effects preview of your camera")
    }

    private fun startLocalViaRenderer(track: PeerVideoTrack) {
        SdkLog.i(TAG, "local camera now drawn by the renderer (mirror/scaling set)")
        unregisterDirectLocalPreview()
        startPuller(track, null)
    }

    fun addTrack(videoTrack: VideoTrack?) {
        // Events default to null and are only used if this call ends up initializing the renderer.
        SdkLog.d(TAG, "addTrack(track=${if (videoTrack == null) "null" else "<set>"}) -> delegating")
        addTrack(videoTrack, null)
    }

    fun addTrack(
        videoTrack: VideoTrack?,
        rendererEvents: RendererCommon.RendererEvents?,
    ) {
        SdkLog.d(
            TAG,
            "addTrack(track=${if (videoTrack == null) "null" else "<set>"}, events=${rendererEvents != null})",
        )
        // LocalPreviewVideoTrack is tested before PeerVideoTrack. Any other non-null track goes
        // the addSink route.
        when {
            videoTrack == null -> SdkLog.w(TAG, "addTrack(null) — ignoring")
            videoTrack is LocalPreviewVideoTrack -> addLocalPreviewTrack(videoTrack)
            videoTrack !is PeerVideoTrack -> addSinkTrack(videoTrack, rendererEvents)
            else -> {
                val existingTrack = this.attachedTrack
                // A track matches when peerId and isShare are both equal. For example, the same
                // peer switching from camera to share counts as a new track and stops the old
                // producer.
                val sameAsExisting = existingTrack != null &&
                    existingTrack.peerId == videoTrack.peerId &&
                    existingTrack.isShare == videoTrack.isShare
                if (this.attachedTrack != null && !sameAsExisting) {
                    stopPullerInternal()
                    unregisterDirectLocalPreview()
                }
                this.attachedTrack = videoTrack

                // The local, non-share camera can skip the renderer, unless mirror or scaling was
                // requested or the graph is active.
                val isLocalAndElectDirectPath = !videoTrack.isShare &&
                    LocalPeerRegistry.matches(videoTrack.peerId)
                when {
                    isLocalAndElectDirectPath && EffectsGraph.active -> {
                        releaseRendererForPreview()
                        attachLocalPreview()
                    }
                    isLocalAndElectDirectPath && !this.localViaRenderer -> {
                        releaseRendererForPreview()
                        registerDirectLocalPreview()
                    }
                    else -> {
                        unregisterDirectLocalPreview()
                        // If the same peer's puller is already running, startPuller returns
                        // without restarting it.
                        startPuller(videoTrack, rendererEvents)
                    }
                }
            }
        }
    }

    private fun addSinkTrack(
        videoTrack: VideoTrack,
        rendererEvents: RendererCommon.RendererEvents?,
    ) {
        // The sink becomes the view's only producer, so a puller or preview path it showed ends.
        stopPullerInternal()
        unregisterDirectLocalPreview()
        // Clearing this stops useRendererForLocal from acting on a stale peer.
        this.attachedTrack = null
        if (!initialized) {
            try {
                // A queued release must run first, or it would tear this init down.
                pendingRelease?.get()
                init(RendererBootstrap.eglContext, rendererEvents)
                initialized = true
            } catch (exception: Throwable) {
                SdkLog.e(TAG, "init() threw for addSink path", exception)
                // If init fails, the sink fields stay as they were and nothing is queued.
                return
            }
        }
        // The previous track is captured before the field changes, so the queued task receives
        // both the old and the new track.
        val oldSinkTrack = this.sinkTrack
        this.sinkTrack = videoTrack
        sinkExecutor.execute(DispatchRunnable(oldSinkTrack, videoTrack, this, 23))
    }

    /** Moves this view's sink from [oldSinkTrack] to [videoTrack]; runs on the sink executor. */
    fun swapSinks(oldSinkTrack: VideoTrack?, videoTrack: VideoTrack) {
        try {
            // The identity check skips removing the sink when the same track is passed again.
            if (oldSinkTrack != null && oldSinkTrack !== videoTrack) {
                oldSinkTrack.removeSink(this)
            }
            videoTrack.addSink(this)
            SdkLog.i(TAG, "addSink attached native VideoTrack")
        } catch (exception: Throwable) {
            SdkLog.e(TAG, "addSink/removeSink threw", exception)
        }
    }

    private fun addLocalPreviewTrack(localPreviewVideoTrack: LocalPreviewVideoTrack) {
        stopPullerInternal()
        this.attachedTrack = null
        // A preview whose camera is not open drops any preview path and draws nothing. The
        // renderer stays initialized in that case.
        if (!localPreviewVideoTrack.rendersCamera()) {
            SdkLog.w(
                TAG,
                "addTrack(local preview) — its camera is not open " +
                    "(ended=${localPreviewVideoTrack.owner.isEnded}), drawing nothing",
            )
            unregisterDirectLocalPreview()
            return
        }
        SdkLog.i(TAG, "addTrack(local preview) graph=${EffectsGraph.active}")
        // Mirror and scaling were requested, but this preview cannot honour them, so a warning is
        // logged once.
        if (this.localViaRenderer) {
            logNotApplied("setMirror/setScalingType")
        }
        releaseRendererForPreview()
        if (EffectsGraph.active) {
            // The direct path is left first, so Camera2 and the graph never hold the surface
            // together.
            if (this.directLocalPreview) { unregisterDirectLocalPreview() }
            attachLocalPreview()
            return
        }
        // The graph preview is detached before Camera2 takes the surface.
        detachLocalPreview()
        registerDirectLocalPreview()
    }

    private fun registerDirectLocalPreview() {
        // Calling this again while the direct path is active does nothing.
        if (this.directLocalPreview) return
        SdkLog.i(TAG, "switching to direct Camera2 → SurfaceView preview path")
        this.directLocalPreview = true
        holder.addCallback(previewHolderCallback)
        val surface = holder.surface
        // If the surface is not valid yet, surfaceCreated registers it later.
        if (surface != null && surface.isValid) {
            LocalPreviewSurface.set(holder.surface)
        }
    }

    private fun unregisterDirectLocalPreview() {
        // Leaving the direct path also leaves the graph path, so callers use this one call to drop
        // either preview.
        detachLocalPreview()
        if (!this.directLocalPreview) return
        SdkLog.i(TAG, "leaving direct Camera2 preview path")
        this.directLocalPreview = false
        try {
            holder.removeCallback(previewHolderCallback)
        } catch (ignored: Throwable) {
        }
        LocalPreviewSurface.clearIf(holder.surface)
    }

    private fun startPuller(
        peerTrack: PeerVideoTrack,
        rendererEvents: RendererCommon.RendererEvents?,
    ) {
        if (!initialized) {
            try {
                // The same rule as in addSinkTrack applies here: wait for any queued release
                // before init.
                pendingRelease?.get()
                init(RendererBootstrap.eglContext, rendererEvents)
                initialized = true
                SdkLog.i(TAG, "init renderer for peer=${peerTrack.peerId} share=${peerTrack.isShare}")
            } catch (exception: Throwable) {
                SdkLog.e(TAG, "SurfaceViewRenderer.init() threw", exception)
                return
            }
        }
        // A running puller is kept, so rendererEvents passed now are ignored unless init ran
        // above.
        if (this.puller != null) return
        SdkLog.i(TAG, "addTrack peer=${peerTrack.peerId} share=${peerTrack.isShare}")
        val puller = VideoFramePuller(peerTrack.peerId, peerTrack.isShare, this.frameSink)
        puller.start()
        this.puller = puller
    }

    private fun stopPullerInternal() {
        if (this.puller != null) {
            // The log reads attachedTrack before callers clear it. Calling this again with no
            // puller does nothing.
            SdkLog.d(TAG, "stopPullerInternal stopping puller peer=${this.attachedTrack?.peerId}")
        }
        this.puller?.stop()
        this.puller = null
    }

    /**
     * Unlike releaseSurfaceViewRenderer, this keeps the renderer initialized so a new track can
     * attach without a new init.
     */
    fun removeTrack() {
        SdkLog.d(TAG, "removeTrack()")
        stopPullerInternal()
        unregisterDirectLocalPreview()
        this.attachedTrack = null
        val oldSinkTrack = this.sinkTrack
        this.sinkTrack = null
        if (oldSinkTrack != null) {
            // The last frame is cleared only when a native sink was showing.
            clearImage()
            // The detach is queued behind any pending sink swap, so it runs after the attach it
            // undoes.
            sinkExecutor.execute {
                try {
                    oldSinkTrack.removeSink(this)
                } catch (ignored: Throwable) {
                }
            }
        }
    }

    /**
     * A puller already running keeps its old sink until it is restarted.
     */
    fun setFrameSink(frameSink: FrameSink) {
        SdkLog.d(TAG, "setFrameSink(${frameSink.javaClass.kotlin.simpleName})")
        this.frameSink = frameSink
    }

    override fun setMirror(mirror: Boolean) {
        super.setMirror(mirror)
        // The renderer path switch is moved to the main thread. setScalingType below does it on
        // the caller's thread.
        onMain {
            useRendererForLocal("setMirror")
        }
    }

    override fun setScalingType(scalingType: RendererCommon.ScalingType) {
        super.setScalingType(scalingType)
        useRendererForLocal("setScalingType")
    }

    fun releaseSurfaceViewRenderer() {
        SdkLog.d(TAG, "releaseSurfaceViewRenderer()")
        stopPullerInternal()
        unregisterDirectLocalPreview()
        this.attachedTrack = null
        val oldSinkTrack = this.sinkTrack
        this.sinkTrack = null
        // Sink detach and renderer release both run on the sink executor, in that order.
        val wasInitialized = this.initialized
        // The flag is cleared now rather than in the queued task, so an addTrack right after this
        // calls init again and waits on pendingRelease.
        this.initialized = false
        pendingRelease = sinkExecutor.submit {
            releaseRendererSink(oldSinkTrack, this, wasInitialized)
        }
    }

    companion object {
        private const val TAG = "Compat.VideoView"

        /**
         * The block posted from onMain runs through this helper.
         */
        private fun runBlock(block: () -> Unit) {
            block()
        }

        private fun releaseRendererSink(
            oldSinkTrack: VideoTrack?,
            view: VideoView,
            wasInitialized: Boolean,
        ) {
            // The sink is removed before release so the track stops delivering frames to this view
            // first. Failures are ignored so the release still runs.
            if (oldSinkTrack != null) {
                try {
                    oldSinkTrack.removeSink(view)
                } catch (ignored: Throwable) {
                }
            }
            // release() runs only if the renderer was initialized when the release was queued.
            if (wasInitialized) {
                try {
                    view.release()
                } catch (exception: Throwable) {
                    SdkLog.w(TAG, "release() threw", exception)
                }
            }
        }
    }
}
