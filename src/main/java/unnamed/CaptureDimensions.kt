package unnamed

/**
 * A camera capture size and frame rate: the configured default profile
 * (VideoSDK.defaultCameraCaptureDims) or the size a running capture pushes
 * after rotation (CameraCapture.pushedDims). Callers destructure it as
 * (width, height, frameRate).
 */
data class CaptureDimensions(val width: Int, val height: Int, val frameRate: Int)
