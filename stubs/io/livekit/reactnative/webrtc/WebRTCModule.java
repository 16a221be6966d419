// Stand-in for io.livekit.reactnative.webrtc.WebRTCModule (LiveKit's React Native WebRTC module),
// which no reachable registry serves under this package. Its statics c, v and k are the deferred
// steps callers run: make a local stream of tracks, set a track's video effects, dispose a local
// audio track with its source. The module keeps the local tracks and effects they act on.
package io.livekit.reactnative.webrtc;

import com.facebook.react.bridge.ReadableArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import livekit.org.webrtc.AudioSource;
import livekit.org.webrtc.AudioTrack;
import livekit.org.webrtc.MediaStreamTrack;

public class WebRTCModule {
    private final Map<String, MediaStreamTrack> localTracks = new ConcurrentHashMap<>();
    private final Map<String, List<Object>> videoEffects = new ConcurrentHashMap<>();

    /** Keeps the tracks as one new stream and tells onCreated its id and the track ids. */
    public static void c(WebRTCModule module, MediaStreamTrack[] tracks, GetUserMediaImpl.BiConsumer onCreated) {
        String streamId = UUID.randomUUID().toString();
        List<String> trackIds = new ArrayList<>();
        for (MediaStreamTrack track : tracks) {
            module.localTracks.put(track.id(), track);
            trackIds.add(track.id());
        }
        onCreated.accept(streamId, trackIds);
    }

    /** Replaces the video effects of the track; an empty list clears them. */
    public static void v(WebRTCModule module, String trackId, ReadableArray names) {
        module.videoEffects.put(trackId, names.toArrayList());
    }

    public static void k(WebRTCModule module, AudioTrack track, AudioSource source) {
        module.localTracks.remove(track.id());
        track.dispose();
        source.dispose();
    }
}
