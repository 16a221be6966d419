/*
 * Adapts lifecycle events to one of three behaviours, chosen by kind in the constructor. Kind 0
 * passes some events to a LifecycleCallbacks object and then to an optional wrapped listener. Kind
 * 1 waits for ON_START, then unregisters itself and triggers a pending entry. Kind 2 dispatches to
 * handlers that are cached per host class. target and extra hold different types for each kind and
 * are cast back in onStateChanged.
 */
package unnamed;

import java.util.HashMap;
import java.util.List;

public final class LifecycleEventAdapter implements LifecycleListener {
    public final int kind;
    public final Object target;
    public final Object extra;


    public LifecycleEventAdapter(LifecycleCallbacks callback, LifecycleListener listener) {
        this.kind = 0;
        // getClass throws NullPointerException on a null callback, so construction fails early.
        callback.getClass();
        this.target = callback;
        this.extra = listener;
    }

    public LifecycleEventAdapter(ObservableLifecycle lifecycle, AnnotationEntry pending) {
        this.kind = 1;
        this.target = lifecycle;
        this.extra = pending;
    }


    public LifecycleEventAdapter(ObservedHost host) {
        this.kind = 2;
        this.target = host;
        CallbackInfoCache cache = CallbackInfoCache.INSTANCE;
        Class<?> hostClass = host.getClass();
        // Reuses the cached CallbackInfo for the host's class. On a miss, createInfo builds one.
        CallbackInfo callbackInfo = (CallbackInfo) cache.infoByClass.get(hostClass);
        this.extra = callbackInfo == null ? cache.createInfo(hostClass, null) : callbackInfo;
    }

    @Override
    public final void onStateChanged(LifecycleSource source, LifecycleEvent event) {
        switch(this.kind) {
            case 0:
                LifecycleCallbacks callback = (LifecycleCallbacks) this.target;
                // ON_CREATE, ON_PAUSE and ON_DESTROY only null-check the callback. ON_START,
                // ON_RESUME and ON_STOP are delivered. ON_ANY and unknown events fail and skip the
                // wrapped listener.
                switch (event) {
                    case ON_CREATE:
                        callback.getClass();
                        break;
                    case ON_START:
                        callback.onStart(source);
                        break;
                    case ON_RESUME:
                        callback.onResume(source);
                        break;
                    case ON_PAUSE:
                        callback.getClass();
                        break;
                    case ON_STOP:
                        callback.onStop(source);
                        break;
                    case ON_DESTROY:
                        callback.getClass();
                        break;
                    case ON_ANY:
                        ArgumentErrors.fail("ON_ANY must not been send by anybody");
                        return;
                    default:
                        NoOpListener.fail();
                        return;

                }
                // The wrapped listener gets each accepted event after the callback. A null
                // listener means there is no second receiver.
                LifecycleListener listener = (LifecycleListener) this.extra;
                if (listener != null) {
                    listener.onStateChanged(source, event);
                }

                return;
            case 1:
                // The listener is removed before the trigger, so the pending entry fires on the
                // first ON_START only.
                if (event == LifecycleEvent.ON_START) {
                    ((ObservableLifecycle)this.target).removeListener(this);
                    ((AnnotationEntry)this.extra).trigger();
                }
                return;

            default:
                // Handlers for the exact event run first, then those registered under ON_ANY. Both
                // receive the real event.
                HashMap map = ((CallbackInfo) this.extra).handlersByEvent;
                List handlers = (List) map.get(event);
                CallbackInfo.invokeHandlers(handlers, source, event, this.target);

                handlers = (List) map.get(LifecycleEvent.ON_ANY);
                CallbackInfo.invokeHandlers(handlers, source, event, this.target);
        }
    }
}
