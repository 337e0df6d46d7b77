/*
 * Checks that UnzipTask runs its Runnable inside the constructor and is already done when it
 * returns, so get with a zero timeout yields the given result without waiting.
 */
package ch.obvobex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class UnzipTaskTest {

    @Test
    public void theRunnableHasRunAndTheResultIsReadyWhenTheConstructorReturns() throws Exception {
        AtomicBoolean ran = new AtomicBoolean();

        UnzipTask<String> task = new UnzipTask<>(() -> ran.set(true), "unzipped");

        assertTrue(ran.get());
        assertTrue(task.isDone());
        assertEquals("unzipped", task.get(0, TimeUnit.SECONDS));
    }
}
