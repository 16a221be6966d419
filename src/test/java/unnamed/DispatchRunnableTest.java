/*
 * Runs DispatchRunnable in two roles: sending a custom session command through a controller, and
 * with a mapper, passing an input future's value, failure or cancellation on to an output future.
 * CommandChecks.PERMITTED is static, so the entry added here stays for later tests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.junit.Test;

public class DispatchRunnableTest {
    @Test
    public void customCommandIsSentWhenListedOrPermitted() throws Exception {
        SessionControllerImpl impl = new SessionControllerImpl();
        impl.connected = true;
        // Only "like" is an available command; "ping" gets through because it is in the PERMITTED
        // set.
        impl.availableCommands = new CommandSet(new SessionCommand("like", null));
        CommandChecks.PERMITTED.add("ping");
        SessionController controller = new SessionController(impl);

        for (String action : new String[] {"like", "other", "ping"}) {
            // "other" is neither available nor permitted, so it is not sent.
            new DispatchRunnable(new SessionHost(), controller, action, null).run();
        }
        List<String> sent = new ArrayList<>();
        // The sent map is keyed by command, and each key is read back by its customAction.
        impl.sent.keySet().forEach(command -> sent.add(command.customAction));
        assertEquals(List.of("like", "ping"), sent);

        // A disconnected controller sends nothing to the session.
        impl.connected = false;
        new DispatchRunnable(new SessionHost(), controller, "ping", null).run();
        // The count stays at the 2 from the first round.
        assertEquals(2, impl.sent.size());

        // Another thread is refused before anything is looked up.
        Throwable[] error = new Throwable[1];
        Thread other = new Thread(() -> {
            try {
                new DispatchRunnable(new SessionHost(), controller, "like", null).run();
            } catch (Throwable t) {
                error[0] = t;
            }
        });
        other.start();
        other.join();
        // The refusal is thrown inside the other thread, so it is caught there and checked after
        // join.
        assertTrue(error[0] instanceof IllegalStateException);
    }

    @Test
    public void transformTaskMapsTheInputOrTakesItsOutcome() throws Exception {
        BaseFuture input = new BaseFuture();
        input.set(2);
        TransformFuture output = new TransformFuture();
        // The input already holds 2, so one run maps it to 20.
        new DispatchRunnable(input, output, (Mapper) v -> (Integer) v * 10, 15).run();
        assertEquals(20, output.get());

        // The input's cause is passed on unwrapped.
        IOException cause = new IOException("read failed");
        BaseFuture failed = new BaseFuture();
        failed.setException(cause);
        TransformFuture failedOutput = new TransformFuture();
        new DispatchRunnable(failed, failedOutput, (Mapper) v -> v, 15).run();
        try {
            failedOutput.get();
            fail();
        } catch (ExecutionException e) {
            assertSame(cause, e.getCause());
        }

        BaseFuture cancelled = new BaseFuture();
        // A cancelled input cancels the output instead of failing it.
        cancelled.cancel(true);
        TransformFuture cancelledOutput = new TransformFuture();
        new DispatchRunnable(cancelled, cancelledOutput, (Mapper) v -> v, 15).run();
        assertTrue(cancelledOutput.isCancelled());

        IllegalArgumentException mapperError = new IllegalArgumentException("bad value");
        TransformFuture mapperOutput = new TransformFuture();
        // An exception thrown by the mapper becomes the output's failure cause as the same
        // instance.
        new DispatchRunnable(input, mapperOutput, (Mapper) v -> {
            throw mapperError;
        }, 15).run();
        try {
            mapperOutput.get();
            fail();
        } catch (ExecutionException e) {
            assertSame(mapperError, e.getCause());
        }
    }
}
