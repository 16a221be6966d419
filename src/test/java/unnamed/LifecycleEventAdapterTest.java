/*
 * Exercises LifecycleEventAdapter in its three set-ups. With callbacks and a listener, each event
 * goes to the matching callback first and then to the listener. With a lifecycle and a pending
 * AnnotationEntry, the entry fires on ON_START and the adapter then removes itself from the
 * lifecycle's listeners. With an observed host, the host's handlers registered for the event run,
 * then those registered for ON_ANY.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class LifecycleEventAdapterTest {
    /**
     * An empty anonymous subclass is enough, because the adapter only passes the source through to
     * callbacks and handlers.
     */
    private final LifecycleSource source = new LifecycleSource() {};
    private final List<String> calls = new ArrayList<>();

    @Test
    public void forwardsToTheCallbacksThenTheListener() {
        LifecycleCallbacks callbacks = new LifecycleCallbacks() {
            public void onStart(LifecycleSource s) { calls.add("start"); }
            public void onResume(LifecycleSource s) { calls.add("resume"); }
            public void onStop(LifecycleSource s) { calls.add("stop"); }
        };
        LifecycleEventAdapter adapter = new LifecycleEventAdapter(callbacks, (s, event) -> calls.add(event.name()));

        adapter.onStateChanged(source, LifecycleEvent.ON_CREATE);
        adapter.onStateChanged(source, LifecycleEvent.ON_START);
        adapter.onStateChanged(source, LifecycleEvent.ON_STOP);

        // ON_CREATE has no callback in LifecycleCallbacks here, so only the listener records it.
        // ON_START and ON_STOP record the callback's entry before the listener's.
        assertEquals(List.of("ON_CREATE", "start", "ON_START", "stop", "ON_STOP"), calls);
        // ON_ANY is not a real event to dispatch, so passing it directly is expected to be
        // rejected.
        assertThrows(IllegalArgumentException.class, () -> adapter.onStateChanged(source, LifecycleEvent.ON_ANY));
    }

    @Test
    public void triggersThePendingEntryOnStartAndStopsListening() {
        ObservableLifecycle lifecycle = new ObservableLifecycle();
        AnnotationEntry pending = new AnnotationEntry(RecordMarker.class, 0, EmptyArguments.INSTANCE);
        LifecycleEventAdapter adapter = new LifecycleEventAdapter(lifecycle, pending);
        lifecycle.listeners.add(adapter);

        adapter.onStateChanged(source, LifecycleEvent.ON_CREATE);
        // ON_CREATE alone must not fire the pending entry; only reaching the started state does.
        assertFalse(pending.triggered);
        adapter.onStateChanged(source, LifecycleEvent.ON_START);

        assertTrue(pending.triggered);
        // After firing, the adapter is expected to have unregistered itself, so a later start
        // would not fire the entry twice.
        assertTrue(lifecycle.listeners.isEmpty());
    }

    public static class Host implements ObservedHost {
        final List<String> seen = new ArrayList<>();

        public void resumed(LifecycleSource s, LifecycleEvent event) { seen.add("resumed"); }

        public void any(LifecycleSource s, LifecycleEvent event) { seen.add("any " + event); }
    }

    @Test
    public void callsTheHostsHandlersForTheEventThenForAny() throws Exception {
        // The handler table is filled by hand rather than from annotations, so the test controls
        // exactly which methods map to which event.
        CallbackInfo info = CallbackInfoCache.INSTANCE.createInfo(Host.class, null);
        info.handlersByEvent.put(LifecycleEvent.ON_RESUME, List.of(Host.class.getMethod("resumed", LifecycleSource.class, LifecycleEvent.class)));
        info.handlersByEvent.put(LifecycleEvent.ON_ANY, List.of(Host.class.getMethod("any", LifecycleSource.class, LifecycleEvent.class)));
        Host host = new Host();

        new LifecycleEventAdapter(host).onStateChanged(source, LifecycleEvent.ON_RESUME);

        // The event-specific handler runs before the ON_ANY handler, and the ON_ANY handler
        // receives the actual event, ON_RESUME.
        assertEquals(List.of("resumed", "any ON_RESUME"), host.seen);
    }
}
