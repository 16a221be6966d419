package unnamed;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Told of each lifecycle event of a source. */
interface LifecycleListener {
    void onStateChanged(LifecycleSource source, LifecycleEvent event);
}

/** Something that has a lifecycle. */
interface LifecycleSource {
}

/** An object whose methods handle lifecycle events, registered per class in CallbackInfoCache. */
interface ObservedHost {
}

interface LifecycleCallbacks {
    void onStart(LifecycleSource source);

    void onResume(LifecycleSource source);

    void onStop(LifecycleSource source);
}

/** A lifecycle that keeps the listeners told of its events. */
class ObservableLifecycle {
    final List<LifecycleListener> listeners = new ArrayList<>();

    void removeListener(LifecycleListener listener) {
        listeners.remove(listener);
    }
}

enum LifecycleEvent {
    ON_CREATE, ON_START, ON_RESUME, ON_PAUSE, ON_STOP, ON_DESTROY, ON_ANY
}

/** The CallbackInfo of each host class, made once per class. */
final class CallbackInfoCache {
    static final CallbackInfoCache INSTANCE = new CallbackInfoCache();
    final Map<Class<?>, CallbackInfo> infoByClass = new HashMap<>();

    /** Makes and caches the info of hostClass, starting from inherited's handlers if given. */
    CallbackInfo createInfo(Class<?> hostClass, CallbackInfo inherited) {
        CallbackInfo info = new CallbackInfo();
        if (inherited != null) {
            info.handlersByEvent.putAll(inherited.handlersByEvent);
        }
        infoByClass.put(hostClass, info);
        return info;
    }
}

/** A host class's handler methods by event; each takes (LifecycleSource, LifecycleEvent). */
final class CallbackInfo {
    final HashMap<LifecycleEvent, List<Method>> handlersByEvent = new HashMap<>();

    static void invokeHandlers(List<Method> handlers, LifecycleSource source, LifecycleEvent event, Object target) {
        if (handlers == null) {
            return;
        }
        for (Method handler : handlers) {
            try {
                handler.invoke(target, source, event);
            } catch (InvocationTargetException e) {
                throw new RuntimeException("Failed to call observer method", e.getCause());
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
    }
}

final class ArgumentErrors {
    static void fail(String message) {
        throw new IllegalArgumentException(message);
    }
}

/** Reached only for an event no branch knows. */
final class NoOpListener {
    static void fail() {
        throw new IllegalStateException("Unknown lifecycle event");
    }
}
