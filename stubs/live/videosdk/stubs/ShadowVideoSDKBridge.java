// Stand-in for the native media engine (libvideosdk_android) behind VideoSDKBridge's external
// functions. Neither the engine nor the servers it talks to can be had here, so this Robolectric
// shadow is a loopback room on this machine: it remembers what the client tells it (the join, the
// local media, pins, pubsub, the realtime store, recording and the like) and answers through
// VideoSDKBridge.onEvent(name, json) with the events and fields VideoSDKEvent.decode reads.
// Registered in robolectric.properties with shadows=live.videosdk.stubs.ShadowVideoSDKBridge and
// instrumentedPackages=live.videosdk.rtc.android.internal.ffi; Robolectric then skips the
// System.loadLibrary call in the object's init.
//
// Events are delivered on one background thread, in the order they were caused, the way an
// engine calls back from its own thread: never re-entrantly inside the native call that caused
// them, and never needing the main thread, so code that blocks the main thread until an engine
// reply comes (a test in runBlocking, the pre-call run) cannot deadlock. A test observes them
// through VideoSDKBridge.eventListener with a short wait (for example a blocking queue polled
// with a timeout); whatever the SDK then posts to the main looper runs on
// shadowOf(getMainLooper()).idle().
//
// Other participants already in the room come from the system property videosdk.loopback.peers
// ("id:name,id:name"). Events only another participant or the server would cause (entry, mic or
// webcam requests, relay requests, a peer's streams) are not made up here: tests deliver them by
// calling VideoSDKBridge.onEvent themselves. The engine notes the participants such events bring
// in and take out, and the streams they enable, pause and close: while another participant's
// video or share is on and not paused, it gives the SDK frames of a plain picture, one solid
// colour per participant, and the stats of each stream count what went through it.
package live.videosdk.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.view.Surface;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import live.videosdk.rtc.android.Config;
import live.videosdk.rtc.android.VideoCodec;
import live.videosdk.rtc.android.VideoSDKVersion;
import live.videosdk.rtc.android.internal.ffi.VideoSDKBridge;
import live.videosdk.rtc.android.lib.EntryDecision;
import live.videosdk.rtc.android.lib.Errors;
import live.videosdk.rtc.android.lib.LeaveReason;
import live.videosdk.rtc.android.lib.Mode;
import live.videosdk.rtc.android.lib.RelayDecision;
import live.videosdk.rtc.android.lib.VideoSDKError;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;
import videosdk.org.webrtc.EglBase;

@Implements(value = VideoSDKBridge.class, isInAndroidSdk = false)
public class ShadowVideoSDKBridge {

    /** The other participants already in the room: "id:name,id:name". */
    public static final String PEERS_PROPERTY = "videosdk.loopback.peers";

    /** A stream the engine carries, and what went through it: frames and their size, or samples. */
    private static final class Flow {
        final String kind;
        final String streamId;
        final String consumerId;
        boolean paused;
        long frames;
        long samples;
        int width;
        int height;

        Flow(String kind, String streamId, String consumerId) {
            this.kind = kind;
            this.streamId = streamId;
            this.consumerId = consumerId;
        }

        boolean audio() {
            return kind.equals("audio") || kind.equals("shareAudio");
        }

        JSONObject stats() {
            if (audio()) return obj("kind", kind, "streamId", streamId, "samples", samples);
            return obj("kind", kind, "streamId", streamId, "frames", frames, "width", width, "height", height);
        }
    }

    /** The picture the others send: its size and pace. */
    private static final int FRAME_WIDTH = 640;
    private static final int FRAME_HEIGHT = 360;
    private static final long FRAME_INTERVAL_NS = 1_000_000_000L / 15;
    private static final long CLOCK_START = System.nanoTime();

    /** What a room keeps between joins: kept pubsub messages per topic and the realtime store. */
    private static final class RoomData {
        final Map<String, List<JSONObject>> keptMessages = new HashMap<>();
        final Map<String, String> store = new HashMap<>();
    }

    // ---- Event delivery ------------------------------------------------------------------------

    private static ExecutorService events;

    private static synchronized void emit(String name, JSONObject body) {
        sameTest();
        if (events == null) {
            events = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "loopback-engine-events");
                t.setDaemon(true);
                return t;
            });
        }
        String json = body.toString();
        events.execute(() -> VideoSDKBridge.onEvent(name, json));
    }

    /**
     * Every event reaches the SDK through here, this room's own and those a test delivers for
     * another participant: the participants who join and leave and the streams they enable, pause
     * and close are noted, then the bridge's own onEvent hands the event on.
     */
    @Implementation
    protected static void onEvent(String name, String json) {
        note(name, parse(json));
        reflector(BridgeEvents.class).onEvent(name, json);
    }

    @ForType(VideoSDKBridge.class)
    interface BridgeEvents {
        @Static
        @Direct
        void onEvent(String name, String json);
    }

    private static synchronized void note(String name, JSONObject event) {
        sameTest();
        String peerId = event.optString("peerId");
        String key = peerId + "/" + event.optString("kind");
        switch (name) {
            case "streamEnabled":
                flows.put(key, new Flow(event.optString("kind"), event.optString("streamId"), text(event, "consumerId")));
                break;
            case "streamDisabled":
                flows.remove(key);
                break;
            case "streamPaused":
            case "streamResumed":
                Flow flow = flows.get(key);
                if (flow != null) flow.paused = name.equals("streamPaused");
                break;
            case "participantJoined":
            case "agentJoined":
                // Whoever joins the room is one of its peers, as the engine knows them.
                String joinedId = name.equals("agentJoined") ? either(event, "id", "peerId") : event.optString("id");
                if (joined && !joinedId.isEmpty() && !joinedId.equals(localId)) peers.put(joinedId, event.optString("name"));
                break;
            case "participantLeft":
            case "agentLeft":
                String leftId = name.equals("agentLeft") ? either(event, "id", "peerId") : either(event, "peerId", "id");
                peers.remove(leftId);
                flows.keySet().removeIf(stream -> stream.startsWith(leftId + "/"));
                break;
            default:
        }
    }

    /** The first of two fields that is set, the way VideoSDKEvent.decode reads a participant's id. */
    private static String either(JSONObject event, String first, String second) {
        String value = text(event, first);
        return value != null ? value : event.optString(second);
    }

    // ---- Error record --------------------------------------------------------------------------

    /** Per thread, like errno: runFfi reads it on the thread that made the call. */
    private static final ThreadLocal<String> LAST_ERROR = new ThreadLocal<>();

    private static int refuse(VideoSDKError error, String message) {
        LAST_ERROR.set(obj("code", error.getCode(), "name", error.getName(), "message", message).toString());
        return -error.getCode();
    }

    /** Starts a room call: clears the thread's record and refuses while no room is joined. */
    private static int joinedFor(String op) {
        LAST_ERROR.remove();
        if (inRoom()) return 0;
        return refuse(VideoSDKError.ERROR_ACTION_PERFORMED_BEFORE_ROOM_JOINED, op + ": the room is not joined");
    }

    private static int knownPeer(String op, String peerId, boolean localToo) {
        int rc = joinedFor(op);
        if (rc != 0 || peers.containsKey(peerId) || (localToo && localId.equals(peerId))) return rc;
        return refuse(VideoSDKError.INVALID_PARTICIPANT_ID, op + ": no participant " + peerId + " in room " + meetingId);
    }

    // ---- Room state ----------------------------------------------------------------------------

    private static final Map<String, RoomData> rooms = new HashMap<>();
    private static boolean joined;
    private static boolean reconnecting;
    private static String meetingId = "";
    private static String localId = "";
    private static String localName = "";
    private static String mode = Mode.SEND_AND_RECV.name();
    private static RoomData room;
    private static final Map<String, String> peers = new LinkedHashMap<>();
    /** Local media kind ("audio", "video", "share") to its stream id. */
    private static final Map<String, String> localStreams = new LinkedHashMap<>();
    private static int seq;
    private static final Map<String, boolean[]> pins = new LinkedHashMap<>();
    private static final Map<String, Set<String>> subscriptions = new HashMap<>();
    private static final Set<String> observedKeys = new HashSet<>();
    private static final Set<String> running = new HashSet<>();
    private static final Set<String> relays = new LinkedHashSet<>();
    private static final Map<String, String> attributes = new LinkedHashMap<>();
    private static final Map<String, Object> mediaConfig = new LinkedHashMap<>();
    private static String noiseConfig = "{}";
    private static final Map<String, String> files = new HashMap<>();
    private static final Map<Long, String> remoteTracks = new HashMap<>();
    /** The streams in the room, the local participant's and the others', by "peerId/kind". */
    private static final Map<String, Flow> flows = new LinkedHashMap<>();
    private static String effectsConfig = "{}";
    /** InspectorOutput's own default size. */
    private static int inspectorCapacity = 500;
    private static final Map<Long, JSONObject> precallReplies = new HashMap<>();
    private static volatile boolean precallStopped;

    /**
     * Robolectric makes a new Application for each test but runs no @Resetter of a shadow
     * registered through robolectric.properties, so a new Application starts a new engine: no
     * room, settings or queued events are carried over from the test before.
     */
    private static Application owner;

    private static synchronized void sameTest() {
        Application app = ActivityThread.currentApplication();
        if (app != owner) {
            owner = app;
            reset();
        }
    }

    private static boolean inRoom() {
        sameTest();
        return joined;
    }

    private static void reset() {
        if (events != null) events.shutdownNow();
        events = null;
        rooms.clear();
        leaveRoom();
        attributes.clear();
        mediaConfig.clear();
        noiseConfig = "{}";
        files.clear();
        remoteTracks.clear();
        effectsConfig = "{}";
        inspectorCapacity = 500;
        synchronized (precallReplies) {
            precallReplies.clear();
        }
        seq = 0;
    }

    private static void leaveRoom() {
        joined = false;
        reconnecting = false;
        room = null;
        peers.clear();
        localStreams.clear();
        pins.clear();
        subscriptions.clear();
        observedKeys.clear();
        running.clear();
        relays.clear();
        flows.clear();
    }

    // ---- Init, errors, telemetry ---------------------------------------------------------------

    @Implementation
    protected static boolean nativeInitAndroid() {
        return true;
    }

    @Implementation
    protected static boolean nativeRegisterCallbacks() {
        return true;
    }

    @Implementation
    protected static boolean nativeInitAndroidContext(Context context) {
        return true;
    }

    @Implementation
    protected static boolean nativeSetDecoderEglContext(EglBase.Context context) {
        return true;
    }

    @Implementation
    protected static boolean nativeInit() {
        return true;
    }

    @Implementation
    protected static boolean nativeInitAudioTrack() {
        return true;
    }

    @Implementation
    protected static String nativeVersion() {
        return VideoSDKVersion.MODULE_VERSION;
    }

    @Implementation
    protected static String nativeBuildId() {
        return "loopback-" + VideoSDKVersion.MODULE_VERSION;
    }

    /** The calling thread's record, taken once. */
    @Implementation
    protected static String nativeTakeLastError() {
        String record = LAST_ERROR.get();
        LAST_ERROR.remove();
        return record;
    }

    /** The SDK's own catalogue keyed by code: {"3035":{"code":3035,"name":…,"message":…},…}. */
    @Implementation
    protected static String nativeErrorCodesJson() {
        JSONObject all = new JSONObject();
        JSONObject byName = Errors.INSTANCE.getErrorCodes();
        for (Iterator<String> it = byName.keys(); it.hasNext(); ) {
            VideoSDKError e = VideoSDKError.Companion.fromCode(byName.optInt(it.next()));
            if (e != null) put(all, String.valueOf(e.getCode()), obj("code", e.getCode(), "name", e.getName(), "message", e.getMessage()));
        }
        return all.toString();
    }

    @Implementation
    protected static int nativeSetLogLevel(String level) {
        return 0;
    }

    @Implementation
    protected static void nativeDisableTelemetry() {
    }

    @Implementation
    protected static int nativeTelemetrySetDeviceMetadata(String json) {
        return 0;
    }

    @Implementation
    protected static void nativeTelemetryDiagnostics() {
    }

    @Implementation
    protected static void nativeTelemetryPushDeviceLoad(int thermalStatus, float headroom, float cpuPct) {
    }

    // ---- Tracer and inspector: accepted, nothing is traced -------------------------------------

    @Implementation
    protected static void nativeTracerEnableInspector() {
    }

    @Implementation
    protected static void nativeTracerDisableInspector() {
    }

    @Implementation
    protected static void nativeTracerEnableConsoleForwarding() {
    }

    @Implementation
    protected static void nativeTracerDisableConsoleForwarding() {
    }

    @Implementation
    protected static void nativeTracerDisableMaintainerLogcat() {
    }

    @Implementation
    protected static void nativeTracerClearSpanHistory() {
    }

    @Implementation
    protected static void nativeTracerClearOutputs() {
    }

    @Implementation
    protected static int nativeTracerSetRedactionConfig(int mode, int visibleChars, String mask, int autoThreshold) {
        return 0;
    }

    @Implementation
    protected static int nativeTracerAddSensitiveKeys(String keysCsv) {
        return 0;
    }

    @Implementation
    protected static int nativeTracerRemoveSensitiveKeys(String keysCsv) {
        return 0;
    }

    @Implementation
    protected static void nativeTracerSetLogLevel(int level) {
    }

    @Implementation
    protected static void nativeTracerError(String msg, int component, String attrsJson) {
    }

    @Implementation
    protected static void nativeTracerWarn(String msg, int component, String attrsJson) {
    }

    @Implementation
    protected static void nativeTracerInfo(String msg, int component, String attrsJson) {
    }

    @Implementation
    protected static void nativeTracerDebug(String msg, int component, String attrsJson) {
    }

    @Implementation
    protected static void nativeTracerInternalLog(String msg, int component, String attrsJson) {
    }

    @Implementation
    protected static void nativeTracerBackendError(String msg, int component, String attrsJson) {
    }

    @Implementation
    protected static void nativeTracerErrorTo(int targetMask, String msg, int component, String attrsJson, boolean dashboardLog) {
    }

    @Implementation
    protected static void nativeTracerWarnTo(int targetMask, String msg, int component, String attrsJson, boolean dashboardLog) {
    }

    @Implementation
    protected static void nativeTracerInfoTo(int targetMask, String msg, int component, String attrsJson, boolean dashboardLog) {
    }

    @Implementation
    protected static void nativeTracerDebugTo(int targetMask, String msg, int component, String attrsJson, boolean dashboardLog) {
    }

    @Implementation
    protected static void nativeTracerInternalLogTo(int targetMask, String msg, int component, String attrsJson, boolean dashboardLog) {
    }

    @Implementation
    protected static void nativeTracerBackendErrorTo(int targetMask, String msg, int component, String attrsJson, boolean dashboardLog) {
    }

    @Implementation
    protected static void nativeTracerEvent(String name, int component, int category, String attrsJson, long parentHandle, boolean dashboardLog) {
    }

    @Implementation
    protected static void nativeTracerEventTo(int targetMask, String name, int component, int category, String attrsJson, boolean dashboardLog) {
    }

    /** 0: no native span, so the SDK keeps its span details locally. */
    @Implementation
    protected static long nativeTracerStartSpan(String name, String attrsJson, long parentHandle, int component, int category, boolean dashboardLog) {
        return 0L;
    }

    @Implementation
    protected static long nativeTracerStartSpanTo(int targetMask, String name, String attrsJson, long parentHandle, int component, int category) {
        return 0L;
    }

    @Implementation
    protected static void nativeTracerEndSpan(long handle, int category, String attrsJson, boolean success, String message, boolean dashboardLog) {
    }

    @Implementation
    protected static void nativeTracerEndSpanWithError(long handle, String errorMsg, String attrsJson) {
    }

    @Implementation
    protected static String nativeTracerSpanInfo(long handle) {
        return null;
    }

    @Implementation
    protected static String nativeInspectorSnapshotJson() {
        return "[]";
    }

    @Implementation
    protected static String nativeInspectorCountsJson() {
        return obj("events", 0, "errors", 0, "warnings", 0, "slowOps", 0, "components", new JSONArray()).toString();
    }

    @Implementation
    protected static synchronized void nativeInspectorSetCapacity(int capacity) {
        sameTest();
        inspectorCapacity = capacity;
    }

    @Implementation
    protected static synchronized int nativeInspectorCapacity() {
        sameTest();
        return inspectorCapacity;
    }

    @Implementation
    protected static void nativeInspectorClear() {
    }

    // ---- Video effects: there is no GL graph here; the config given is kept, frames unchanged --

    @Implementation
    protected static String nativeEffectsInit(String configJson, long shareContext, int capW, int capH, int outW, int outH) {
        return "{}";
    }

    @Implementation
    protected static boolean nativeEffectsGraphEnabled() {
        return false;
    }

    @Implementation
    protected static int nativeEffectsCameraTextureName() {
        return 0;
    }

    @Implementation
    protected static void nativeEffectsShutdown() {
    }

    @Implementation
    protected static boolean nativeEffectsPushOesFrame(float[] mtx, int rotation, long tsNanos) {
        return false;
    }

    @Implementation
    protected static void nativeEffectsSetPreviewRotation(int degrees) {
    }

    @Implementation
    protected static boolean nativeEffectsAttachPreview(Surface surface) {
        return false;
    }

    @Implementation
    protected static void nativeEffectsDetachPreview() {
    }

    @Implementation
    protected static String nativeEffectsSelfTest() {
        return obj("ok", false, "reason", "the effects graph is not available", "cases", new JSONArray()).toString();
    }

    @Implementation
    protected static synchronized String nativeEffectsGetAppliedConfig() {
        sameTest();
        return effectsConfig;
    }

    @Implementation
    protected static synchronized String nativeEffectsSetConfig(String configJson) {
        sameTest();
        effectsConfig = parse(configJson).toString();
        return effectsConfig;
    }

    @Implementation
    protected static void nativeEffectsPublishFaceBox(float cx, float cy, float w, float h) {
    }

    @Implementation
    protected static void nativeSetEffectsStatsEnabled(boolean enabled) {
    }

    // ---- Join, leave, room control -------------------------------------------------------------

    /**
     * The extra config JSON may carry "participantId" (one is made when absent) and "mode" (a
     * Mode name, SEND_AND_RECV by default).
     */
    @Implementation
    protected static synchronized int nativeRoomJoin(String token, String roomId, String name, boolean micEnabled, boolean webcamEnabled, String deviceInfoJson, String extraConfigJson) {
        LAST_ERROR.remove();
        if (inRoom()) return refuse(VideoSDKError.ERROR_ALREADY_IN_REQUESTED_STATE, "join: already in room " + meetingId);
        JSONObject extra = parse(extraConfigJson);
        String joinMode = text(extra, "mode");
        if (joinMode != null && !isMode(joinMode)) return refuse(VideoSDKError.ERROR_INVALID_MODE, "join: unknown mode " + joinMode);
        String id = text(extra, "participantId");
        joined = true;
        meetingId = roomId;
        localId = id != null ? id : UUID.randomUUID().toString();
        localName = name;
        mode = joinMode != null ? joinMode : Mode.SEND_AND_RECV.name();
        room = rooms.computeIfAbsent(roomId, k -> new RoomData());
        emit("roomStateChanged", obj("status", "CONNECTING"));
        emit("roomJoined", obj("meetingId", meetingId, "localParticipantId", localId, "localParticipantName", localName));
        emit("roomStateChanged", obj("status", "CONNECTED"));
        if (canPublish()) {
            if (micEnabled) publish("audio");
            if (webcamEnabled) publish("video");
        }
        for (String peer : System.getProperty(PEERS_PROPERTY, "").split(",")) {
            int colon = peer.indexOf(':');
            String peerId = (colon < 0 ? peer : peer.substring(0, colon)).trim();
            if (peerId.isEmpty() || peerId.equals(localId)) continue;
            String peerName = colon < 0 ? peerId : peer.substring(colon + 1).trim();
            peers.put(peerId, peerName);
            emit("participantJoined", obj("id", peerId, "name", peerName));
        }
        return 0;
    }

    @Implementation
    protected static synchronized int nativeRoomLeave() {
        return leave("leave", LeaveReason.MANUAL_LEAVE_CALLED);
    }

    @Implementation
    protected static synchronized int nativeRoomEnd() {
        return leave("end", LeaveReason.MEETING_END_API);
    }

    private static int leave(String op, LeaveReason reason) {
        int rc = joinedFor(op);
        if (rc != 0) return rc;
        leaveRoom();
        emit("roomLeft", obj("reason", reason.getCode()));
        emit("roomStateChanged", obj("status", "DISCONNECTED"));
        return 0;
    }

    @Implementation
    protected static synchronized int nativeRoomSwitchTo(String roomId, String token, String newMode) {
        int rc = joinedFor("switchTo");
        if (rc != 0) return rc;
        if (newMode != null && !isMode(newMode)) return refuse(VideoSDKError.ERROR_INVALID_MODE, "switchTo: unknown mode " + newMode);
        meetingId = roomId;
        room = rooms.computeIfAbsent(roomId, k -> new RoomData());
        // The old room's peers, their pins and streams, stay behind in it.
        peers.clear();
        pins.clear();
        flows.keySet().removeIf(key -> !key.startsWith(localId + "/"));
        if (newMode != null) mode = newMode;
        emit("roomJoined", obj("meetingId", meetingId, "localParticipantId", localId, "localParticipantName", localName));
        return 0;
    }

    @Implementation
    protected static synchronized int nativeRoomChangeMode(String newMode) {
        int rc = joinedFor("changeMode");
        if (rc != 0) return rc;
        if (!isMode(newMode)) return refuse(VideoSDKError.ERROR_INVALID_MODE, "changeMode: unknown mode " + newMode);
        if (newMode.equals(mode)) return refuse(VideoSDKError.ERROR_ALREADY_IN_REQUESTED_STATE, "changeMode: already in " + newMode);
        mode = newMode;
        // Only SEND_AND_RECV publishes, so the local streams close in the other modes.
        if (!canPublish()) {
            for (String kind : new ArrayList<>(localStreams.keySet())) unpublish(kind);
        }
        emit("participantModeChanged", obj("peerId", localId, "mode", newMode));
        return 0;
    }

    @Implementation
    protected static synchronized int nativeRoomRespondEntry(String peerId, String decision) {
        int rc = joinedFor("respondEntry");
        if (rc != 0) return rc;
        if (EntryDecision.Companion.fromWire(decision) == null) return refuse(VideoSDKError.ERROR_INVALID_PARAMETER, "respondEntry: unknown decision " + decision);
        emit("entryResponded", obj("peerId", peerId, "decision", decision));
        return 0;
    }

    @Implementation
    protected static synchronized int nativeRoomRefreshConnection() {
        return joinedFor("refreshConnection");
    }

    @Implementation
    protected static synchronized int nativeRoomNotifyNetworkLost() {
        if (inRoom() && !reconnecting) {
            reconnecting = true;
            emit("roomStateChanged", obj("status", "RECONNECTING"));
        }
        return 0;
    }

    @Implementation
    protected static synchronized int nativeRoomNotifyNetworkAvailable() {
        if (inRoom() && reconnecting) {
            reconnecting = false;
            emit("roomStateChanged", obj("status", "CONNECTED"));
        }
        return 0;
    }

    @Implementation
    protected static synchronized int nativeRoomSetWebcamQuality(int layer) {
        int rc = joinedFor("setWebcamQuality");
        if (rc != 0 || localStreams.containsKey("video")) return rc;
        return refuse(VideoSDKError.ERROR_WEBCAM_NOT_ENABLED, "setWebcamQuality: the webcam is off");
    }

    @Implementation
    protected static synchronized int nativeRoomPauseAllStreams(String kind) {
        int rc = joinedFor("pauseAllStreams");
        if (rc != 0) return rc;
        setPaused(null, kind, true);
        emit("pausedAllStreams", obj("kind", kind));
        return 0;
    }

    @Implementation
    protected static synchronized int nativeRoomResumeAllStreams(String kind) {
        int rc = joinedFor("resumeAllStreams");
        if (rc != 0) return rc;
        setPaused(null, kind, false);
        emit("resumedAllStreams", obj("kind", kind));
        return 0;
    }

    @Implementation
    protected static synchronized int nativeRoomEnableAdaptiveSubscription() {
        return joinedFor("enableAdaptiveSubscription");
    }

    @Implementation
    protected static synchronized int nativeRoomDisableAdaptiveSubscription() {
        return joinedFor("disableAdaptiveSubscription");
    }

    @Implementation
    protected static synchronized int nativeStreamPause(String consumerId) {
        int rc = joinedFor("pause");
        if (rc == 0) setPaused(consumerId, null, true);
        return rc;
    }

    @Implementation
    protected static synchronized int nativeStreamResume(String consumerId) {
        int rc = joinedFor("resume");
        if (rc == 0) setPaused(consumerId, null, false);
        return rc;
    }

    /** The others' streams with [consumerId], or else of [kind] ("all" for every kind). */
    private static void setPaused(String consumerId, String kind, boolean paused) {
        for (Map.Entry<String, Flow> e : flows.entrySet()) {
            Flow flow = e.getValue();
            if (e.getKey().startsWith(localId + "/")) continue;
            if (consumerId != null ? consumerId.equals(flow.consumerId) : kind.equals("all") || kind.equals(flow.kind)) flow.paused = paused;
        }
    }

    /** Data messages go to the other participants; none of them runs a client here. */
    @Implementation
    protected static synchronized int nativeRoomSend(String text, byte[] bytes, boolean reliable) {
        return joinedFor("send");
    }

    @Implementation
    protected static synchronized int nativeRoomSetAttributes(String name, String version) {
        sameTest();
        attributes.put(name, version);
        return 0;
    }

    @Implementation
    protected static synchronized String nativeRoomGetAttributes() {
        sameTest();
        return new JSONObject(attributes).toString();
    }

    @Implementation
    protected static synchronized String nativeRoomGetParticipants() {
        JSONArray all = new JSONArray();
        if (!inRoom()) return all.toString();
        all.put(obj("id", localId, "name", localName, "mode", mode, "local", true));
        for (Map.Entry<String, String> p : peers.entrySet()) all.put(obj("id", p.getKey(), "name", p.getValue()));
        return all.toString();
    }

    @Implementation
    protected static synchronized String nativeRoomGetPinnedParticipants() {
        JSONObject all = new JSONObject();
        if (!inRoom()) return all.toString();
        for (Map.Entry<String, boolean[]> p : pins.entrySet()) put(all, p.getKey(), pinState(p.getValue()));
        return all.toString();
    }

    @Implementation
    protected static synchronized String nativeRoomGetActivePresenterId() {
        return inRoom() && localStreams.containsKey("share") ? localId : null;
    }

    // ---- Local media ---------------------------------------------------------------------------

    @Implementation
    protected static synchronized int nativeRoomAssertPublishAllowed(String method) {
        int rc = joinedFor(method);
        if (rc != 0 || canPublish()) return rc;
        return refuse(VideoSDKError.ERROR_ACTION_NOT_SUPPORTED_IN_MODE, method + ": not allowed in " + mode);
    }

    @Implementation
    protected static synchronized int nativeRoomEnableMicWithMeta(String metaJson) {
        return enableLocal("enableMic", "audio", metaJson, VideoSDKError.ERROR_MICROPHONE_ACCESS_DENIED_OR_DISMISSED, false);
    }

    @Implementation
    protected static synchronized int nativeRoomEnableWebcamWithMeta(String metaJson) {
        return enableLocal("enableWebcam", "video", metaJson, VideoSDKError.ERROR_CAMERA_ACCESS_DENIED_OR_DISMISSED, false);
    }

    @Implementation
    protected static synchronized int nativeRoomEnableScreenShareWithMeta(String metaJson) {
        return enableLocal("enableScreenShare", "share", metaJson, null, false);
    }

    /** A restore republishes what is off and leaves what is on alone. */
    @Implementation
    protected static synchronized int nativeRoomRestoreMicWithMeta(String metaJson) {
        return enableLocal("restoreMic", "audio", metaJson, VideoSDKError.ERROR_MICROPHONE_ACCESS_DENIED_OR_DISMISSED, true);
    }

    @Implementation
    protected static synchronized int nativeRoomRestoreWebcamWithMeta(String metaJson) {
        return enableLocal("restoreWebcam", "video", metaJson, VideoSDKError.ERROR_CAMERA_ACCESS_DENIED_OR_DISMISSED, true);
    }

    @Implementation
    protected static synchronized int nativeRoomDisableMic() {
        return disableLocal("disableMic", "audio");
    }

    @Implementation
    protected static synchronized int nativeRoomDisableWebcam() {
        return disableLocal("disableWebcam", "video");
    }

    @Implementation
    protected static synchronized int nativeRoomDisableScreenShare() {
        return disableLocal("disableScreenShare", "share");
    }

    private static int enableLocal(String op, String kind, String metaJson, VideoSDKError denied, boolean restore) {
        int rc = nativeRoomAssertPublishAllowed(op);
        if (rc != 0) return rc;
        JSONObject meta = parse(metaJson);
        if (denied != null && meta.has("permissionGranted") && !meta.optBoolean("permissionGranted")) {
            return refuse(denied, op + ": the permission is not granted");
        }
        if (localStreams.containsKey(kind)) {
            return restore ? 0 : refuse(VideoSDKError.ERROR_ALREADY_IN_REQUESTED_STATE, op + ": " + kind + " is already on");
        }
        publish(kind);
        return 0;
    }

    private static int disableLocal(String op, String kind) {
        int rc = joinedFor(op);
        if (rc != 0) return rc;
        if (!localStreams.containsKey(kind)) return refuse(VideoSDKError.ERROR_ALREADY_IN_REQUESTED_STATE, op + ": " + kind + " is already off");
        unpublish(kind);
        return 0;
    }

    private static void publish(String kind) {
        String streamId = localId + "-" + kind + "-" + (++seq);
        localStreams.put(kind, streamId);
        emit("streamEnabled", obj("peerId", localId, "kind", kind, "streamId", streamId));
        if (kind.equals("share")) emit("presenterChanged", obj("participantId", localId));
    }

    private static void unpublish(String kind) {
        String streamId = localStreams.remove(kind);
        emit("streamDisabled", obj("peerId", localId, "kind", kind, "streamId", streamId));
        if (kind.equals("share")) emit("presenterChanged", obj("participantId", JSONObject.NULL));
    }

    private static boolean canPublish() {
        return Mode.SEND_AND_RECV.name().equals(mode);
    }

    // ---- Devices and media settings: remembered, reported back by nativeGetMediaConfig --------

    @Implementation
    protected static synchronized int nativeSetAudioDevice(String deviceId) {
        sameTest();
        mediaConfig.put("audioDevice", deviceId);
        return 0;
    }

    @Implementation
    protected static synchronized int nativeSetCameraDevice(String deviceId, String facing) {
        sameTest();
        mediaConfig.put("cameraDevice", deviceId);
        mediaConfig.put("facing", facing);
        return 0;
    }

    @Implementation
    protected static synchronized int nativeSetVideoTrackConfig(String configJson) {
        sameTest();
        mediaConfig.put("videoTrackConfig", parse(configJson));
        return 0;
    }

    @Implementation
    protected static synchronized int nativeSetAudioEncoderProfile(String profile) {
        sameTest();
        mediaConfig.put("audioEncoderProfile", profile);
        return 0;
    }

    /** Only the options whose Valid flag is set are kept. */
    @Implementation
    protected static synchronized void nativeSetAudioEncoderConfig(int bitrateKbps, int dtxValid, int dtxOn, int fecValid, int fecOn, int stereoValid, int stereoOn, int maxPlaybackRateHz, int ptimeMs) {
        sameTest();
        JSONObject config = obj("bitrateKbps", bitrateKbps, "maxPlaybackRateHz", maxPlaybackRateHz, "ptimeMs", ptimeMs);
        if (dtxValid != 0) put(config, "dtx", dtxOn != 0);
        if (fecValid != 0) put(config, "fec", fecOn != 0);
        if (stereoValid != 0) put(config, "stereo", stereoOn != 0);
        mediaConfig.put("audioEncoderConfig", config);
    }

    @Implementation
    protected static synchronized int nativeScreenShareSetEncodingProfile(String profileName, boolean multiStream) {
        sameTest();
        mediaConfig.put("screenShareProfile", profileName);
        mediaConfig.put("screenShareMultiStream", multiStream);
        return 0;
    }

    @Implementation
    protected static synchronized int nativeSetNoiseConfig(String configJson) {
        sameTest();
        noiseConfig = configJson;
        return 0;
    }

    @Implementation
    protected static synchronized String nativeGetNoiseConfig() {
        sameTest();
        return noiseConfig;
    }

    @Implementation
    protected static synchronized String nativeGetMediaConfig() {
        sameTest();
        JSONObject config = new JSONObject();
        for (Map.Entry<String, Object> e : mediaConfig.entrySet()) put(config, e.getKey(), e.getValue());
        put(config, "mic", localStreams.containsKey("audio"));
        put(config, "webcam", localStreams.containsKey("video"));
        put(config, "screenShare", localStreams.containsKey("share"));
        return config.toString();
    }

    /** The SDK's codec list; the first one is what a published webcam uses. */
    @Implementation
    protected static String nativeGetAvailableVideoCodecs() {
        JSONArray codecs = new JSONArray();
        for (VideoCodec c : VideoCodec.values()) codecs.put(c.name());
        return codecs.toString();
    }

    @Implementation
    protected static synchronized String nativeGetActiveVideoCodec() {
        return inRoom() && localStreams.containsKey("video") ? VideoCodec.values()[0].name() : "";
    }

    /** The profile the SDK names as its default, sized from its name (h<height>p_<fps>fps, 16:9). */
    @Implementation
    protected static String nativeGetScreenShareProfiles() {
        String name = Config.DEFAULT_SCREEN_SHARE_PROFILE;
        String[] parts = name.substring(1).split("p_|fps");
        int height = Integer.parseInt(parts[0]);
        int fps = Integer.parseInt(parts[1]);
        return obj(name, obj("width", height * 16 / 9, "height", height, "frameRate", fps)).toString();
    }

    @Implementation
    protected static int nativeSetE2EEAlgorithm(int algorithm) {
        return 0;
    }

    @Implementation
    protected static int nativeSetE2EEKey(String key) {
        return 0;
    }

    @Implementation
    protected static int nativeSetE2EEParticipantKey(String participantId, String key) {
        return 0;
    }

    // ---- Capture push: taken in and counted, nobody receives it --------------------------------

    @Implementation
    protected static int nativePushAudioCapture(short[] samples, int offset, int count) {
        if (samples == null) return 0;
        carried(localId + "/audio", count, 0, 0);
        return count;
    }

    /** Counts [count] samples, or one frame of [width]x[height], on the stream [key] if it is on. */
    private static synchronized void carried(String key, int count, int width, int height) {
        Flow flow = flows.get(key);
        if (flow == null) return;
        if (flow.audio()) {
            flow.samples += count;
        } else {
            flow.frames++;
            flow.width = width;
            flow.height = height;
        }
    }

    @Implementation
    protected static int nativeVideoInit(int width, int height, int fps, int codec) {
        return 0;
    }

    @Implementation
    protected static int nativePushVideoCaptureYUV420_888(ByteBuffer yBuffer, int yStride, ByteBuffer uBuffer, int uStride, int uPixelStride, ByteBuffer vBuffer, int vStride, int vPixelStride, int width, int height, int rotationDegrees, long ptsUs) {
        carried(localId + "/video", 0, width, height);
        return 0;
    }

    @Implementation
    protected static int nativeScreenShareInit(int width, int height, int fps, int codec) {
        return 0;
    }

    @Implementation
    protected static int nativeScreenSharePushNV12(ByteBuffer yBuffer, int yStride, ByteBuffer uvBuffer, int uvStride, int width, int height, long ptsUs) {
        carried(localId + "/share", 0, width, height);
        return 0;
    }

    @Implementation
    protected static int nativeScreenShareStop() {
        return 0;
    }

    // ---- Remote media: the others' audio is silence, their video a plain picture ---------------

    @Implementation
    protected static int nativeAudioPlaybackAvailable() {
        return 0;
    }

    /** Silence, paced like one 20 ms frame of real playback; it carries each of the others' audio. */
    @Implementation
    protected static int nativePullAudioPlayback(short[] out, int offset, int count) {
        if (out != null) Arrays.fill(out, offset, offset + count, (short) 0);
        synchronized (ShadowVideoSDKBridge.class) {
            for (Map.Entry<String, Flow> e : flows.entrySet()) {
                Flow flow = e.getValue();
                if (!e.getKey().startsWith(localId + "/") && !flow.paused && flow.audio()) flow.samples += count;
            }
        }
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return count;
    }

    /**
     * While another participant's video or share is on and not paused, a new frame every
     * FRAME_INTERVAL_NS: its size goes to outDims (-1 while the buffers are another size), its
     * picture, one solid colour per participant, into the buffers, and its version is returned.
     */
    @Implementation
    protected static synchronized long nativePollVideoPlaybackI420(String peerId, boolean isShare, ByteBuffer yBuffer, int yStride, ByteBuffer uBuffer, int uStride, ByteBuffer vBuffer, int vStride, int bufWidth, int bufHeight, int[] outDims, long lastVersion) {
        sameTest();
        String key = peerId + "/" + (isShare ? "share" : "video");
        Flow flow = peerId.equals(localId) ? null : flows.get(key);
        if (flow == null || flow.paused) return VideoSDKBridge.POLL_NO_NEW_FRAME;
        if (outDims != null) {
            outDims[0] = FRAME_WIDTH;
            outDims[1] = FRAME_HEIGHT;
        }
        if (bufWidth != FRAME_WIDTH || bufHeight != FRAME_HEIGHT) return -1;
        long version = (System.nanoTime() - CLOCK_START) / FRAME_INTERVAL_NS + 1;
        if (version <= lastVersion) return VideoSDKBridge.POLL_NO_NEW_FRAME;
        int colour = peerId.hashCode();
        fill(yBuffer, yStride, FRAME_WIDTH, FRAME_HEIGHT, (byte) (64 + (colour & 0x7f)));
        fill(uBuffer, uStride, (FRAME_WIDTH + 1) / 2, (FRAME_HEIGHT + 1) / 2, (byte) (colour >> 8));
        fill(vBuffer, vStride, (FRAME_WIDTH + 1) / 2, (FRAME_HEIGHT + 1) / 2, (byte) (colour >> 16));
        carried(key, 0, FRAME_WIDTH, FRAME_HEIGHT);
        return version;
    }

    private static void fill(ByteBuffer plane, int stride, int width, int height, byte value) {
        byte[] row = new byte[width];
        Arrays.fill(row, value);
        ByteBuffer rows = plane.duplicate();
        for (int r = 0; r < height; r++) {
            rows.position(r * stride);
            rows.put(row);
        }
    }

    @Implementation
    protected static synchronized long nativeAcquireRemoteVideoTrack(String peerId, boolean isShare) {
        sameTest();
        long handle = ++seq;
        remoteTracks.put(handle, peerId);
        return handle;
    }

    /** No native track exists, so the SDK falls back to polling frames. */
    @Implementation
    protected static long nativeRemoteVideoTrackPtr(long handle) {
        return 0L;
    }

    @Implementation
    protected static synchronized void nativeReleaseRemoteVideoTrack(long handle) {
        sameTest();
        remoteTracks.remove(handle);
    }

    // ---- Other participants --------------------------------------------------------------------

    /** Asks are the peer's to answer; tests deliver what the peer does. */
    @Implementation
    protected static synchronized int nativeParticipantEnableMic(String peerId) {
        return knownPeer("enableMic", peerId, false);
    }

    @Implementation
    protected static synchronized int nativeParticipantDisableMic(String peerId) {
        return knownPeer("disableMic", peerId, false);
    }

    @Implementation
    protected static synchronized int nativeParticipantEnableWebcam(String peerId) {
        return knownPeer("enableWebcam", peerId, false);
    }

    @Implementation
    protected static synchronized int nativeParticipantDisableWebcam(String peerId) {
        return knownPeer("disableWebcam", peerId, false);
    }

    @Implementation
    protected static synchronized int nativeParticipantConsumeMicStreams(String peerId) {
        return knownPeer("consumeMicStreams", peerId, false);
    }

    @Implementation
    protected static synchronized int nativeParticipantConsumeWebcamStreams(String peerId) {
        return knownPeer("consumeWebcamStreams", peerId, false);
    }

    @Implementation
    protected static synchronized int nativeParticipantStopConsumingMicStreams(String peerId) {
        return knownPeer("stopConsumingMicStreams", peerId, false);
    }

    @Implementation
    protected static synchronized int nativeParticipantStopConsumingWebcamStreams(String peerId) {
        return knownPeer("stopConsumingWebcamStreams", peerId, false);
    }

    @Implementation
    protected static synchronized int nativeParticipantSetQuality(String peerId, String quality) {
        return knownPeer("setQuality", peerId, false);
    }

    @Implementation
    protected static synchronized int nativeParticipantSetScreenShareQuality(String peerId, String quality) {
        return knownPeer("setScreenShareQuality", peerId, false);
    }

    @Implementation
    protected static synchronized int nativeParticipantSetViewPort(String peerId, int width, int height) {
        return knownPeer("setViewPort", peerId, false);
    }

    @Implementation
    protected static synchronized int nativeParticipantRemove(String peerId) {
        int rc = knownPeer("remove", peerId, false);
        if (rc != 0) return rc;
        peers.remove(peerId);
        pins.remove(peerId);
        emit("participantLeft", obj("peerId", peerId, "reason", LeaveReason.REMOVE_PEER_API.getCode()));
        return 0;
    }

    @Implementation
    protected static synchronized int nativeParticipantPin(String peerId, String kind) {
        return pin("pin", peerId, kind, true);
    }

    @Implementation
    protected static synchronized int nativeParticipantUnpin(String peerId, String kind) {
        return pin("unpin", peerId, kind, false);
    }

    /** kind is a PinType name (SHARE_AND_CAM, CAM, SHARE) or "cam"/"share". */
    private static int pin(String op, String peerId, String kind, boolean on) {
        int rc = knownPeer(op, peerId, true);
        if (rc != 0) return rc;
        String k = kind.toUpperCase();
        if (!k.contains("CAM") && !k.contains("SHARE")) return refuse(VideoSDKError.ERROR_INVALID_PARAMETER, op + ": unknown pin kind " + kind);
        boolean[] state = pins.computeIfAbsent(peerId, p -> new boolean[2]);
        if (k.contains("CAM")) state[0] = on;
        if (k.contains("SHARE")) state[1] = on;
        if (!state[0] && !state[1]) pins.remove(peerId);
        emit("pinStateChanged", obj("peerId", peerId, "state", pinState(state), "pinnedBy", localId));
        return 0;
    }

    private static JSONObject pinState(boolean[] state) {
        return obj("cam", state[0], "share", state[1]);
    }

    /** A known participant's stream of that kind, if it is on: what went through it. */
    @Implementation
    protected static synchronized String nativeParticipantGetAudioStats(String peerId) {
        return stats("getAudioStats", peerId, "audio");
    }

    @Implementation
    protected static synchronized String nativeParticipantGetVideoStats(String peerId) {
        return stats("getVideoStats", peerId, "video");
    }

    @Implementation
    protected static synchronized String nativeParticipantGetShareStats(String peerId) {
        return stats("getShareStats", peerId, "share");
    }

    @Implementation
    protected static synchronized String nativeParticipantGetShareAudioStats(String peerId) {
        return stats("getShareAudioStats", peerId, "shareAudio");
    }

    private static String stats(String op, String peerId, String kind) {
        if (knownPeer(op, peerId, true) != 0) return null;
        Flow flow = flows.get(peerId + "/" + kind);
        return (flow == null ? new JSONArray() : new JSONArray().put(flow.stats())).toString();
    }

    /** The totals of a known participant's streams that are on. */
    @Implementation
    protected static synchronized String nativeParticipantGetTransportStats(String peerId) {
        if (knownPeer("getTransportStats", peerId, true) != 0) return "{}";
        int streams = 0;
        long frames = 0;
        long samples = 0;
        for (Map.Entry<String, Flow> e : flows.entrySet()) {
            if (!e.getKey().startsWith(peerId + "/")) continue;
            streams++;
            frames += e.getValue().frames;
            samples += e.getValue().samples;
        }
        return obj("streams", streams, "frames", frames, "samples", samples).toString();
    }

    /** No frame is kept here, so there is nothing to capture. */
    @Implementation
    protected static synchronized String nativeCaptureParticipantImage(String peerId, String optionsJson) {
        int rc = knownPeer("captureImage", peerId, true);
        if (rc == 0) refuse(VideoSDKError.ERROR_CAPTURE_IMAGE_FAILED, "captureImage: no video frame from " + peerId);
        return obj("error", parse(LAST_ERROR.get()).optString("message")).toString();
    }

    // ---- PubSub and the realtime store ---------------------------------------------------------

    /** options: {oldMessageLimit?, realtimeOverflow, maxQueue?, newMessageLimit?}. */
    @Implementation
    protected static synchronized int nativePubsubSubscribe(String topic, String optionsJson, String subscriptionId) {
        int rc = joinedFor("pubsubSubscribe");
        if (rc != 0) return rc;
        String subId = subscriptionId != null ? subscriptionId : "sub-" + (++seq);
        subscriptions.computeIfAbsent(topic, t -> new LinkedHashSet<>()).add(subId);
        List<JSONObject> kept = room.keptMessages.getOrDefault(topic, new ArrayList<>());
        JSONObject options = parse(optionsJson);
        int limit = options.has("oldMessageLimit") ? options.optInt("oldMessageLimit") : kept.size();
        if (limit > 0 && !kept.isEmpty()) {
            JSONArray old = new JSONArray(kept.subList(Math.max(0, kept.size() - limit), kept.size()));
            emit("pubsubOldMessages", obj("topic", topic, "messages", old, "subscriptionId", subId, "isLast", true));
        }
        return 0;
    }

    @Implementation
    protected static synchronized int nativePubsubUnsubscribeAll(String topic) {
        int rc = joinedFor("pubsubUnsubscribe");
        if (rc == 0) subscriptions.remove(topic);
        return rc;
    }

    /** config: {persist, sendOnly:[ids]}; an empty sendOnly sends to everyone. */
    @Implementation
    protected static synchronized int nativePubsubPublish(String topic, String message, String configJson, String payloadJson) {
        int rc = joinedFor("pubsubPublish");
        if (rc != 0) return rc;
        JSONObject config = parse(configJson);
        JSONObject msg = obj("id", UUID.randomUUID().toString(), "topic", topic, "message", message, "senderId", localId, "senderName", localName, "timestamp", System.currentTimeMillis(), "payload", payloadJson == null ? null : parse(payloadJson));
        if (config.optBoolean("persist")) room.keptMessages.computeIfAbsent(topic, t -> new ArrayList<>()).add(msg);
        JSONArray sendOnly = config.optJSONArray("sendOnly");
        boolean toMe = sendOnly == null || sendOnly.length() == 0;
        for (int i = 0; !toMe && i < sendOnly.length(); i++) toMe = localId.equals(sendOnly.optString(i));
        if (toMe) {
            for (String subId : subscriptions.getOrDefault(topic, new HashSet<>())) {
                JSONObject delivered = parse(msg.toString());
                put(delivered, "subscriptionId", subId);
                emit("pubsubMessage", delivered);
            }
        }
        return 0;
    }

    @Implementation
    protected static synchronized String nativePubsubGetMessagesForTopic(String topic) {
        if (joinedFor("pubsubGetMessagesForTopic") != 0) return "[]";
        return new JSONArray(room.keptMessages.getOrDefault(topic, new ArrayList<>())).toString();
    }

    /** 1 = no transport: there is none while no room is joined. */
    @Implementation
    protected static synchronized int nativePubsubIsTransportUnavailable() {
        return inRoom() ? 0 : 1;
    }

    @Implementation
    protected static synchronized int nativeRealtimeStoreSet(String key, String value) {
        int rc = joinedFor("realtimeStoreSet");
        if (rc != 0) return rc;
        if (value == null) room.store.remove(key);
        else room.store.put(key, value);
        if (observedKeys.contains(key)) {
            emit("realtimeStoreValueChanged", obj("key", key, "value", value == null ? JSONObject.NULL : value, "updatedBy", localId));
        }
        return 0;
    }

    /** null for a key never set; a refusal leaves its record as well. */
    @Implementation
    protected static synchronized String nativeRealtimeStoreGet(String key) {
        return joinedFor("realtimeStoreGet") == 0 ? room.store.get(key) : null;
    }

    @Implementation
    protected static synchronized int nativeRealtimeStoreObserve(String key) {
        int rc = joinedFor("realtimeStoreObserve");
        if (rc == 0) observedKeys.add(key);
        return rc;
    }

    @Implementation
    protected static synchronized int nativeRealtimeStoreStopObserve(String key) {
        int rc = joinedFor("realtimeStoreStopObserve");
        if (rc == 0) observedKeys.remove(key);
        return rc;
    }

    // ---- Recording, HLS, livestream, transcription, translation, whiteboard, relay -------------

    @Implementation
    protected static synchronized int nativeRoomStartRecording(String webhookUrl, String awsDirPath, String configJson, String transcriptionJson) {
        return start("startRecording", "recording", "recordingStateChanged", "RECORDING_", "recordingStarted");
    }

    @Implementation
    protected static synchronized int nativeRoomStopRecording() {
        return stop("stopRecording", "recording", "recordingStateChanged", "RECORDING_", "recordingStopped");
    }

    @Implementation
    protected static synchronized int nativeRoomStartHls(String configJson, String transcriptionJson) {
        return start("startHls", "hls", "hlsStateChanged", "HLS_", "hlsStarted");
    }

    @Implementation
    protected static synchronized int nativeRoomStopHls() {
        return stop("stopHls", "hls", "hlsStateChanged", "HLS_", "hlsStopped");
    }

    @Implementation
    protected static synchronized int nativeRoomStartLivestream(String outputsJson, String configJson) {
        return start("startLivestream", "livestream", "livestreamStateChanged", "LIVESTREAM_", "livestreamStarted");
    }

    @Implementation
    protected static synchronized int nativeRoomStopLivestream() {
        return stop("stopLivestream", "livestream", "livestreamStateChanged", "LIVESTREAM_", "livestreamStopped");
    }

    @Implementation
    protected static synchronized int nativeRoomStartTranscription(String configJson) {
        return start("startTranscription", "transcription", "transcriptionStateChanged", "TRANSCRIPTION_", null);
    }

    @Implementation
    protected static synchronized int nativeRoomStopTranscription() {
        return stop("stopTranscription", "transcription", "transcriptionStateChanged", "TRANSCRIPTION_", null);
    }

    @Implementation
    protected static synchronized int nativeRoomStartTranslation(String configJson) {
        return start("startTranslation", "translation", "translationStateChanged", "TRANSLATION_", null);
    }

    @Implementation
    protected static synchronized int nativeRoomStopTranslation() {
        return stop("stopTranslation", "translation", "translationStateChanged", "TRANSLATION_", null);
    }

    @Implementation
    protected static synchronized int nativeRoomChangeTranslationLanguage(String language) {
        int rc = joinedFor("changeTranslationLanguage");
        if (rc == 0) emit("translationLanguageChanged", obj("peerId", localId, "language", language));
        return rc;
    }

    /** The whiteboard has no transitional states: just started, at a loopback URL, and stopped. */
    @Implementation
    protected static synchronized int nativeRoomStartWhiteboard(String version) {
        int rc = start("startWhiteboard", "whiteboard", null, null, null);
        if (rc == 0) emit("whiteboardStarted", obj("url", "loopback://whiteboard/" + meetingId + "/" + (++seq)));
        return rc;
    }

    @Implementation
    protected static synchronized int nativeRoomStopWhiteboard() {
        return stop("stopWhiteboard", "whiteboard", null, null, "whiteboardStopped");
    }

    /** The loopback destination room has nobody to ask, so the relay starts at once. */
    @Implementation
    protected static synchronized int nativeRoomRequestMediaRelay(String roomId, String token, String kindsJson) {
        int rc = joinedFor("requestMediaRelay");
        if (rc != 0) return rc;
        if (!relays.add(roomId)) return refuse(VideoSDKError.ERROR_ALREADY_IN_REQUESTED_STATE, "requestMediaRelay: already relaying to " + roomId);
        emit("mediaRelayStarted", obj("meetingId", roomId));
        return 0;
    }

    @Implementation
    protected static synchronized int nativeRoomStopMediaRelay(String roomId) {
        int rc = joinedFor("stopMediaRelay");
        if (rc != 0) return rc;
        if (!relays.remove(roomId)) return refuse(VideoSDKError.STOP_MEDIA_RELAY_FAILED, "stopMediaRelay: no relay to " + roomId);
        emit("mediaRelayStopped", obj("meetingId", roomId));
        return 0;
    }

    /** The answer goes to the requesting room; nothing changes here. */
    @Implementation
    protected static synchronized int nativeRoomHandleRelayRequestResponse(String decision, String peerId, String roomId) {
        int rc = joinedFor("respondMediaRelayRequest");
        // The SDK answers a relay request with "accept" or "reject".
        if (rc != 0 || decision.equals("accept") || decision.equals("reject")) return rc;
        return refuse(VideoSDKError.ERROR_INVALID_PARAMETER, "respondMediaRelayRequest: unknown decision " + decision);
    }

    /** STARTING then STARTED (and the started event), or only the started event when no states. */
    private static int start(String op, String what, String stateEvent, String prefix, String startedEvent) {
        int rc = joinedFor(op);
        if (rc != 0) return rc;
        if (!running.add(what)) return refuse(VideoSDKError.ERROR_ALREADY_IN_REQUESTED_STATE, op + ": " + what + " is already running");
        if (stateEvent != null) {
            emit(stateEvent, obj("status", prefix + "STARTING"));
            emit(stateEvent, obj("status", prefix + "STARTED"));
        }
        if (startedEvent != null) emit(startedEvent, new JSONObject());
        return 0;
    }

    private static int stop(String op, String what, String stateEvent, String prefix, String stoppedEvent) {
        int rc = joinedFor(op);
        if (rc != 0) return rc;
        if (!running.remove(what)) return refuse(VideoSDKError.ERROR_ALREADY_IN_REQUESTED_STATE, op + ": " + what + " is not running");
        if (stateEvent != null) {
            emit(stateEvent, obj("status", prefix + "STOPPING"));
            emit(stateEvent, obj("status", prefix + "STOPPED"));
        }
        if (stoppedEvent != null) emit(stoppedEvent, new JSONObject());
        return 0;
    }

    // ---- Files: an upload is kept here and can be fetched back by its URL ----------------------

    @Implementation
    protected static synchronized String nativeUploadBase64File(String base64Data, String token, String fileName) {
        sameTest();
        LAST_ERROR.remove();
        String url = "loopback://files/" + (++seq) + "/" + fileName;
        files.put(url, base64Data);
        return url;
    }

    @Implementation
    protected static synchronized String nativeFetchBase64File(String url, String token) {
        sameTest();
        LAST_ERROR.remove();
        String data = files.get(url);
        if (data == null) refuse(VideoSDKError.ERROR_FILE_FETCH_FAILED, "fetchBase64File: nothing uploaded at " + url);
        return data;
    }

    // ---- Pre-call test: opens the media the options ask for; there is no network to measure ---

    @Implementation
    protected static void nativePrecallSetRoomInitialized(boolean initialized) {
    }

    @Implementation
    protected static void nativePrecallStop(long timeoutMs) {
        precallStopped = true;
        synchronized (precallReplies) {
            precallReplies.notifyAll();
        }
    }

    @Implementation
    protected static void nativePrecallMediaOpened(long requestId, String replyJson) {
        synchronized (precallReplies) {
            precallReplies.put(requestId, parse(replyJson));
            precallReplies.notifyAll();
        }
    }

    /**
     * Blocks for the whole test. Each kind (video unless audioOnly, then audio) is either the
     * app's provided track, used as it is, or opened by the SDK on request; the reply reports
     * whether that worked.
     */
    @Implementation
    protected static String nativePrecallRun(String optionsJson) {
        precallStopped = false;
        long began = System.currentTimeMillis();
        JSONObject options = parse(optionsJson);
        JSONObject result = new JSONObject();
        List<String> kinds = options.optBoolean("audioOnly") ? List.of("audio") : List.of("video", "audio");
        for (String kind : kinds) {
            if (precallStopped) break;
            boolean video = kind.equals("video");
            JSONObject provided = options.optJSONObject(video ? "videoTrack" : "audioTrack");
            JSONObject opened;
            if (provided != null) {
                opened = obj("ok", provided.optBoolean("valid") && provided.optBoolean("live"), "reason", "the provided track is not live", "width", provided.opt("width"), "height", provided.opt("height"), "fps", provided.opt("fps"));
                if (opened.optBoolean("ok")) emit("precall-provided-media", obj("kind", kind, "push", true));
            } else {
                opened = openForPrecall(kind, options.optJSONObject(video ? "videoConfig" : "audioConfig"));
            }
            JSONObject report = obj("status", opened.optBoolean("ok"));
            if (!opened.optBoolean("ok")) {
                put(report, "error", obj("code", "ERROR_PRECALL_TEST_FAILED", "message", kind + " did not open: " + opened.optString("reason")));
            } else if (video) {
                put(report, "captureResolution", opened.optInt("width") + "x" + opened.optInt("height"));
                put(report, "fps", opened.optInt("fps"));
            }
            put(result, video ? "camera" : "microphone", report);
        }
        // Media that passed is handed back in the report and stays open; the rest is released.
        for (String kind : kinds) {
            JSONObject report = result.optJSONObject(kind.equals("video") ? "camera" : "microphone");
            if (report == null || !report.optBoolean("status")) emit("precall-release-media", obj("kind", kind));
        }
        put(result, "aborted", precallStopped);
        put(result, "testDuration", System.currentTimeMillis() - began);
        return obj("ok", true, "result", result).toString();
    }

    /** Asks the SDK to open [kind] and waits, up to 10 s or a stop, for its answer. */
    private static JSONObject openForPrecall(String kind, JSONObject config) {
        long requestId;
        synchronized (ShadowVideoSDKBridge.class) {
            requestId = ++seq;
        }
        emit("precall-open-media", obj("requestId", requestId, "kind", kind, "config", config == null ? new JSONObject() : config));
        long deadline = System.currentTimeMillis() + 10_000;
        synchronized (precallReplies) {
            while (!precallReplies.containsKey(requestId) && !precallStopped && System.currentTimeMillis() < deadline) {
                try {
                    precallReplies.wait(Math.max(1, deadline - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            JSONObject reply = precallReplies.remove(requestId);
            return reply != null ? reply : obj("ok", false, "reason", precallStopped ? "stopped" : "no answer");
        }
    }

    // ---- JSON helpers (android's org.json declares JSONException on put and parse) --------------

    /** Key/value pairs; null values are left out. */
    private static JSONObject obj(Object... keysAndValues) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] != null) put(o, (String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return o;
    }

    private static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** An absent or unreadable object reads as empty. */
    private static JSONObject parse(String json) {
        if (json == null || json.isEmpty()) return new JSONObject();
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static String text(JSONObject o, String key) {
        return o.isNull(key) || o.optString(key).isEmpty() ? null : o.optString(key);
    }

    private static boolean isMode(String name) {
        for (Mode m : Mode.values()) if (m.name().equals(name)) return true;
        return false;
    }
}
