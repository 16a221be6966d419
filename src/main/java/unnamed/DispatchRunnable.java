/*
 * A single Runnable type carries one of many posted tasks, chosen by the kind code, with up to
 * three untyped operands stored at construction. run() switches on kind, casts target, firstArg
 * and secondArg to the types that case expects, and does that case's work. The cases register
 * listeners, run a task under a latch, send custom session commands, update playback period
 * tracking and dispatch keys. Others forward period events, sync surfaces, reconfigure a video
 * encoder session, settle transformed futures, and call into media, renderer and room modules.
 * Kinds 0 through 25 are matched explicitly, and every other value falls to the default
 * audio-track case. The operands must match the casts of the chosen kind, or run() throws
 * ClassCastException.
 */
package unnamed;

import android.media.AudioRecord;
import android.os.Bundle;
import android.util.Pair;
import android.util.Range;
import android.util.Size;
import android.view.AttachedSurfaceControl;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.window.SurfaceSyncGroup;

import androidx.camera.video.internal.compat.quirk.MediaCodecDefaultDataSpaceQuirk;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableArray;
import com.swmansion.reanimated.pseudoSelectors.PseudoSelectorManager;

import expo.modules.taskmanager.TaskService;

import io.livekit.reactnative.webrtc.GetUserMediaImpl;
import io.livekit.reactnative.webrtc.WebRTCModule;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import live.videosdk.rncore.VideoSDKRoomModule;
import live.videosdk.rtc.android.VideoView;
import live.videosdk.rtc.android.internal.ffi.MicCapture;
import live.videosdk.rtc.android.lib.EntryDecision;

import livekit.org.webrtc.AudioSource;
import livekit.org.webrtc.AudioTrack;
import livekit.org.webrtc.MediaStreamTrack;
import livekit.org.webrtc.VideoFileRenderer;
import livekit.org.webrtc.VideoFrame;

import videosdk.org.webrtc.VideoTrack;

public final class DispatchRunnable implements Runnable {
    /**
     * Selects the branch of run(). Values 0 to 25 name a case, and any other value, including
     * negatives, runs the default case.
     */
    public final int kind;
    /**
     * Operands whose meaning and required type depend on kind. They are only cast inside run(), so
     * a mismatch surfaces when the task runs, not at construction.
     */
    public final Object target;
    public final Object firstArg;
    public final Object secondArg;

    /**
     * Stores the operands as given, with no type checks. The caller must pair kind with operands
     * of the types its case casts to.
     */
    public DispatchRunnable(Object target, Object firstArg, Object secondArg, int kind) {
        this.kind = kind;
        this.target = target;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
    }

    /**
     * Fixed to kind 2, the custom session command case. The context argument is not stored; only
     * the controller, event name and params are kept.
     */
    public DispatchRunnable(SessionHost context, SessionController target, String eventName, Bundle params) {
        this.kind = 2;
        this.target = target;
        this.firstArg = eventName;
        this.secondArg = params;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ((ListenerRegistry) this.target).addListener((Executor) this.firstArg, (RegistryListener) this.secondArg);
                return;
            case 1: {
                // Runs a task for a waiting thread. Any Throwable is saved in the AtomicReference,
                // so the waiter can inspect or rethrow it after the latch opens.
                Runnable task = (Runnable) this.target;
                AtomicReference error = (AtomicReference) this.firstArg;
                CountDownLatch latch = (CountDownLatch) this.secondArg;
                // The latch is released whether or not the task failed
                try {
                    task.run();
                } catch (Throwable th) {
                    error.set(th);
                } finally {
                    latch.countDown();
                }
                return;
            }
            case 2: {
                // Sends a custom command named eventName only if the connected session advertises
                // it or CommandChecks permits the name. Otherwise the event is dropped without any
                // result.
                SessionController controller = (SessionController) this.target;
                String eventName = (String) this.firstArg;
                Bundle eventParams = (Bundle) this.secondArg;
                // The thread check runs here before session state is read, and again before
                // sending.
                controller.checkThread();
                SessionControllerImpl impl = controller.impl;

                SessionCommand trigger = null;
                // When the session is disconnected, the search runs over the empty command set, so
                // only the CommandChecks path can let the event through.
                Iterator it = (!impl.isConnected() ? CommandSet.EMPTY : impl.availableCommands).commands.iterate();
                while (it.hasNext()) {
                    SessionCommand command = (SessionCommand) it.next();
                    // Only custom commands (command code 0) are matched, by exact action string,
                    // and the first match ends the search.
                    if (command.commandCode == 0 && command.customAction.equals(eventName)) {
                        trigger = command;
                        break;
                    }
                }

                if (trigger != null || CommandChecks.isPermitted(eventName)) {
                    SessionCommand customCommand = new SessionCommand(eventName, eventParams);
                    controller.checkThread();

                    ResultFuture resultFuture;
                    // A disconnected session never sends. It gets an already built result with
                    // code -100 instead, so a listener is attached in both branches.
                    if (impl.isConnected()) {
                        resultFuture = impl.sendCommand(customCommand);
                    } else {
                        resultFuture = FutureUtils.immediate(new CommandResult(-100));
                    }
                    CommandCallback callback = new CommandCallback(eventName, (byte) 0);
                    DirectExecutor executor = DirectExecutor.INSTANCE;
                    // The listener wraps this command's future together with the event-name
                    // callback, so the callback is tied to the result of this one command.
                    resultFuture.addListener(new FutureListener(resultFuture, 0, callback), executor);
                }
                return;
            }
            case 3: {
                // Refreshes the period tracker from a snapshot of the queue, storing it as a
                // FrozenList built from that snapshot.
                TrackerOwner owner = (TrackerOwner) this.target;
                PeriodQueue queue = (PeriodQueue) this.firstArg;
                PeriodId readingPeriod = (PeriodId) this.secondArg;
                EventCollector collector = owner.collector;
                PeriodList periods = queue.snapshot();
                QueueTracker tracker = collector.queueTracker;
                PlayerState player = collector.player;
                player.getClass();
                tracker.getClass();
                tracker.periodQueue = FrozenList.copyOf(periods);
                if (!periods.isEmpty()) {
                    // The first period of a non-empty snapshot becomes the playing period. An
                    // empty snapshot leaves the playing and reading periods unchanged.
                    tracker.playingPeriod = (PeriodId) periods.get(0);
                    // readingPeriod is null-checked only when the queue is non-empty.
                    readingPeriod.getClass();
                    tracker.readingPeriod = readingPeriod;
                }
                // The current period is computed only when none is set yet, from the player, the
                // new list, the playing period and the stored period info.
                if (((PeriodId) tracker.currentPeriod) == null) {
                    tracker.currentPeriod = QueueTracker.findCurrentPeriod(player, (FrozenList) tracker.periodQueue, (PeriodId) tracker.playingPeriod, (PeriodInfo) tracker.period);
                }
                // Timelines are refreshed from the player on every call, whether or not the queue
                // is empty.
                tracker.updateTimelines(player.currentTimeline());
                return;
            }
            case 4: {
                // Runs a deferred key dispatch. If the queued key is still active, it is
                // dispatched now; otherwise a handler task is posted for the key's target.
                PendingKeyDispatch pendingDispatch = (PendingKeyDispatch) this.target;
                QueuedKey queuedKey = (QueuedKey) this.firstArg;
                KeyEvent event = (KeyEvent) this.secondArg;
                KeyDispatcher dispatcher = pendingDispatch.dispatcher;
                if (dispatcher.isActive(queuedKey)) {
                    dispatcher.dispatch(event, false, false);
                } else {
                    KeyHandler handler = dispatcher.handler;
                    KeyTarget keyTarget = queuedKey.target;
                    keyTarget.getClass();
                    handler.getClass();
                    handler.post(1, new KeyHandlerTask(handler, 1), keyTarget, true);
                }
                // Clearing pending records that no deferred dispatch remains, whichever branch
                // ran.
                pendingDispatch.pending = null;
                return;
            }
            case 5: {
                KeyDispatcher dispatcher = (KeyDispatcher) this.target;
                DispatchEvent event = (DispatchEvent) this.secondArg;
                // The event is delivered to the dispatcher's listener unless the dispatcher is
                // released. firstArg is not used in this case.
                if (!dispatcher.isReleased()) {
                    EventDelivery.deliver(dispatcher.listener, event);
                }
                return;
            }
            case 6: {
                OutputService outputService = (OutputService) this.target;
                // The Pair holds the window index as first and the period id as second, which is
                // the order onPeriodState takes them.
                Pair windowAndPeriod = (Pair) this.firstArg;
                LoadInfo loadInfo = (LoadInfo) this.secondArg;
                ((EventCollector) outputService.owner.listener).onPeriodState((Integer) windowAndPeriod.first, (PeriodId) windowAndPeriod.second, loadInfo);
                return;
            }
            case 7: {
                OutputService outputService = (OutputService) this.target;
                Pair windowAndPeriod = (Pair) this.firstArg;
                // Uses the same routing and Pair layout as kind 6, but reports a load error for
                // the period instead of its state.
                Exception error = (Exception) this.secondArg;
                ((EventCollector) outputService.owner.listener).onPeriodError((Integer) windowAndPeriod.first, (PeriodId) windowAndPeriod.second, error);
                return;
            }
            case 8:
                ((MicCapture) this.target).runCaptureLoop(this.firstArg, (AudioRecord) this.secondArg);
                return;
            case 9: {
                SurfaceSyncer syncer = (SurfaceSyncer) this.target;
                SurfaceView surfaceView = (SurfaceView) this.firstArg;
                DrawCallback runAfterSync = (DrawCallback) this.secondArg;
                syncer.getClass();
                // When getRootSurfaceControl() returns null, nothing is synced and runAfterSync
                // does not run.
                AttachedSurfaceControl attachedSurfaceControl = surfaceView.getRootSurfaceControl();
                if (attachedSurfaceControl != null) {
                    SurfaceSyncGroup syncGroup = SyncGroups.create();
                    // The group is stored on the syncer before use. checkState fails if the
                    // surface control cannot be added to it.
                    syncer.syncGroup = syncGroup;
                    StateChecks.checkState(syncGroup.add(attachedSurfaceControl, new IndexedTask(6)));
                    // runAfterSync runs after the surface joins the group and before a newly
                    // created transaction is applied to it.
                    runAfterSync.run();
                    SurfaceControls.applyTransaction(attachedSurfaceControl, Transactions.create());
                }
                return;
            }
            case 10:
                PseudoSelectorManager.c((PseudoSelectorManager) this.target, (View) this.firstArg, (View) this.secondArg);
                return;
            case 11: {
                // Handles a new surface request for the recorder. It decides whether to ignore the
                // request, resolves an encoder spec, then installs a new encoder session
                // configured for the request.
                SurfaceRequestHandler requestHandler = (SurfaceRequestHandler) this.target;
                VideoSurfaceRequest request = (VideoSurfaceRequest) this.firstArg;
                SurfaceInfo timebase = (SurfaceInfo) this.secondArg;
                // A request whose completion future is already done is always ignored.
                boolean ignore = request.completion.future.isDone();
                if (!ignore) {
                    EncoderSession sessionToReconfigure = requestHandler.recorder.encoderSession;
                    // States with ordinal 1 or 3 ignore the request only when it is the one
                    // already bound. Ordinals 0, 2 and 4 proceed. Any other state fails through
                    // Errors.fail and returns without creating a session.
                    int state = StateOrdinal.ordinalOf(sessionToReconfigure.state);
                    if (state == 1 || state == 3) {
                        // A session already bound to this request is left as it is
                        ignore = sessionToReconfigure.request == request;
                    } else if (state != 0 && state != 2 && state != 4) {
                        Errors.fail(SessionStates.describe(sessionToReconfigure.state), " is not handled", "State ");
                        return;
                    }
                }
                if (ignore) {
                    AppLog.warn("Recorder", "Ignore the SurfaceRequest " + request + " isServiced: " + request.completion.future.isDone() + " VideoEncoderSession: " + requestHandler.recorder.encoderSession + " has been configured with a persistent in-progress recording.");
                    return;
                }
                VideoRecorder recorder = requestHandler.recorder;
                // The fresh session is built from the recorder's encoder factory and executors. It
                // is installed on the recorder below, even when configuring it fails.
                EncoderSession newSession = new EncoderSession(recorder.encoderFactory, recorder.executor, recorder.backgroundExecutor);
                MediaSpecInfo mediaSpec = (MediaSpecInfo) VideoRecorder.currentValue(requestHandler.recorder.mediaSpec);
                RangeSpec requestedRange = request.dynamicRange;
                // Encoder selection combines the recorder's video capabilities, the request's
                // dynamic range and the current media spec.
                EncoderSelection selection = EncoderSelector.select(requestHandler.recorder.videoCapabilities, requestedRange, mediaSpec);
                VideoConfig videoConfig = mediaSpec.videoConfig;
                Size resolution = request.resolution;
                Range frameRate = request.frameRate;
                // Timebase, video config, resolution and frame rate are null-checked here, so a
                // null fails before any resolver is built.
                timebase.getClass();
                videoConfig.getClass();
                resolution.getClass();
                frameRate.getClass();
                EncoderProfile profile = selection.profile;
                // A selected encoder profile picks the profile-aware resolver. Without one, the
                // default resolver gets the same inputs minus the profile.
                Object resolved = (profile != null
                        ? new ProfileSpecResolver(selection.encoderConfig, timebase, videoConfig, resolution, profile, requestedRange, frameRate)
                        : new DefaultSpecResolver(selection.encoderConfig, timebase, videoConfig, resolution, requestedRange, frameRate)).get();
                resolved.getClass();
                EncoderSpec resolvedVideoSpec = (EncoderSpec) resolved;
                boolean isSourceFormatHevc = requestHandler.recorder.sourceFormatHevc;
                // The spec is rebuilt only when its data space is DEFAULT, the source is HEVC and
                // the device registry holds the default data space quirk. All three must hold.
                if (Equality.equal(resolvedVideoSpec.dataSpace, DataSpace.DEFAULT)) {
                    MediaCodecDefaultDataSpaceQuirk unspecifiedColorSpaceQuirk = (MediaCodecDefaultDataSpaceQuirk) QuirkRegistry.device.get(MediaCodecDefaultDataSpaceQuirk.class);
                    if (isSourceFormatHevc && unspecifiedColorSpaceQuirk != null) {
                        DataSpace unspecified = DataSpace.UNSPECIFIED;
                        EncoderSpecBuilder builder = new EncoderSpecBuilder();
                        builder.mimeType = resolvedVideoSpec.mimeType;
                        builder.timebase = resolvedVideoSpec.timebase;
                        builder.profile = resolvedVideoSpec.profile;
                        builder.resolution = resolvedVideoSpec.resolution;
                        builder.colorFormat = resolvedVideoSpec.colorFormat;
                        builder.dataSpace = resolvedVideoSpec.dataSpace;
                        builder.frameRate = resolvedVideoSpec.frameRate;
                        builder.captureFrameRate = resolvedVideoSpec.captureFrameRate;
                        builder.keyFrameInterval = resolvedVideoSpec.keyFrameInterval;
                        builder.bitrate = resolvedVideoSpec.bitrate;
                        // Overrides the data space copied just above. Every other field keeps its
                        // resolved value.
                        builder.dataSpace = unspecified;
                        resolvedVideoSpec = builder.build();
                    }
                }
                // The recorder keeps the possibly adjusted spec before the new session is
                // configured.
                requestHandler.recorder.videoSpec = resolvedVideoSpec;
                ResultFuture configureFuture;
                // A new session is expected in ordinal 0. Any other state yields a failed
                // configure future instead of throwing out of run().
                if (StateOrdinal.ordinalOf(newSession.state) != 0) {
                    IllegalStateException e = new IllegalStateException("configure() shouldn't be called in "
                            .concat(SessionStates.describe(newSession.state)));
                    configureFuture = new FailedFuture(1, e);
                } else {
                    // Moves the session to state 2 and binds it to this request. Later surface
                    // requests compare against this binding in the state 1 and 3 checks above.
                    newSession.state = 2;
                    newSession.request = request;
                    AppLog.debug("VideoEncoderSession", "Create VideoEncoderSession: " + newSession);
                    // The completer is tagged with a placeholder first and then with its description
                    FutureCompleter releasedCompleter = new FutureCompleter();
                    releasedCompleter.cancellation = new ResolvableResult();
                    // The completer and its future are linked both ways before the completer is
                    // stored on the session.
                    CompleterFuture releasedFuture = new CompleterFuture(releasedCompleter);
                    releasedCompleter.future = releasedFuture;
                    releasedCompleter.tag = StateOrdinal.class;
                    try {
                        newSession.releasedCompleter = releasedCompleter;
                        releasedCompleter.tag = "ReleasedFuture " + newSession;
                    } catch (Exception e) {
                        // If storing or tagging throws, the released future fails with that
                        // exception instead of the error escaping run().
                        releasedFuture.setError(e);
                    }
                    newSession.releasedFuture = releasedFuture;
                    // The ready-to-release completer and future are built the same way as the
                    // released pair.
                    FutureCompleter readyCompleter = new FutureCompleter();
                    readyCompleter.cancellation = new ResolvableResult();
                    CompleterFuture readyFuture = new CompleterFuture(readyCompleter);
                    readyCompleter.future = readyFuture;
                    readyCompleter.tag = StateOrdinal.class;
                    try {
                        newSession.readyCompleter = readyCompleter;
                        readyCompleter.tag = "ReadyToReleaseFuture " + newSession;
                    } catch (Exception e) {
                        readyFuture.setError(e);
                    }
                    newSession.readyFuture = readyFuture;
                    // The configured future is produced by a MultiCallback over the session,
                    // request and resolved spec. A session callback is attached to it on the
                    // session's executor.
                    CompleterFuture configuredFuture = FutureAdapter.getFuture(new MultiCallback(newSession, request, resolvedVideoSpec, 19));
                    FutureCallbacks.addCallback(configuredFuture, new SessionCallback(19, newSession), newSession.executor);
                    configureFuture = FutureCallbacks.nonCancellable(configuredFuture);
                }
                VideoRecorder currentRecorder = requestHandler.recorder;
                // The new session replaces the recorder's session before configuration finishes,
                // so the next surface request sees it in whatever state it has reached.
                currentRecorder.encoderSession = newSession;
                // The configure outcome reaches ConfigureCallback on the recorder's executor. This
                // includes the failed future from a non-zero starting state.
                FutureCallbacks.addCallback(configureFuture, new ConfigureCallback(requestHandler, false, newSession, 19), currentRecorder.executor);
                return;
            }
            case 12:
                ((EntryProcessor) this.target).process((ProcessKey) this.firstArg, (Map.Entry) this.secondArg);
                return;
            case 13: {
                // Hands a surface request to the surface view implementation after cancelling the
                // previous one. A set skip flag consumes exactly this one request.
                SurfaceViewHolder viewHolder = (SurfaceViewHolder) this.target;
                VideoSurfaceRequest request = (VideoSurfaceRequest) this.firstArg;
                MultiCallback transformResultCallback = (MultiCallback) this.secondArg;
                SurfaceCallback surfaceViewImpl = viewHolder.surfaceCallback;
                surfaceViewImpl.cancelPrevious();
                if (surfaceViewImpl.skipNextRequest) {
                    surfaceViewImpl.skipNextRequest = false;
                    // The skipped request is marked unused and its termination completer is
                    // completed with null, so whoever waits on it is released.
                    request.markUnused();
                    request.terminationCompleter.complete(null);
                } else {
                    surfaceViewImpl.request = request;
                    surfaceViewImpl.resultCallback = transformResultCallback;
                    Size resolution = request.resolution;
                    surfaceViewImpl.targetSize = resolution;
                    // surfaceProvided is reset so that tryToComplete has to provide a surface for
                    // this request.
                    surfaceViewImpl.surfaceProvided = false;
                    // If no surface can be provided yet, the holder is resized to the request
                    // resolution, for example 1920 by 1080, and completion waits for a new
                    // surface.
                    if (!surfaceViewImpl.tryToComplete()) {
                        AppLog.debug("SurfaceViewImpl", "Wait for new Surface creation.");
                        surfaceViewImpl.owner.surfaceView.getHolder().setFixedSize(resolution.getWidth(), resolution.getHeight());
                    }
                }
                return;
            }
            case 14:
                TaskService.b((String) this.target, (TaskConsumer) this.firstArg, (TaskCallback) this.secondArg);
                return;
            case 15: {
                // Maps a finished input future into output. Cancellation, failure or a mapper
                // error each settle output once, and each branch returns.
                ResultFuture input = (ResultFuture) this.target;
                BaseFuture output = (TransformFuture) this.firstArg;
                Mapper mapper = (Mapper) this.secondArg;
                Object value;
                try {
                    value = FutureUtils.getResult(input);
                } catch (CancellationException e) {
                    // Input cancellation cancels output with mayInterruptIfRunning set to false.
                    output.cancel(false);
                    return;
                } catch (ExecutionException e) {
                    Throwable cause = e.getCause();
                    // The ExecutionException's cause is unwrapped, and only a cause-less exception
                    // is stored as it is.
                    output.setException(cause == null ? e : cause);
                    return;
                } catch (RuntimeException | Error e) {
                    output.setException(e);
                    return;
                }
                try {
                    // Exceptions thrown by the mapper are stored on output instead of escaping
                    // run().
                    output.set(mapper.apply(value));
                } catch (Throwable th) {
                    output.setException(th);
                }
                return;
            }
            case 16: {
                BaseFuture future = (TransformFuture) this.target;
                PreTask callback = (PreTask) this.firstArg;
                CommandResult result = (CommandResult) this.secondArg;
                try {
                    // A cancelled future is left alone. Otherwise the pre-task runs first, and the
                    // result is set only if the pre-task does not throw.
                    if (!(future.value instanceof CancelledState)) {
                        callback.run();
                        future.setResult(result);
                    }
                    return;
                } catch (Throwable th) {
                    future.setException(th);
                    return;
                }
            }
            case 17: {
                AtomicBoolean isUpdatePending = (AtomicBoolean) this.target;
                SurfaceSet set = (MainSurfaceSet) this.firstArg;
                OutputSurface oldSurface = (OutputSurface) this.secondArg;
                // Must run on the main thread; the check fails otherwise, before any state
                // changes.
                ThreadChecks.check("Surface update cancellation should only occur on main thread.", Threads.isMainThread());
                // The pending flag is set before the old surface is removed from both the registry
                // list and the pending set.
                isUpdatePending.set(true);
                ((ArrayList) set.registry.surfaces).remove(oldSurface);
                set.pending.remove(oldSurface);
                return;
            }
            case 18:
                // Cases 18 and 19 make the same call on the two package variants of the renderer
                // and frame types.
                VideoFileRenderer.c((VideoFileRenderer) this.target, (VideoFrame.I420Buffer) this.firstArg, (VideoFrame) this.secondArg);
                return;
            case 19:
                videosdk.org.webrtc.VideoFileRenderer.b((videosdk.org.webrtc.VideoFileRenderer) this.target, (videosdk.org.webrtc.VideoFrame.I420Buffer) this.firstArg, (videosdk.org.webrtc.VideoFrame) this.secondArg);
                return;
            case 20: {
                AnalysisConfigurer configurer = (AnalysisConfigurer) this.target;
                FrameInfo imageProxy = (FrameInfo) this.firstArg;
                CameraDetails cameraInfo = (CameraDetails) this.secondArg;
                EventOwner eventOwner = (EventOwner) configurer.owner;
                EventCollector collector = eventOwner.core.collector;
                // One event time is created and shared by sendEvent and the dispatched event,
                // which is sent under code 1017.
                EventTime eventTime = collector.createEventTime();
                collector.sendEvent(eventTime, 1017, new EventDispatch(eventTime, imageProxy, cameraInfo, 6));
                return;
            }
            case 21:
                VideoSDKRoomModule.applyEntryDecision((EntryDecision) this.target, (kotlin.Pair) this.firstArg, (Promise) this.secondArg);
                return;
            case 22:
                ((VideoSDKRoomModule) this.firstArg).applyScreenFlash((Boolean) this.target, (Promise) this.secondArg);
                return;
            case 23:
                ((VideoView) this.secondArg).swapSinks((VideoTrack) this.target, (VideoTrack) this.firstArg);
                return;
            case 24:
                WebRTCModule.c((WebRTCModule) this.target, (MediaStreamTrack[]) this.firstArg, (GetUserMediaImpl.BiConsumer) this.secondArg);
                return;
            case 25:
                WebRTCModule.v((WebRTCModule) this.target, (String) this.firstArg, (ReadableArray) this.secondArg);
                return;
            default:
                // Any kind not matched above, including out-of-range values, lands here and is
                // cast as the audio track case.
                WebRTCModule.k((WebRTCModule) this.target, (AudioTrack) this.firstArg, (AudioSource) this.secondArg);
                return;
        }
    }
}
