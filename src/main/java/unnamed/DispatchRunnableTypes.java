package unnamed;

import android.media.MediaCodecInfo;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.AttachedSurfaceControl;
import android.view.SurfaceControl;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.KeyEvent;
import android.window.SurfaceSyncGroup;

import java.util.AbstractList;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

// The types DispatchRunnable's kinds work on, grouped by the kind that first needs them.

// ── Shared ──────────────────────────────────────────────────────────────────────────────────

/** Android logging under the tags the tasks pass. */
final class AppLog {
    private AppLog() {
    }

    static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    static void debug(String tag, String message) {
        Log.d(tag, message);
    }
}

/** Runs each task at once on the calling thread. */
enum DirectExecutor implements Executor {
    INSTANCE;

    @Override
    public void execute(Runnable command) {
        command.run();
    }
}

// ── Futures (kinds 2, 11, 15, 16) ──────────────────────────────────────────────────────────────

/** A result that arrives later; listeners run on their executor once it is there. */
interface ResultFuture extends Future<Object> {
    void addListener(Runnable listener, Executor executor);
}

/** Marks a cancelled BaseFuture: its value is then an instance of this class. */
final class CancelledState {
}

/**
 * A future completed once from outside by set, setException or cancel. value is null while
 * pending, then the result, a CancelledState, or the thrown error in a wrapper.
 */
class BaseFuture implements ResultFuture {
    private record Thrown(Throwable error) {
    }

    volatile Object value;
    private boolean done;
    private final List<Runnable> listeners = new ArrayList<>();

    boolean set(Object result) {
        return complete(result);
    }

    boolean setException(Throwable error) {
        return complete(new Thrown(error));
    }

    boolean setResult(CommandResult result) {
        return complete(result);
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return complete(new CancelledState());
    }

    private boolean complete(Object outcome) {
        List<Runnable> toRun;
        synchronized (this) {
            if (done) {
                return false;
            }
            done = true;
            value = outcome;
            notifyAll();
            toRun = new ArrayList<>(listeners);
            listeners.clear();
        }
        // Outside the lock, so a listener may read this future from any thread.
        for (Runnable listener : toRun) {
            listener.run();
        }
        return true;
    }

    @Override
    public void addListener(Runnable listener, Executor executor) {
        Runnable task = () -> executor.execute(listener);
        synchronized (this) {
            if (!done) {
                listeners.add(task);
                return;
            }
        }
        task.run();
    }

    @Override
    public synchronized boolean isDone() {
        return done;
    }

    @Override
    public boolean isCancelled() {
        return value instanceof CancelledState;
    }

    @Override
    public Object get() throws InterruptedException, ExecutionException {
        synchronized (this) {
            while (!done) {
                wait();
            }
        }
        return outcome();
    }

    @Override
    public Object get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        long deadline = System.nanoTime() + unit.toNanos(timeout);
        synchronized (this) {
            while (!done) {
                long left = deadline - System.nanoTime();
                if (left <= 0) {
                    throw new TimeoutException();
                }
                TimeUnit.NANOSECONDS.timedWait(this, left);
            }
        }
        return outcome();
    }

    private Object outcome() throws ExecutionException {
        Object current = value;
        if (current instanceof CancelledState) {
            throw new CancellationException("Task was cancelled.");
        }
        if (current instanceof Thrown thrown) {
            throw new ExecutionException(thrown.error());
        }
        return current;
    }
}

/** The output future of a transform (kind 15) or of a task run before a result (kind 16). */
final class TransformFuture extends BaseFuture {
}

/** A future that failed when it was made; kind is the id its callers pass. */
final class FailedFuture extends BaseFuture {
    FailedFuture(int kind, Exception error) {
        setException(error);
    }
}

/** The cancellation signal of a FutureCompleter: resolved when its future is cancelled. */
final class ResolvableResult extends BaseFuture {
}

/** The future of a FutureCompleter; cancelling it resolves the completer's cancellation. */
final class CompleterFuture extends BaseFuture {
    final FutureCompleter completer;

    CompleterFuture(FutureCompleter completer) {
        this.completer = completer;
    }

    void setError(Exception error) {
        setException(error);
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        if (!super.cancel(mayInterruptIfRunning)) {
            return false;
        }
        if (completer.cancellation != null) {
            completer.cancellation.set(null);
        }
        return true;
    }
}

/** Maps a value in a future transform (kind 15). */
interface Mapper {
    Object apply(Object value);
}

/** Runs before a TransformFuture takes its result (kind 16). */
interface PreTask {
    void run();
}

final class FutureUtils {
    private FutureUtils() {
    }

    static ResultFuture immediate(CommandResult result) {
        BaseFuture future = new BaseFuture();
        future.set(result);
        return future;
    }

    /** Waits for the result without giving up on interrupts; the interrupt is restored after. */
    static Object getResult(ResultFuture future) throws ExecutionException {
        boolean interrupted = false;
        try {
            while (true) {
                try {
                    return future.get();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }
}

/** Makes a CompleterFuture and lets the resolver complete it through its completer. */
final class FutureAdapter {
    private FutureAdapter() {
    }

    static CompleterFuture getFuture(MultiCallback resolver) {
        FutureCompleter completer = new FutureCompleter();
        completer.cancellation = new ResolvableResult();
        CompleterFuture future = new CompleterFuture(completer);
        completer.future = future;
        completer.tag = resolver.getClass();
        try {
            Object tag = resolver.attachCompleter(completer);
            if (tag != null) {
                completer.tag = tag;
            }
        } catch (Exception e) {
            future.setError(e);
        }
        return future;
    }
}

final class FutureCallbacks {
    /** Told the outcome of a future once it completes. */
    interface Listener {
        void onSuccess(Object result);

        void onFailure(Throwable error);
    }

    private FutureCallbacks() {
    }

    /** Calls listener on executor with the result, or with the failure's cause. */
    static void addCallback(ResultFuture future, Listener listener, Executor executor) {
        future.addListener(() -> {
            Object result;
            try {
                result = FutureUtils.getResult(future);
            } catch (ExecutionException e) {
                listener.onFailure(e.getCause());
                return;
            } catch (RuntimeException | Error e) {
                listener.onFailure(e);
                return;
            }
            listener.onSuccess(result);
        }, executor);
    }

    /** A future with source's outcome; cancelling it leaves source running. */
    static ResultFuture nonCancellable(CompleterFuture source) {
        BaseFuture view = new BaseFuture();
        addCallback(source, new Listener() {
            @Override
            public void onSuccess(Object result) {
                view.set(result);
            }

            @Override
            public void onFailure(Throwable error) {
                if (error instanceof CancellationException) {
                    view.cancel(false);
                } else {
                    view.setException(error);
                }
            }
        }, DirectExecutor.INSTANCE);
        return view;
    }
}

// ── Kind 0 ──────────────────────────────────────────────────────────────────────────────────

/** Told of registry changes; implemented by whoever registers. */
interface RegistryListener {
}

/** Keeps each listener with the executor it is to be called on, in the order they were added. */
final class ListenerRegistry {
    final Map<RegistryListener, Executor> listeners = new LinkedHashMap<>();

    synchronized void addListener(Executor executor, RegistryListener listener) {
        listeners.put(listener, executor);
    }
}

// ── Kind 2: custom commands sent through a session controller ────────────────────────────────

/** The context the kind 2 constructor is given; the task does not keep it. */
final class SessionHost {
}

/** A session controller bound to the thread that made it. */
final class SessionController {
    private final Thread owner = Thread.currentThread();
    final SessionControllerImpl impl;

    SessionController(SessionControllerImpl impl) {
        this.impl = impl;
    }

    void checkThread() {
        if (Thread.currentThread() != owner) {
            throw new IllegalStateException("SessionController is used from a thread other than the one that made it");
        }
    }
}

/**
 * The connection of a controller to its session. Sent commands wait in sent until the session
 * answers by completing their future.
 */
final class SessionControllerImpl {
    boolean connected;
    CommandSet availableCommands = CommandSet.EMPTY;
    final Map<SessionCommand, BaseFuture> sent = new LinkedHashMap<>();

    boolean isConnected() {
        return connected;
    }

    ResultFuture sendCommand(SessionCommand command) {
        BaseFuture reply = new BaseFuture();
        sent.put(command, reply);
        return reply;
    }
}

/** The commands a session accepts. */
final class CommandSet {
    static final CommandSet EMPTY = new CommandSet();

    final Commands commands;

    CommandSet(SessionCommand... commands) {
        this.commands = new Commands(List.of(commands));
    }

    static final class Commands {
        private final List<SessionCommand> items;

        Commands(List<SessionCommand> items) {
            this.items = items;
        }

        Iterator iterate() {
            return items.iterator();
        }
    }
}

/** A session command; one made from an action name is a custom command (code 0). */
final class SessionCommand {
    final int commandCode;
    final String customAction;
    final Bundle customExtras;

    SessionCommand(String customAction, Bundle customExtras) {
        this.commandCode = 0;
        this.customAction = customAction;
        this.customExtras = customExtras;
    }
}

/** Action names that may be sent even when the session does not list them. */
final class CommandChecks {
    static final Set<String> PERMITTED = ConcurrentHashMap.newKeySet();

    private CommandChecks() {
    }

    static boolean isPermitted(String action) {
        return PERMITTED.contains(action);
    }
}

/** A session's answer to a command; 0 is success. */
final class CommandResult {
    final int resultCode;

    CommandResult(int resultCode) {
        this.resultCode = resultCode;
    }
}

/** Keeps the answer to the custom command named action. */
final class CommandCallback {
    final String action;
    volatile CommandResult result;

    CommandCallback(String action, byte unused) {
        this.action = action;
    }

    void onResult(CommandResult result) {
        this.result = result;
    }
}

/** Hands a command future's answer to its callback; a failed or cancelled future answers -1. */
final class FutureListener implements Runnable {
    final ResultFuture future;
    final CommandCallback callback;

    FutureListener(ResultFuture future, int kind, CommandCallback callback) {
        this.future = future;
        this.callback = callback;
    }

    @Override
    public void run() {
        CommandResult result;
        try {
            result = (CommandResult) FutureUtils.getResult(future);
        } catch (ExecutionException | CancellationException e) {
            result = new CommandResult(-1);
        }
        callback.onResult(result);
    }
}

// ── Kinds 3, 6, 7, 20: playback period tracking and analytics events ──────────────────────────

/** A media period; compared by identity. */
final class PeriodId {
}

/** Scratch period details passed along with a lookup. */
final class PeriodInfo {
}

/** Load details of a period event (kind 6). */
final class LoadInfo {
}

/** The player's view: its timeline and the period it plays now. */
final class PlayerState {
    Object timeline;
    PeriodId playingNow;

    Object currentTimeline() {
        return timeline;
    }
}

/** The queue of periods the player will play, head first. */
final class PeriodQueue extends ArrayDeque<PeriodId> {
    PeriodList snapshot() {
        return new PeriodList(this);
    }
}

/** A copy of a PeriodQueue at one moment. */
final class PeriodList extends ArrayList<Object> {
    PeriodList(Collection<?> periods) {
        super(periods);
    }
}

/** An unmodifiable copy of a list. */
final class FrozenList extends AbstractList<Object> {
    private final Object[] items;

    private FrozenList(Object[] items) {
        this.items = items;
    }

    static FrozenList copyOf(List<?> list) {
        return new FrozenList(list.toArray());
    }

    @Override
    public Object get(int index) {
        return items[index];
    }

    @Override
    public int size() {
        return items.length;
    }
}

/** Which periods are queued, playing, being read and current, and the timeline of each. */
final class QueueTracker {
    FrozenList periodQueue = FrozenList.copyOf(List.of());
    PeriodId playingPeriod;
    PeriodId readingPeriod;
    PeriodId currentPeriod;
    PeriodInfo period = new PeriodInfo();
    final Map<PeriodId, Object> timelines = new HashMap<>();

    /**
     * The queued period the player plays now; with an empty queue, the playing period if it is the
     * one. Null when neither is.
     */
    static PeriodId findCurrentPeriod(PlayerState player, FrozenList queue, PeriodId playing, PeriodInfo period) {
        PeriodId now = player.playingNow;
        if (now == null) {
            return null;
        }
        if (queue.contains(now)) {
            return now;
        }
        return queue.isEmpty() && playing == now ? playing : null;
    }

    /** Every tracked period gets timeline. */
    void updateTimelines(Object timeline) {
        timelines.clear();
        for (Object queued : periodQueue) {
            timelines.put((PeriodId) queued, timeline);
        }
        for (PeriodId id : new PeriodId[] {playingPeriod, readingPeriod, currentPeriod}) {
            if (id != null) {
                timelines.put(id, timeline);
            }
        }
    }
}

/** When an event happened and the period it concerns. */
final class EventTime {
    final long realtimeMs;
    final PeriodId period;

    EventTime(long realtimeMs, PeriodId period) {
        this.realtimeMs = realtimeMs;
        this.period = period;
    }
}

/** Turns period callbacks into events and keeps every event sent, in order. */
final class EventCollector {
    final QueueTracker queueTracker = new QueueTracker();
    PlayerState player;
    /** Each sent event as {EventTime, Integer id, payload}. */
    final List<Object[]> sent = new ArrayList<>();

    EventTime createEventTime() {
        return new EventTime(System.nanoTime() / 1_000_000, queueTracker.currentPeriod);
    }

    synchronized void sendEvent(EventTime time, int eventId, Object payload) {
        sent.add(new Object[] {time, eventId, payload});
    }

    /** A period started loading; the window index is not needed to name the period. */
    void onPeriodState(Integer windowIndex, PeriodId period, LoadInfo info) {
        sendEvent(new EventTime(System.nanoTime() / 1_000_000, period), 1000, info);
    }

    void onPeriodError(Integer windowIndex, PeriodId period, Exception error) {
        sendEvent(new EventTime(System.nanoTime() / 1_000_000, period), 1003, error);
    }
}

/** Owns the event collector. */
final class TrackerOwner {
    final EventCollector collector = new EventCollector();
}

/** A service whose owner's listener hears period events (kinds 6, 7). */
final class OutputService {
    final Owner owner = new Owner();

    static final class Owner {
        Object listener;
    }
}

/** The object whose core holds the event collector (kind 20). */
final class EventOwner {
    TrackerOwner core;
}

/** Configures analysis; owner is an EventOwner. */
final class AnalysisConfigurer {
    Object owner;
}

/** A frame's format, sent with an input format event. */
final class FrameInfo {
}

/** The camera a frame came from. */
final class CameraDetails {
}

/** An event payload: the frame and camera it is about; kind is the id its caller passes. */
final class EventDispatch {
    final EventTime time;
    final FrameInfo frame;
    final CameraDetails camera;
    final int kind;

    EventDispatch(EventTime time, FrameInfo frame, CameraDetails camera, int kind) {
        this.time = time;
        this.frame = frame;
        this.camera = camera;
        this.kind = kind;
    }
}

// ── Kinds 4, 5: key dispatch ──────────────────────────────────────────────────────────────────

/** Where a queued key goes. */
final class KeyTarget {
}

/** An event for a dispatcher's listener (kind 5). */
final class DispatchEvent {
}

/** A key waiting for dispatch, with its target. */
final class QueuedKey {
    KeyTarget target;
}

/** The dispatcher and the key waiting for it (kind 4). */
final class PendingKeyDispatch {
    KeyDispatcher dispatcher;
    Object pending;
}

/** Keeps the messages posted to it, in order; one posted at the front goes first. */
final class KeyHandler {
    /** Each message as {Integer what, KeyHandlerTask task, KeyTarget target}. */
    final List<Object[]> posted = new ArrayList<>();

    synchronized void post(int what, KeyHandlerTask task, KeyTarget target, boolean atFront) {
        Object[] message = {what, task, target};
        if (atFront) {
            posted.add(0, message);
        } else {
            posted.add(message);
        }
    }
}

/** The task a KeyHandler message carries. */
final class KeyHandlerTask {
    final KeyHandler handler;
    final int what;

    KeyHandlerTask(KeyHandler handler, int what) {
        this.handler = handler;
        this.what = what;
    }
}

/** Sends keys and events to its listener while the active key is the one asked about. */
final class KeyDispatcher {
    final KeyHandler handler = new KeyHandler();
    Consumer<Object> listener;
    QueuedKey active;
    boolean released;

    boolean isActive(QueuedKey key) {
        return key == active;
    }

    /** The two flags travel with the key in the original; a listener needs only the event. */
    void dispatch(KeyEvent event, boolean repeat, boolean synthetic) {
        if (listener != null) {
            listener.accept(event);
        }
    }

    boolean isReleased() {
        return released;
    }
}

final class EventDelivery {
    private EventDelivery() {
    }

    static void deliver(Consumer<Object> listener, DispatchEvent event) {
        if (listener != null) {
            listener.accept(event);
        }
    }
}

// ── Kind 9: surface sync ──────────────────────────────────────────────────────────────────────

/** Holds the sync group of the last synced surface. */
final class SurfaceSyncer {
    SurfaceSyncGroup syncGroup;
}

/** The draw run once the surface has joined its sync group. */
interface DrawCallback {
    void run();
}

final class SyncGroups {
    private SyncGroups() {
    }

    static SurfaceSyncGroup create() {
        return new SurfaceSyncGroup("SurfaceSyncer");
    }
}

final class StateChecks {
    private StateChecks() {
    }

    static void checkState(boolean ok) {
        if (!ok) {
            throw new IllegalStateException();
        }
    }
}

/** The readiness callback of SurfaceSyncGroup.add; nothing has to happen then, so it is empty. */
final class IndexedTask implements Runnable {
    IndexedTask(int id) {
    }

    @Override
    public void run() {
    }
}

final class SurfaceControls {
    private SurfaceControls() {
    }

    static void applyTransaction(AttachedSurfaceControl control, SurfaceControl.Transaction transaction) {
        control.applyTransactionOnDraw(transaction);
    }
}

final class Transactions {
    private Transactions() {
    }

    static SurfaceControl.Transaction create() {
        return new SurfaceControl.Transaction();
    }
}

// ── Kind 11: video encoder session ────────────────────────────────────────────────────────────

/** A dynamic range; compared by identity. */
final class RangeSpec {
}

/** The time base of the input surface. */
final class SurfaceInfo {
}

/** What the media spec asks of the video: codec mime type and bitrate. */
final class VideoConfig {
    String mimeType;
    int bitrate;
}

/** An encoder profile a device supports: codec profile and its bitrate. */
final class EncoderProfile {
    int profile;
    int bitrate;
}

final class MediaSpecInfo {
    VideoConfig videoConfig;
}

/** Data spaces an encoder spec can carry. */
enum DataSpace {
    DEFAULT,
    UNSPECIFIED
}

/** Device quirks, by class; a missing class is a quirk the device does not have. */
final class QuirkRegistry {
    static final Map<Class<?>, Object> device = new ConcurrentHashMap<>();

    private QuirkRegistry() {
    }
}

/** Encoder session state codes and their names. */
final class SessionStates {
    static final int NOT_INITIALIZED = 0;
    static final int READY = 1;
    static final int INITIALIZING = 2;
    static final int PENDING_RELEASE = 3;
    static final int RELEASED = 4;
    private static final String[] NAMES = {"NOT_INITIALIZED", "READY", "INITIALIZING", "PENDING_RELEASE", "RELEASED"};

    private SessionStates() {
    }

    static String describe(int state) {
        return state >= 0 && state < NAMES.length ? NAMES[state] : "UNKNOWN(" + state + ")";
    }
}

/** Maps a state code to the case it selects; an unknown code gives -1. */
final class StateOrdinal {
    private StateOrdinal() {
    }

    static int ordinalOf(int state) {
        return state >= SessionStates.NOT_INITIALIZED && state <= SessionStates.RELEASED ? state : -1;
    }
}

/** The settings an encoder is configured with. */
final class EncoderSpec {
    final String mimeType;
    final SurfaceInfo timebase;
    final int profile;
    final Size resolution;
    final int colorFormat;
    final DataSpace dataSpace;
    final int frameRate;
    final int captureFrameRate;
    final int keyFrameInterval;
    final int bitrate;

    EncoderSpec(EncoderSpecBuilder builder) {
        mimeType = builder.mimeType;
        timebase = builder.timebase;
        profile = builder.profile;
        resolution = builder.resolution;
        colorFormat = builder.colorFormat;
        dataSpace = builder.dataSpace;
        frameRate = builder.frameRate;
        captureFrameRate = builder.captureFrameRate;
        keyFrameInterval = builder.keyFrameInterval;
        bitrate = builder.bitrate;
    }
}

final class EncoderSpecBuilder {
    String mimeType;
    SurfaceInfo timebase;
    int profile;
    Size resolution;
    int colorFormat;
    DataSpace dataSpace;
    int frameRate;
    int captureFrameRate;
    int keyFrameInterval;
    int bitrate;

    EncoderSpec build() {
        return new EncoderSpec(this);
    }

    /** The fields both resolvers fill alike: surface input, default data space, 1 s key frames. */
    static EncoderSpecBuilder common(String mimeType, SurfaceInfo timebase, Size size, Range<Integer> frameRate) {
        EncoderSpecBuilder builder = new EncoderSpecBuilder();
        builder.mimeType = mimeType;
        builder.timebase = timebase;
        builder.resolution = size;
        builder.colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface;
        builder.dataSpace = DataSpace.DEFAULT;
        builder.frameRate = frameRate.getUpper();
        builder.captureFrameRate = frameRate.getUpper();
        builder.keyFrameInterval = 1;
        return builder;
    }
}

/** The encoder profile for the dynamic range, and the codec mime type to use. */
final class EncoderSelection {
    final EncoderProfile profile;
    final String encoderConfig;

    EncoderSelection(EncoderProfile profile, String encoderConfig) {
        this.profile = profile;
        this.encoderConfig = encoderConfig;
    }
}

final class EncoderSelector {
    private EncoderSelector() {
    }

    /** The device's profile for range (null if it has none) with the spec's mime type. */
    static EncoderSelection select(Map<RangeSpec, EncoderProfile> capabilities, RangeSpec range, MediaSpecInfo spec) {
        return new EncoderSelection(capabilities.get(range), spec.videoConfig.mimeType);
    }
}

/** An encoder spec from a device profile: its codec profile and bitrate. */
final class ProfileSpecResolver implements Supplier<Object> {
    private final EncoderSpecBuilder builder;
    private final EncoderProfile encoderProfile;

    ProfileSpecResolver(String mimeType, SurfaceInfo timebase, VideoConfig config, Size size, EncoderProfile profile, RangeSpec range, Range<Integer> frameRate) {
        this.builder = EncoderSpecBuilder.common(mimeType, timebase, size, frameRate);
        this.encoderProfile = profile;
    }

    @Override
    public Object get() {
        builder.profile = encoderProfile.profile;
        builder.bitrate = encoderProfile.bitrate;
        return builder.build();
    }
}

/** An encoder spec without a device profile: no codec profile (-1), the configured bitrate. */
final class DefaultSpecResolver implements Supplier<Object> {
    private final EncoderSpecBuilder builder;
    private final VideoConfig config;

    DefaultSpecResolver(String mimeType, SurfaceInfo timebase, VideoConfig config, Size size, RangeSpec range, Range<Integer> frameRate) {
        this.builder = EncoderSpecBuilder.common(mimeType, timebase, size, frameRate);
        this.config = config;
    }

    @Override
    public Object get() {
        builder.profile = -1;
        builder.bitrate = config.bitrate;
        return builder.build();
    }
}

/** A request for a video surface; it is serviced once completion's future is done. */
final class VideoSurfaceRequest {
    final Completion completion = new Completion();
    final FutureCompleter terminationCompleter = new FutureCompleter();
    RangeSpec dynamicRange;
    Size resolution;
    Range<Integer> frameRate;

    VideoSurfaceRequest() {
        terminationCompleter.future = new BaseFuture();
    }

    /** Services the request without a surface. */
    void markUnused() {
        completion.future.setException(new IllegalStateException("No surface will be provided for " + this));
    }

    static final class Completion {
        /** Completed with the Surface provided, or failed when none will be. */
        final BaseFuture future = new BaseFuture();
    }
}

/** One encoder configuration for one surface request; state is a SessionStates code. */
final class EncoderSession {
    final Function<EncoderSpec, Object> encoderFactory;
    final Executor executor;
    final Executor backgroundExecutor;
    int state = SessionStates.NOT_INITIALIZED;
    VideoSurfaceRequest request;
    FutureCompleter releasedCompleter;
    FutureCompleter readyCompleter;
    CompleterFuture releasedFuture;
    CompleterFuture readyFuture;

    EncoderSession(Function<EncoderSpec, Object> encoderFactory, Executor executor, Executor backgroundExecutor) {
        this.encoderFactory = encoderFactory;
        this.executor = executor;
        this.backgroundExecutor = backgroundExecutor;
    }
}

/** The recorder: its current encoder session and what a new one is built from. */
final class VideoRecorder {
    EncoderSession encoderSession;
    Function<EncoderSpec, Object> encoderFactory;
    Executor executor;
    Executor backgroundExecutor;
    final AtomicReference<MediaSpecInfo> mediaSpec = new AtomicReference<>();
    Map<RangeSpec, EncoderProfile> videoCapabilities = new HashMap<>();
    boolean sourceFormatHevc;
    EncoderSpec videoSpec;

    static Object currentValue(AtomicReference<?> observable) {
        return observable.get();
    }
}

/** Takes surface requests for a recorder (kind 11). */
final class SurfaceRequestHandler {
    VideoRecorder recorder;
}

/**
 * Kind 19 creates the session's encoder from spec when a completer is attached; the session is
 * READY and the future completes with the encoder, or fails with what the factory threw. Kind 13
 * only keeps it as the request's result callback.
 */
final class MultiCallback {
    final EncoderSession session;
    final VideoSurfaceRequest request;
    final EncoderSpec spec;
    final int kind;

    MultiCallback(EncoderSession session, VideoSurfaceRequest request, EncoderSpec spec, int kind) {
        this.session = session;
        this.request = request;
        this.spec = spec;
        this.kind = kind;
    }

    Object attachCompleter(FutureCompleter completer) {
        try {
            Object encoder = session.encoderFactory.apply(spec);
            session.state = SessionStates.READY;
            completer.complete(encoder);
        } catch (RuntimeException e) {
            completer.complete(new Failure(e));
        }
        return "ConfigureVideoEncoderFuture " + session;
    }
}

/** A session whose configure failed is released: both of its futures complete. */
final class SessionCallback implements FutureCallbacks.Listener {
    final EncoderSession session;

    SessionCallback(int kind, EncoderSession session) {
        this.session = session;
    }

    @Override
    public void onSuccess(Object encoder) {
    }

    @Override
    public void onFailure(Throwable error) {
        AppLog.warn("VideoEncoderSession", "VideoEncoder configuration failed: " + error);
        session.state = SessionStates.RELEASED;
        session.releasedCompleter.complete(null);
        session.readyCompleter.complete(null);
    }
}

/** Logs how the recorder's encoder setup ended; the flag and kind its caller passes add nothing to that. */
final class ConfigureCallback implements FutureCallbacks.Listener {
    final SurfaceRequestHandler handler;
    final EncoderSession session;

    ConfigureCallback(SurfaceRequestHandler handler, boolean flag, EncoderSession session, int kind) {
        this.handler = handler;
        this.session = session;
    }

    @Override
    public void onSuccess(Object encoder) {
        AppLog.debug("Recorder", "VideoEncoder is created: " + encoder + " for " + session);
    }

    @Override
    public void onFailure(Throwable error) {
        AppLog.warn("Recorder", "VideoEncoder Setup error: " + error);
    }
}

// ── Kind 12 ───────────────────────────────────────────────────────────────────────────────────

/** A key entries are processed under. */
final class ProcessKey {
}

interface EntryProcessor {
    void process(ProcessKey key, Map.Entry entry);
}

// ── Kind 13: surface view ───────────────────────────────────────────────────────────────────

/** A SurfaceView whose surface serves video surface requests. */
final class SurfaceViewHolder {
    final SurfaceView surfaceView;
    final SurfaceCallback surfaceCallback = new SurfaceCallback(this);

    SurfaceViewHolder(SurfaceView surfaceView) {
        this.surfaceView = surfaceView;
        surfaceView.getHolder().addCallback(surfaceCallback);
    }
}

/**
 * Gives the request the view's surface once the surface has the requested size; the surface
 * callbacks retry whenever the surface changes.
 */
final class SurfaceCallback implements SurfaceHolder.Callback {
    final SurfaceViewHolder owner;
    boolean skipNextRequest;
    VideoSurfaceRequest request;
    MultiCallback resultCallback;
    Size targetSize;
    Size currentSize;
    boolean surfaceProvided;

    SurfaceCallback(SurfaceViewHolder owner) {
        this.owner = owner;
    }

    /** A request not yet served gets no surface. */
    void cancelPrevious() {
        if (request != null && !surfaceProvided) {
            AppLog.debug("SurfaceViewImpl", "Request canceled: " + request);
            request.markUnused();
        }
    }

    boolean tryToComplete() {
        if (surfaceProvided || request == null || currentSize == null || !currentSize.equals(targetSize)) {
            return false;
        }
        surfaceProvided = true;
        request.completion.future.set(owner.surfaceView.getHolder().getSurface());
        return true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        currentSize = new Size(width, height);
        tryToComplete();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        currentSize = null;
        surfaceProvided = false;
    }
}

// ── Kind 14 ───────────────────────────────────────────────────────────────────────────────────

/** The consumer a task is bound to. */
final class TaskConsumer {
}

/** Told when a task is done. */
final class TaskCallback {
}

// ── Kind 17: output surfaces ──────────────────────────────────────────────────────────────────

/** A surface frames are drawn to. */
final class OutputSurface {
}

/** The registered output surfaces, and those with an update pending. */
class SurfaceSet {
    final Registry registry = new Registry();
    final Set<OutputSurface> pending = new HashSet<>();

    static final class Registry {
        final ArrayList<OutputSurface> surfaces = new ArrayList<>();
    }
}

/** The surface set the main thread owns. */
final class MainSurfaceSet extends SurfaceSet {
}

final class ThreadChecks {
    private ThreadChecks() {
    }

    static void check(String message, boolean ok) {
        if (!ok) {
            throw new IllegalStateException(message);
        }
    }
}

final class Threads {
    private Threads() {
    }

    static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
