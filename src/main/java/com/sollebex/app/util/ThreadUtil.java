package com.sollebex.app.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work off the caller's thread; one background thread, so jobs run in the order given.
 */
public class ThreadUtil {

    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static void startThread(Runnable runnable) {
        executor.execute(runnable);
    }
}
