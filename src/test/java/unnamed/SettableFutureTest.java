/*
 * Checks the completion rules of SettableFuture. The first set or cancel wins. Listeners added
 * before completion are handed to their executor on completion; those added after run straight
 * away. Each listener has its own future, which takes its result, the exception it throws, or the
 * executor's rejection. A direct listener's future follows the future its callback returns.
 * transform maps only a successful source and passes failure and cancellation on unchanged.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import org.junit.Test;

public class SettableFutureTest {
    @Test
    public void setCompletesOnceAndRunsListenersBeforeAndAfter() {
        SettableFuture future = new SettableFuture();
        List<Runnable> queued = new ArrayList<>();
        // The executor only queues the task, so the test can observe that completing the future
        // hands the listener over without running it.
        SettableFuture before = future.addListener(f -> "saw " + ((SettableFuture) f).getValue(), queued::add);

        assertTrue(future.set("v"));
        // Once set, the future is complete: a second set and a cancel both report false and change
        // nothing.
        assertFalse(future.set("w"));
        assertFalse(future.cancel());
        // The waiting listener went to its executor when the future completed.
        assertFalse(before.done);
        queued.remove(0).run();
        assertEquals("saw v", before.getValue());

        // Runnable::run executes at once, so a listener added to an already completed future has
        // its value before addListener returns.
        SettableFuture after = future.addListener(f -> "late", Runnable::run);
        assertEquals("late", after.getValue());
        assertEquals("v", future.getValue());
    }

    @Test
    public void cancelAndListenerFailuresReachTheListenerFutures() {
        // CANCELLED_RESULT is a shared, already cancelled future that carries no value.
        assertTrue(SettableFuture.CANCELLED_RESULT.isCancelled());
        assertNull(SettableFuture.CANCELLED_RESULT.getValue());

        SettableFuture future = new SettableFuture();
        IllegalStateException boom = new IllegalStateException("boom");
        SettableFuture thrown = future.addListener(f -> {
            throw boom;
        }, Runnable::run);
        assertTrue(future.cancel());
        assertTrue(future.isCancelled());
        assertFalse(future.set("too late"));
        // An exception thrown by the callback does not escape cancel; it becomes the failure of
        // that listener's own future, as the same instance.
        assertTrue(thrown.isFailed());
        assertSame(boom, thrown.getException());

        RejectedExecutionException rejected = new RejectedExecutionException();
        SettableFuture refused = future.addListener(f -> "never", task -> {
            throw rejected;
        });
        // If the executor refuses the task, the rejection itself becomes the listener future's
        // exception.
        assertSame(rejected, refused.getException());
    }

    @Test
    public void directListenerFollowsTheFutureItReturns() {
        SettableFuture source = new SettableFuture();
        SettableFuture inner = new SettableFuture();
        SettableFuture result = source.addDirectListener(f -> inner, Runnable::run);

        source.set("go");
        // The callback has run and returned inner, but result waits for inner to complete rather
        // than taking inner as its value.
        assertFalse(result.done);
        inner.set("inner value");
        assertEquals("inner value", result.getValue());
    }

    @Test
    public void transformMapsSuccessAndPassesOnFailureAndCancellation() {
        List<Object> calls = new ArrayList<>();
        Callback exclaim = f -> {
            calls.add(f);
            return ((SettableFuture) f).getValue() + "!";
        };

        SettableFuture source = new SettableFuture();
        SettableFuture mapped = source.transform(exclaim, Runnable::run);
        source.set("ok");
        assertEquals("ok!", mapped.getValue());

        IllegalStateException boom = new IllegalStateException("boom");
        // A failed future is built by adding a throwing listener to the completed NULL_RESULT,
        // whose listener then runs at once.
        SettableFuture failed = SettableFuture.NULL_RESULT.addListener(f -> {
            throw boom;
        }, Runnable::run);
        assertSame(boom, failed.transform(exclaim, Runnable::run).getException());
        assertTrue(SettableFuture.CANCELLED_RESULT.transform(exclaim, Runnable::run).isCancelled());
        // fn ran only for the successful source.
        assertEquals(List.of(source), calls);
    }
}
