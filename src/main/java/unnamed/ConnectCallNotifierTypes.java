/*
 * Holds small shared types: one-method callback interfaces, marker interfaces, plain data holders,
 * enums and a few helpers. CloseableRef is a reference count that its clones share through a
 * one-element array; the last close also closes the value. ScaleMath computes an aspect-preserving
 * fit factor from sizes packed into a long. EncoderRegistry keeps the latest encoder for each
 * type. The other holders only store what their constructors receive.
 */
package unnamed;

import android.app.NotificationManager;
import android.content.ClipDescription;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Size;
import android.view.inputmethod.InputContentInfo;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

// The one-method interfaces ConnectCallNotifier implements; each instance serves the one its code
// stands for.
interface ValueConverter {
    Object toWritableArray(Object value);

    JsReturnType getReturnType();
}

interface DescriptorFactory {
    NamedDescriptor createDescriptor(Object value, String name);
}

interface ScaleCalculator {
    long minScale(long srcSize, long dstSize);
}

interface ReleaseHook {
    void onDestroyHook(HookTarget target);
}

interface RecordFactory {
    NamedValue createFlagsRecord(Object value, String name);
}

interface InstanceProvider {
    Object get();
}

interface BrandReader {
    String getBrand(BrandCarrier carrier);
}

interface OperationSource {
    void unsupportedOperation();
}

interface BufferFactory {
    FrameBuffer createUnsupported(int width, int height);
}

interface SinkBinder {
    void bindUnsupported(FrameSink sink);
}

interface CommitContentListener {
    boolean onCommitContent(ContentCommit commit, int flags, Bundle opts);
}

// Named only in signatures here.
interface CreationContext {
}

interface CreationOptions {
}

interface OutputStateCallback {
}

interface DynamicRangeResolver {
}

interface OwnerWrapper {
}

interface SurfaceTracker {
}

interface FrameBuffer {
}

interface HookTarget {
}

interface FrameSink {
}

/**
 * A counted reference to a shared value: clones share one count, and the value is closed (if it
 * is Closeable) when the last reference closes.
 */
final class CloseableRef {
    private final Object value;
    /**
     * The count lives in a one-element array so every clone shares and changes the same slot, and
     * locking on that array guards it across clones. A fresh chain from the public constructor
     * starts at 1.
     */
    private final int[] count;
    /**
     * Each reference has its own flag, guarded by its own lock, so closing one clone never marks
     * the others closed.
     */
    private boolean closed;

    CloseableRef(Object value) {
        this(value, new int[] {1});
    }

    private CloseableRef(Object value, int[] count) {
        this.value = value;
        this.count = count;
    }

    /**
     * A null reference counts as invalid rather than throwing.
     */
    static boolean isValid(CloseableRef ref) {
        return ref != null && ref.isOpen();
    }

    private synchronized boolean isOpen() {
        return !closed;
    }

    Object get() {
        return value;
    }

    /**
     * Example: one reference (count 1) cloned twice gives count 3. Closing the original and one
     * clone leaves 1, and only the third close reaches the value. Cloning a closed or null
     * reference returns null and leaves the count unchanged.
     */
    static CloseableRef cloneOrNull(CloseableRef ref) {
        if (!isValid(ref)) {
            return null;
        }
        synchronized (ref.count) {
            ref.count[0]++;
        }
        return new CloseableRef(ref.value, ref.count);
    }

    static void closeSafely(CloseableRef ref) {
        if (ref != null) {
            ref.close();
        }
    }

    void close() {
        synchronized (this) {
            // A second close of the same reference returns here, so it cannot decrement the shared
            // count twice.
            if (closed) {
                return;
            }
            closed = true;
        }
        synchronized (count) {
            // Pre-decrement: reaching 0 means this was the last open reference, and only then is
            // the value released.
            if (--count[0] > 0) {
                return;
            }
        }
        // A value that is not Closeable is simply dropped, with no release step.
        if (value instanceof Closeable) {
            try {
                ((Closeable) value).close();
            } catch (IOException ignored) {
                // Nobody waits on the release of the last reference; a failing close loses nothing.
            }
        }
    }
}

final class RefHolder {
    CloseableRef ref;
}

enum OutputKind {
    DEFAULT, PRIMARY, SECONDARY, API35_PRIMARY, API35_SECONDARY
}

interface OutputConfig {
}

final class TypedOutputConfig implements OutputConfig {
    final Size initialSurfaceSize;
    final int surfaceGroupId;
    final String physicalCameraId;
    final OutputKind kind;
    final DynamicRangeResolver dynamicRangeResolver;
    final OutputStateCallback stateCallback;
    final OwnerWrapper ownerWrapper;
    final SurfaceTracker surfaceTracker;

    /**
     * The EmptyDefaults argument is accepted but not stored; every other argument maps one-to-one
     * onto a field.
     */
    TypedOutputConfig(Size initialSurfaceSize, int surfaceGroupId, String physicalCameraId, OutputKind kind, DynamicRangeResolver dynamicRangeResolver, OutputStateCallback stateCallback, OwnerWrapper ownerWrapper, SurfaceTracker surfaceTracker, EmptyDefaults defaults) {
        this.initialSurfaceSize = initialSurfaceSize;
        this.surfaceGroupId = surfaceGroupId;
        this.physicalCameraId = physicalCameraId;
        this.kind = kind;
        this.dynamicRangeResolver = dynamicRangeResolver;
        this.stateCallback = stateCallback;
        this.ownerWrapper = ownerWrapper;
        this.surfaceTracker = surfaceTracker;
    }
}

/**
 * Same fields as TypedOutputConfig except the OutputKind.
 */
final class DefaultOutputConfig implements OutputConfig {
    final Size initialSurfaceSize;
    final int surfaceGroupId;
    final String physicalCameraId;
    final DynamicRangeResolver dynamicRangeResolver;
    final OutputStateCallback stateCallback;
    final OwnerWrapper ownerWrapper;
    final SurfaceTracker surfaceTracker;

    DefaultOutputConfig(Size initialSurfaceSize, int surfaceGroupId, String physicalCameraId, DynamicRangeResolver dynamicRangeResolver, OutputStateCallback stateCallback, OwnerWrapper ownerWrapper, SurfaceTracker surfaceTracker, EmptyDefaults defaults) {
        this.initialSurfaceSize = initialSurfaceSize;
        this.surfaceGroupId = surfaceGroupId;
        this.physicalCameraId = physicalCameraId;
        this.dynamicRangeResolver = dynamicRangeResolver;
        this.stateCallback = stateCallback;
        this.ownerWrapper = ownerWrapper;
        this.surfaceTracker = surfaceTracker;
    }
}

// Marks the constructor call that takes the defaults for the parameters it leaves out.
final class EmptyDefaults {
    static final EmptyDefaults INSTANCE = new EmptyDefaults();
}

final class CheckFailures {
    /**
     * Always throws IllegalStateException with the given message, so control never returns to the
     * caller.
     */
    static void fail(String message) {
        throw new IllegalStateException(message);
    }
}

final class NullChecks {
    /**
     * Always throws NullPointerException with the given message.
     */
    static void fail(String message) {
        throw new NullPointerException(message);
    }
}

enum BorderStyle {
    SOLID, DASHED, DOTTED
}

abstract class UseCase {
}

final class PreviewUseCase extends UseCase {
}

final class ImageCaptureUseCase extends UseCase {
}

final class ImageAnalysisUseCase extends UseCase {
}

final class StreamSharingUseCase extends UseCase {
}

// Only VideoCaptureSupport tests for this type; the use case callers test the others themselves.
final class VideoCaptureUseCase extends UseCase {
}

enum UseCaseType {
    PREVIEW, IMAGE_CAPTURE, IMAGE_ANALYSIS, VIDEO_CAPTURE, STREAM_SHARING, UNDEFINED
}

final class VideoCaptureSupport {
    static boolean isVideoCapture(UseCase useCase) {
        // VideoCaptureUseCase is final, so this is an exact class test. A null use case gives
        // false.
        return useCase instanceof VideoCaptureUseCase;
    }
}

interface BrandCarrier {
}

final class BrandedEntry implements BrandCarrier {
    String brand;
}

/** Keeps the encoder registered for each type; a later registration of a type replaces it. */
final class EncoderRegistry {
    /**
     * Keys match by exact class, so a subclass does not find its superclass's encoder.
     */
    final Map<Class<?>, Object> encoders = new HashMap<>();

    void register(Class<?> type, Object encoder) {
        encoders.put(type, encoder);
    }
}

final class ScaleMath {
    // Sizes pack width in the high and height in the low 32 bits, each a float. The factor is the
    // largest that fits the source inside the destination while keeping its aspect ratio.
    static float fitScale(long srcSize, long dstSize) {
        // The shift brings the width bits down before the int cast. Example: source 200x100 and
        // destination 100x100 give widthScale 0.5 and heightScale 1.0, so the factor is 0.5 and
        // the result is 100x50.
        float widthScale = Float.intBitsToFloat((int) (dstSize >> 32)) / Float.intBitsToFloat((int) (srcSize >> 32));
        // The int cast keeps only the low 32 bits, the height. A zero source dimension gives
        // Infinity under float division, or NaN when the destination one is zero too.
        float heightScale = Float.intBitsToFloat((int) dstSize) / Float.intBitsToFloat((int) srcSize);
        // If either ratio is NaN, Math.min returns NaN.
        return Math.min(widthScale, heightScale);
    }
}

final class ScaleMathEncoder {
    static final ScaleMathEncoder INSTANCE = new ScaleMathEncoder();
}

final class VideoCaptureSupportEncoder {
    static final VideoCaptureSupportEncoder INSTANCE = new VideoCaptureSupportEncoder();
}

interface NamedValue {
}

interface NamedDescriptor {
}

// The callers' constructor is Kotlin's defaults form: the last int marks (bits 1-5, 7, 8) the
// parameters that take their defaults, here all but the name and the value, so only those two are
// kept.
final class StringNamedValue implements NamedValue {
    final String name;
    final String value;

    /**
     * p1 to p5, p7, p8 and defaultsMask are accepted but never read.
     */
    StringNamedValue(String name, Object p1, Object p2, Object p3, Object p4, Object p5, String value, Object p7, Object p8, int defaultsMask) {
        this.name = name;
        this.value = value;
    }
}

final class DescriptorEntry implements NamedDescriptor {
    final String name;
    final StringHolder value;

    /**
     * Same shape as StringNamedValue, with the value wrapped in a StringHolder.
     */
    DescriptorEntry(String name, Object p1, Object p2, Object p3, Object p4, Object p5, StringHolder value, Object p7, Object p8, int defaultsMask) {
        this.name = name;
        this.value = value;
    }
}

final class StringHolder {
    final String value;

    StringHolder(String value) {
        this.value = value;
    }
}

enum JsReturnType {
    INT_ARRAY
}

final class WallClock {
}

enum EventPriority {
    DEFAULT, HIGHEST, VERY_LOW
}

enum ScheduleFlag {
    DEVICE_IDLE
}

final class PriorityTiming {
    final long delta;
    final long maxAllowedDelay;
    final Set<?> flags;

    PriorityTiming(long delta, long maxAllowedDelay, Set<?> flags) {
        this.delta = delta;
        this.maxAllowedDelay = maxAllowedDelay;
        this.flags = flags;
    }
}

final class PrioritySchedule {
    final WallClock clock;
    final Map<EventPriority, PriorityTiming> timings;

    PrioritySchedule(WallClock clock, Map<EventPriority, PriorityTiming> timings) {
        this.clock = clock;
        this.timings = timings;
    }
}

final class ContentCommit {
    Object contentInfo;
}

/** The committed content as the input method describes it. */
final class ContentInfoImpl {
    private final InputContentInfo info;

    ContentInfoImpl(InputContentInfo info) {
        this.info = info;
    }

    /**
     * Asks the input method for temporary read access to the content URI, which InputContentInfo
     * requires before the content can be read.
     */
    void requestPermission() {
        info.requestPermission();
    }

    /**
     * Returns the wrapped InputContentInfo typed as Object, so callers must cast it.
     */
    Object getInputContentInfo() {
        return info;
    }

    ClipDescription getDescription() {
        return info.getDescription();
    }

    Uri getContentUri() {
        return info.getContentUri();
    }

    Uri getLinkUri() {
        return info.getLinkUri();
    }
}

final class NotificationHelper {
    final NotificationManager notificationManager;

    NotificationHelper(Context context) {
        // Looks up the manager by class, the same way CompatNotifier does.
        notificationManager = context.getSystemService(NotificationManager.class);
    }
}
