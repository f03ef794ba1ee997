package com.torrorio.httpcanary.utils;

/**
 * Runs a task off the calling thread, on BackgroundExecutor's pool.
 */
public final class TaskRunner {

    private TaskRunner() {
    }

    public static void execute(Runnable task) {
        BackgroundExecutor.execute(task::run);
    }
}
