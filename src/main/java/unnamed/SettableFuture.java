/*
 * Single-assignment future guarded by one lock: the first set or cancel marks it done, wakes
 * threads waiting on the lock and runs the queued listeners, and later calls return false.
 * Listeners added while it is pending are queued; once it is done they are dispatched at once.
 * Each add returns a fresh completer's future, so callbacks can chain.
 */
package unnamed;

import java.util.ArrayList;
import java.util.concurrent.Executor;

import kotlin.Unit;

public final class SettableFuture {
    /**
     * Pre-completed shared instances: the Boolean constructor sets the value at once and the int
     * constructor cancels, so CANCELLED_RESULT is done and cancelled with a null value.
     */
    public static final SettableFuture NULL_RESULT = new SettableFuture(null);
    public static final SettableFuture TRUE_RESULT = new SettableFuture(Boolean.TRUE);
    public static final SettableFuture FALSE_RESULT = new SettableFuture(Boolean.FALSE);
    public static final SettableFuture CANCELLED_RESULT = new SettableFuture(0);
    public final ArrayList listeners = new ArrayList<>();
    public final Object lock = new Object();
    public boolean done;
    public boolean cancelled;
    public Object value;
    public Exception exception;

    public final boolean cancel() {
        synchronized (this.lock) {
            // Set and cancel share this done check under the lock, so of two racing completions
            // exactly one returns true; cancel after set returns false and leaves the value.
            if (!this.done) {
                this.done = true;
                this.cancelled = true;
                this.lock.notifyAll();
                // Listeners run while the lock is held; Java monitors are reentrant, so
                // runListeners locking again on the same thread does not block.
                this.runListeners();
                return true;
            }
        }
        return false;
    }

    public final boolean set(Object value) {
        synchronized (this.lock) {
            if (!this.done) {
                this.done = true;
                this.value = value;
                this.lock.notifyAll();
                this.runListeners();
                return true;
            }
        }
        return false;
    }

    public final SettableFuture addListener(Callback listener, Executor executor) {
        FutureCompleter completer = new FutureCompleter(15);
        boolean done;
        synchronized (this.lock) {
            // The done check and the queuing happen within one hold of the lock, so no completion
            // can slip between them and leave a listener never run.
            synchronized (this.lock) {
                done = this.done;
            }

            if (!done) {
                this.listeners.add(new ListenerEntry(completer, listener, executor, 1));
            }
        }

        // If already done, the listener runs through the executor; if execute throws, for example
        // on rejection, the exception goes to the completer wrapped in Failure.
        if (done) {
            try {
                executor.execute(new ListenerRunnable(listener, this, completer, 1));
            } catch (Exception e) {
                completer.complete(new Failure(e));
            }
        }

        return (SettableFuture) completer.future;
    }

    public final SettableFuture transform(Callback fn, Executor executor) {
        // The mapping is added as a direct listener with fn wrapped in a MappingCallback; the
        // caller gets the completer's future, not this one.
        return this.addDirectListener(new MappingCallback(0, fn), executor);
    }

    public final SettableFuture addDirectListener(Callback listener, Executor executor) {
        FutureCompleter completer = new FutureCompleter(15);
        boolean done;
        synchronized (this.lock) {
            synchronized (this.lock) {
                done = this.done;
            }

            if (!done) {
                this.listeners.add(new ListenerEntry(completer, listener, executor, 0));
            }
        }

        if (done) {
            // Unlike addListener, an already-done future is handed to ListenerDispatch, with no
            // catch here around executor failures.
            ListenerDispatch.dispatch(completer, listener, this, executor);
        }

        return (SettableFuture) completer.future;
    }

    public SettableFuture(Boolean value) {
        this.set(value);
    }

    public final Object getValue() {
        synchronized (this.lock) {
            return this.value;
        }
    }

    public final Exception getException() {
        synchronized (this.lock) {
            return this.exception;
        }
    }

    public final boolean isCancelled() {
        synchronized (this.lock) {
            return this.cancelled;
        }
    }

    public final boolean isFailed() {
        synchronized (this.lock) {
            // Failure is judged only by a stored exception, so a cancelled future with no
            // exception reports false.
            return this.getException() != null;
        }
    }

    public SettableFuture() {
    }

    public SettableFuture(int ignored) {
        this.cancel();
    }

    private final void runListeners() {
        synchronized (this.lock) {
            for (Callback listener : (ArrayList<Callback>) this.listeners) {
                try {
                    // Unchecked exceptions are rethrown and checked ones wrapped; either way the
                    // first throwing listener stops the loop and the exception leaves set or
                    // cancel.
                    Unit unit = (Unit) listener.invoke(this);
                } catch (RuntimeException e) {
                    throw e;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }

            // Since done never resets, this list stays empty after completion and each queued
            // listener is invoked once.
            this.listeners.clear();
        }
    }
}
