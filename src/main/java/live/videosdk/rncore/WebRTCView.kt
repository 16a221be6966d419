package live.videosdk.rncore

import android.content.Context
import android.content.res.Configuration
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Build
import android.view.Surface
import android.view.SurfaceHolder
import android.view.ViewGroup
import android.view.WindowManager
import kotlin.math.roundToInt
import live.videosdk.rtc.android.VideoView
import videosdk.org.webrtc.RendererCommon

/**
 * A native video surface for one stream: a [VideoView] added as a child and bound to the video
 * track that BridgeRegistry resolves for the requested stream URL.
 *
 * Binding happens when the view is attached to a window ([onAttachedToWindow]) and when its
 * surface is created (`surfaceCreated`). Both feed one idempotent [bindIfPossible]; a failed
 * bind leaves the URL unbound so a later attempt, or [retryBind], can try again.
 *
 * The child is laid out from the current frame geometry: `contain` fits it centered inside the
 * host, while geometry seeded from a local camera track is center-cropped.
 */
internal class WebRTCView(context: Context) : ViewGroup(context) {
  /** The renderer child; this view lays it out itself from the frame geometry. */
  private val videoView = VideoView(context)
  /**
   * The URL the caller last asked for; boundUrl is set only after addTrack succeeds, so the two
   * differ while a bind is pending or has failed.
   */
  private var requestedUrl: String? = null
  private var boundUrl: String? = null
  private var surfaceAlive: Boolean = false
  /**
   * One-way: once set by releaseView, bindIfPossible always returns early.
   */
  private var released: Boolean = false
  private var scalingType: RendererCommon.ScalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL

  // Frame geometry, written from the renderer's frame callback and read during layout, guarded
  // by [layoutSyncRoot]. A zero size means no geometry is known yet. previewGeometrySeeded marks
  // geometry taken from a local camera track before its first frame; the frame callback clears it.
  private val layoutSyncRoot = Any()
  internal var frameWidth = 0
  internal var frameHeight = 0
  internal var frameRotation = 0
  internal var previewGeometrySeeded = false
  private var previewUrl: String? = null

  private val rendererEvents = object : RendererCommon.RendererEvents {
    override fun onFirstFrameRendered() {}

    override fun onFrameResolutionChanged(videoWidth: Int, videoHeight: Int, rotation: Int) {
      val changed = synchronized(layoutSyncRoot) {
        // A seeded flag counts as a change even when the sizes match, so the first real frame
        // moves the child from the center-crop layout back to full bounds.
        val differs = videoWidth != frameWidth ||
          videoHeight != frameHeight ||
          rotation != frameRotation ||
          previewGeometrySeeded
        frameWidth = videoWidth
        frameHeight = videoHeight
        frameRotation = rotation
        previewGeometrySeeded = false
        differs
      }
      // Re-lay out only when the frame geometry changed.
      if (changed) post { requestVideoViewLayout() }
    }
  }

  init {
    addView(videoView)
    clipChildren = true
    videoView.setScalingType(scalingType)
    videoView.holder.addCallback(object : SurfaceHolder.Callback {
      override fun surfaceCreated(holder: SurfaceHolder) { surfaceAlive = true; bindIfPossible() }
      override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
      override fun surfaceDestroyed(holder: SurfaceHolder) { surfaceAlive = false; unbind() }
    })
  }

  fun setStreamUrl(url: String?) {
    // The same URL is a no-op even when unbound; use retryBind to try again.
    if (requestedUrl == url) return
    requestedUrl = url
    unbind()
    // Drops the old stream's geometry so the host is filled until the new stream reports its own.
    clearFrameGeometry()
    bindIfPossible()
  }

  /**
   * Re-attempt the bind for the URL last passed to [setStreamUrl]. A URL that is already bound
   * is left untouched.
   */
  fun retryBind() {
    bindIfPossible()
  }

  fun setObjectFit(objectFit: String?) {
    val next = if (objectFit == "contain") RendererCommon.ScalingType.SCALE_ASPECT_FIT else RendererCommon.ScalingType.SCALE_ASPECT_FILL
    synchronized(layoutSyncRoot) {
      // Returning inside the lock leaves the function, so an unchanged fit skips the re-layout.
      if (scalingType == next) return
      scalingType = next
    }
    videoView.setScalingType(next)
    requestVideoViewLayout()
  }

  fun setMirror(mirror: Boolean) {
    videoView.setMirror(mirror)
    requestVideoViewLayout()
  }

  fun setZOrder(zOrder: Int) {
    videoView.setZOrderMediaOverlay(zOrder != 0)
  }

  /**
   * Drop the binding, release the renderer and remove it from this view. The view never binds
   * again afterwards.
   */
  fun releaseView() {
    released = true
    unbind()
    // A failing release is swallowed so the child is still removed.
    runCatching { videoView.releaseSurfaceViewRenderer() }
    removeView(videoView)
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    bindIfPossible()
  }

  /**
   * Bind the requested stream once the view is not released, its surface exists, it is attached
   * to a window and the track can be resolved.
   */
  private fun bindIfPossible() {
    // The surface and attach callbacks arrive in either order; whichever comes last performs the
    // bind.
    if (released || !surfaceAlive || !isAttachedToWindow) return
    val url = requestedUrl ?: return
    // An unchanged URL with a bound track is complete here.
    if (boundUrl == url) return

    // An unresolvable track leaves boundUrl unset, so a later retryBind can still bind it.
    val track = BridgeRegistry.resolveVideoTrack(url) ?: return
    // A failed bind is swallowed and leaves boundUrl unset, so the next attempt retries the URL.
    runCatching {
      videoView.addTrack(track, rendererEvents)
    }.onSuccess {
      boundUrl = url
      runCatching { videoView.clearImage() }
      adoptPreviewGeometry(url)
    }
  }

  private fun unbind() {
    // Without a bound track there is nothing to remove, so repeated calls are harmless.
    if (boundUrl == null) return
    runCatching { videoView.removeTrack() }
    runCatching { videoView.clearImage() }
    boundUrl = null
  }

  /** Re-lay out the renderer child at the host's current geometry. */
  internal fun requestVideoViewLayout() {
    videoView.requestLayout()
    if (!isInLayout) {
      // Outside a layout pass, the child is placed at once from this view's current bounds instead
      // of waiting for the next pass.
      onLayout(false, left, top, right, bottom)
    }
  }

  private fun displayRotationDegrees(): Int {
    val rotation = runCatching {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // A null display falls back to the WindowManager rotation.
        context.display?.rotation ?: legacyDisplayRotation()
      } else {
        legacyDisplayRotation()
      }
    }.getOrDefault(Surface.ROTATION_0)
    return when (rotation) {
      Surface.ROTATION_90 -> 90
      Surface.ROTATION_180 -> 180
      Surface.ROTATION_270 -> 270
      else -> 0
    }
  }

  @Suppress("DEPRECATION")
  private fun legacyDisplayRotation(): Int =
    (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.rotation

  private fun previewRotation(cameraId: String?): Int {
    val sensor = runCatching {
      val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
      // This return leaves previewRotation with 0 when no camera id is given and none exist. A
      // null id uses the first camera.
      val id = cameraId ?: manager.cameraIdList.firstOrNull() ?: return 0
      manager.getCameraCharacteristics(id).get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
    }.getOrDefault(0)
    // Adding 360 keeps the result non-negative: sensor 0 with display 270 gives 90, and sensor 90
    // with display 0 gives 90.
    return (sensor - displayRotationDegrees() + 360) % 360
  }

  private fun adoptPreviewGeometry(url: String) {
    val trackId = StreamToken.parseTrackId(url) ?: return
    val local = BridgeRegistry.customTrack(trackId) ?: return
    val width = local.width
    val height = local.height
    // Tracks without a positive size are not seeded, so layout waits for real frames.
    if (width <= 0 || height <= 0) return
    val rotation = previewRotation(local.cameraId)
    synchronized(layoutSyncRoot) {
      frameWidth = width
      frameHeight = height
      frameRotation = rotation
      previewGeometrySeeded = true
    }
    // The renderer's first real frame resolution later replaces this seeded geometry.
    previewUrl = url
    post { requestVideoViewLayout() }
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    // Re-seed the preview geometry, since the display rotation may have changed. Once real frames
    // report the geometry, they are left to tell of the new one.
    val url = previewUrl ?: return
    if (!synchronized(layoutSyncRoot) { previewGeometrySeeded }) return
    adoptPreviewGeometry(url)
  }

  private fun layoutCenterCropped(width: Int, height: Int, sourceRatio: Float) {
    if (sourceRatio <= 0f) {
      videoView.layout(0, 0, width, height)
      return
    }
    // For a 1080x1920 host (0.5625) and a 16:9 source (1.78), the child is 3413x1920 with left at
    // -1166.
    val hostRatio = width.toFloat() / height.toFloat()
    val childWidth: Int
    val childHeight: Int
    if (sourceRatio > hostRatio) {
      // coerceAtLeast stops rounding from leaving the child narrower than the host.
      childWidth = (height * sourceRatio).roundToInt().coerceAtLeast(width)
      childHeight = height
    } else {
      childWidth = width
      childHeight = (width / sourceRatio).roundToInt().coerceAtLeast(height)
    }
    // Center the oversized child; the clipping parent trims the overflow.
    val left = (width - childWidth) / 2
    val top = (height - childHeight) / 2
    videoView.layout(left, top, left + childWidth, top + childHeight)
  }

  /**
   * Lay out the renderer child: centered fit for `contain`, center-crop for seeded preview
   * geometry, otherwise the full host bounds.
   */
  override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
    val width = r - l
    val height = b - t
    // A zero-sized host collapses the child.
    if (width == 0 || height == 0) {
      videoView.layout(0, 0, 0, 0)
      return
    }
    val liveWidth: Int
    val liveHeight: Int
    val liveRotation: Int
    val liveFit: RendererCommon.ScalingType
    val seeded: Boolean
    synchronized(layoutSyncRoot) {
      liveWidth = frameWidth
      liveHeight = frameHeight
      liveRotation = frameRotation
      liveFit = scalingType
      seeded = previewGeometrySeeded
    }
    // No frame geometry yet: fill the parent completely.
    if (liveWidth == 0 || liveHeight == 0) { videoView.layout(0, 0, width, height); return }
    // Float division: integer division would floor the ratio.
    val sourceWidth = if (liveRotation % 180 == 0) liveWidth else liveHeight
    val sourceHeight = if (liveRotation % 180 == 0) liveHeight else liveWidth
    val sourceRatio = sourceWidth / sourceHeight.toFloat()
    if (liveFit == RendererCommon.ScalingType.SCALE_ASPECT_FIT) {
      val displayedSize = RendererCommon.getDisplaySize(liveFit, sourceRatio, width, height)
      val left = (width - displayedSize.x) / 2
      val top = (height - displayedSize.y) / 2
      videoView.layout(left, top, left + displayedSize.x, top + displayedSize.y)
      return
    }
    // Preview-seeded geometry is center-cropped here; geometry reported by real frames is left
    // to the renderer's own scaling.
    if (seeded) {
      layoutCenterCropped(width, height, sourceRatio)
      return
    }
    videoView.layout(0, 0, width, height)
  }

  private fun clearFrameGeometry() {
    synchronized(layoutSyncRoot) {
      frameWidth = 0
      frameHeight = 0
      frameRotation = 0
      previewGeometrySeeded = false
    }
    // Forgetting previewUrl stops a configuration change from re-seeding the previous stream.
    previewUrl = null
    requestVideoViewLayout()
  }
}
