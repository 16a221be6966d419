package unnamed;

import java.util.concurrent.Executor;

import kotlin.Unit;

/** A step run after a SettableFuture completes; it is given that future. */
interface Callback {
    Object invoke(Object future) throws Exception;
}

/** What FutureCompleter.complete takes to fail its future with error instead of setting a value. */
final class Failure {
    final Exception error;

    Failure(Exception error) {
        this.error = error;
    }
}

/**
 * A listener that waits in SettableFuture.listeners until the future completes. runListeners calls
 * every entry as a Callback, so the entry is one. Kind 1 (addListener) runs the listener on its
 * executor; kind 0 (addDirectListener) hands it to ListenerDispatch. Returns Unit, which
 * runListeners expects.
 */
final class ListenerEntry implements Callback {
    final FutureCompleter completer;
    final Callback listener;
    final Executor executor;
    final int kind;

    ListenerEntry(FutureCompleter completer, Callback listener, Executor executor, int kind) {
        this.completer = completer;
        this.listener = listener;
        this.executor = executor;
        this.kind = kind;
    }

    @Override
    public Object invoke(Object future) {
        SettableFuture source = (SettableFuture) future;
        if (kind == 0) {
            ListenerDispatch.dispatch(completer, listener, source, executor);
        } else {
            // The same path addListener takes for a future that is already complete.
            try {
                executor.execute(new ListenerRunnable(listener, source, completer, kind));
            } catch (Exception e) {
                completer.complete(new Failure(e));
            }
        }
        return Unit.INSTANCE;
    }
}

/**
 * Runs a listener on the completed source and completes the listener's own future with what it
 * returns, or fails it with what it throws. kind 1 is the only one used.
 */
final class ListenerRunnable implements Runnable {
    final Callback listener;
    final SettableFuture source;
    final FutureCompleter completer;

    ListenerRunnable(Callback listener, SettableFuture source, FutureCompleter completer, int kind) {
        this.listener = listener;
        this.source = source;
        this.completer = completer;
    }

    @Override
    public void run() {
        try {
            completer.complete(listener.invoke(source));
        } catch (Exception e) {
            completer.complete(new Failure(e));
        }
    }
}

/**
 * transform's step (kind 0, the only one used): a failed or cancelled source is handed on as it
 * is, so the result takes its outcome without calling fn; a successful one runs fn on it.
 */
final class MappingCallback implements Callback {
    final Callback fn;

    MappingCallback(int kind, Callback fn) {
        this.fn = fn;
    }

    @Override
    public Object invoke(Object future) {
        SettableFuture source = (SettableFuture) future;
        if (source.isFailed() || source.isCancelled()) {
            return source;
        }
        // Already on transform's executor, so fn runs right here.
        return source.addListener(fn, DirectExecutor.INSTANCE);
    }
}

/**
 * Runs a listener that returns a SettableFuture (or null) on executor; the completer's future then
 * takes that future's outcome: its value, its exception or its cancellation.
 */
final class ListenerDispatch {
    private ListenerDispatch() {
    }

    static void dispatch(FutureCompleter completer, Callback listener, SettableFuture source, Executor executor) {
        try {
            executor.execute(() -> {
                try {
                    SettableFuture next = (SettableFuture) listener.invoke(source);
                    if (next == null) {
                        completer.complete(null);
                        return;
                    }
                    next.addListener(done -> {
                        if (next.isCancelled()) {
                            ((SettableFuture) completer.future).cancel();
                        } else if (next.isFailed()) {
                            completer.complete(new Failure(next.getException()));
                        } else {
                            completer.complete(next.getValue());
                        }
                        return null;
                    }, DirectExecutor.INSTANCE);
                } catch (Exception e) {
                    completer.complete(new Failure(e));
                }
            });
        } catch (Exception e) {
            completer.complete(new Failure(e));
        }
    }
}
