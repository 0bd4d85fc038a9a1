/*
 * A lazily built singleton holds one executor for the whole process. executeTask wraps the
 * callable in a FutureTask, starts it and returns that task, so the caller can block on get for
 * the string result, poll or cancel it.
 */
package io.calravel.mirroidinput;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

/**
 * One shared thread pool for the requests to the PC side.
 */
public class FutureTheadPool {

    /**
     * A cached pool reuses idle threads and makes a new one whenever all are busy, so a task never
     * waits in a queue.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * This class loads, and so builds the instance, only on the first getInstance call, and class
     * initialization makes that thread-safe.
     */
    private static class FutureTheadPoolHolder {
        private static final FutureTheadPool instance = new FutureTheadPool();
    }

    public static FutureTheadPool getInstance() {
        return FutureTheadPoolHolder.instance;
    }

    @SuppressWarnings("unchecked")
    public FutureTask<String> executeTask(Callable callable) {
        FutureTask<String> task = new FutureTask<String>(callable);
        executor.execute(task);
        return task;
    }
}
