/*
 * Process-wide holder for two static pools, reached through one shared instance: a bounded thread
 * pool for one-off tasks and a scheduled pool for delayed and repeating tasks.
 */
package com.telledex.miscservice;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ExecutorServicePool {

    /**
     * Declared above mExector because static fields initialize in text order, and the pool would
     * otherwise be built with a null queue.
     */
    private static final BlockingQueue<Runnable> sPoolWorkQueue = new LinkedBlockingQueue(16);
    private final static int CORE_POOL_SIZE = 16;
    private final static int KEEP_ALIVE = 5;

    private static ScheduledExecutorService mScheduledExector = Executors.newScheduledThreadPool(8);
    /**
     * With 16 core threads and 16 queue slots, extra threads up to 48 start only once the queue is
     * full, and any further task is rejected by the default policy.
     */
    private static final ThreadPoolExecutor mExector = new ThreadPoolExecutor(CORE_POOL_SIZE, (CORE_POOL_SIZE * 3), KEEP_ALIVE, TimeUnit.SECONDS, sPoolWorkQueue);

    private static ExecutorServicePool mInsatnce = new ExecutorServicePool();

    static {
        mExector.allowCoreThreadTimeOut(true);
        ((ThreadPoolExecutor) mScheduledExector).setKeepAliveTime(2, TimeUnit.MINUTES);
        ((ThreadPoolExecutor) mScheduledExector).allowCoreThreadTimeOut(true);
    }

    public static ExecutorServicePool getServicePool() {
        return mInsatnce;
    }

    public void executeTask(Runnable runnable) {
        mExector.execute(runnable);
    }

    public void executeFrequently(Runnable runnable, long initialDelay, long period, TimeUnit unit) {
        mScheduledExector.scheduleAtFixedRate(runnable, initialDelay, period, unit);
    }

    public void executeDelayedTask(Runnable runnable, long delay, TimeUnit unit) {
        mScheduledExector.schedule(runnable, delay, unit);
    }
}
