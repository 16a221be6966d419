// Stand-in for androidx.camera.video.internal.compat.quirk.MediaCodecDefaultDataSpaceQuirk
// (camera-video), which only Google's repository serves: the quirk's class, looked up by class in
// a device quirk registry.
package androidx.camera.video.internal.compat.quirk;

public class MediaCodecDefaultDataSpaceQuirk {
}
