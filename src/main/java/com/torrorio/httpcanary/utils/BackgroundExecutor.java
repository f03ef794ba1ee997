/*
 * Runs BackgroundTask callbacks on one shared thread pool that is built in the static initializer
 * and grows on demand.
 */
package com.torrorio.httpcanary.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class BackgroundExecutor {
    private static short[] encoded = {-2078, -2096, -2086, -2099, -2112, -2071, -2100, -2111};
    private static ExecutorService executor;

    // XOR-decodes a slice of the encoded table
    private static String decode(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int j = 0; j < end - start; j++) {
            chars[j] = (char) (encoded[start + j] ^ key);
        }
        return new String(chars);
    }

    private static Thread createThread(Runnable runnable) {
        Thread thread = new Thread(runnable, decode(0, 8, -2141));
        // Non-daemon threads are user threads, which the JVM waits for before it exits.
        thread.setDaemon(false);
        return thread;
    }

    public static void execute(BackgroundTask task) {
        // submit wraps the task in a Future that is discarded, so an exception thrown by
        // doOnBackground is held there and not reported.
        executor.submit(task::doOnBackground);
    }

    static {
        // A SynchronousQueue stores no tasks. After the 8 core threads are busy, each new submit
        // starts another thread, up to Integer.MAX_VALUE. Extra threads that sit idle for 600
        // seconds exit, while core threads stay.
        executor = new ThreadPoolExecutor(8, Integer.MAX_VALUE,
                600L, TimeUnit.SECONDS,
                new SynchronousQueue<>(),
                BackgroundExecutor::createThread);
    }

    public interface BackgroundTask {
        void doOnBackground();
    }
}
