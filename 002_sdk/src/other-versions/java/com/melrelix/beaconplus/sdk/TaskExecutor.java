/*
 * Gives the SDK one shared background ExecutorService, created on first use by getInstance.
 */
package com.melrelix.beaconplus.sdk;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskExecutor {

    private static TaskExecutor instance;

    private final ExecutorService executorService;

    /**
     * Runs each command on the main thread by posting it to a Handler on the main Looper, so
     * execute returns before the command runs.
     */
    private static class MainThreadExecutor implements Executor {
        private Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            handler.post(command);
        }
    }

    public static TaskExecutor getInstance() {
        if (instance == null) {
            synchronized (TaskExecutor.class) {
                if (instance == null) {
                    instance = new TaskExecutor();
                }
            }
        }
        return instance;
    }

    private TaskExecutor() {
        // With an unbounded LinkedBlockingQueue, a ThreadPoolExecutor never grows past its core
        // size of 1. Tasks therefore run one at a time, in submission order, on a single worker
        // thread.
        this(new ThreadPoolExecutor(1, 2, 80, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>()), new MainThreadExecutor());
    }

    private TaskExecutor(ExecutorService executorService, Executor mainThreadExecutor) {
        this.executorService = executorService;
    }


    public ExecutorService getExecutorService() {
        return executorService;
    }

}
