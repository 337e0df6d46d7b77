package ch.obvobex.app;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class UnzipTask<V> extends FutureTask<V> {
    /**
     * Runs the given {@code Runnable} immediately and completes the task
     * with the given result.
     *
     * @param runnable the runnable task
     * @param result   the result to return on completion
     */
    public UnzipTask(Runnable runnable, V result) {
        // The Runnable is handed to FutureTask and also run directly in this constructor, on the
        // calling thread.
        super(runnable, result);
        // The work finishes before the constructor returns, so get() on a task built this way
        // never blocks.
        runnable.run();
        set(result);
        done();
    }

    /**
     * Creates a {@code FutureTask} that will, upon running, execute the
     * given {@code Callable}.
     *
     * @param callable the callable task
     * @throws NullPointerException if the callable is null
     */
    public UnzipTask(Callable<V> callable) {
        super(callable);
    }
}
