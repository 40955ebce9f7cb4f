/*
 * Runs repeating tasks on one static pool of four threads, shared by every caller.
 * addScheduledThread starts a task at a fixed rate and returns its future, the only handle
 * removeScheduledThread needs to stop it. A null future is ignored, and cancel(false) lets a run
 * already under way finish instead of interrupting it.
 */
package com.elralio.gcs_amap.comms;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Shared pool for the client's repeating sends.
 */
public class ThreadHelper {
    private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(4);

    public static ScheduledFuture addScheduledThread(Runnable task, long initialDelay, long period, TimeUnit unit) {
        return scheduler.scheduleAtFixedRate(task, initialDelay, period, unit);
    }

    public static void removeScheduledThread(ScheduledFuture future) {
        if (future != null) {
            future.cancel(false);
        }
    }
}
