package unnamed;

/**
 * Completes one future from the outside: a SettableFuture (made by the int constructor) or a
 * BaseFuture that the caller assigns to future. Only the first completion counts.
 */
final class FutureCompleter {
    /**
     * The future this completer settles. Object, because SettableFuture callers cast it to
     * SettableFuture and the encoder session assigns a CompleterFuture.
     */
    Object future;
    /** Resolved when the future is cancelled, so whoever produces the value can stop early. */
    ResolvableResult cancellation;
    /** Names the pending work in messages; callers set a class first, then a description. */
    Object tag;

    FutureCompleter() {
    }

    /** A completer of a new SettableFuture; the caller's id is kept as its tag. */
    FutureCompleter(int id) {
        this.future = new SettableFuture();
        this.tag = id;
    }

    /**
     * Settles the future with result. A Failure fails it with the Failure's error instead: a
     * SettableFuture then reports a null value and that exception.
     */
    void complete(Object result) {
        if (future instanceof SettableFuture settable) {
            // One lock hold, so the exception is in place before set runs the listeners.
            synchronized (settable.lock) {
                if (!(result instanceof Failure failure)) {
                    settable.set(result);
                } else if (!settable.done) {
                    settable.exception = failure.error;
                    settable.set(null);
                }
            }
        } else if (future instanceof BaseFuture base) {
            if (result instanceof Failure failure) {
                base.setException(failure.error);
            } else {
                base.set(result);
            }
        }
    }
}
