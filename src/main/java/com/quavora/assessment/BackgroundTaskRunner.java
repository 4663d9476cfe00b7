/*
 * Runs Message-producing tasks on a shared pool of ten worker threads and hands each result back
 * on the main thread through a Handler bound to the main Looper. Callers usually reach the single
 * runner from getInstance, pass a task and a callback, and receive the callback after the task
 * ends, whether or not it threw.
 */
package com.quavora.assessment;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackgroundTaskRunner {
    public interface MessageCallback {
        void onResult(Message msg);
    }
    private ExecutorService executor;
    // Handles the Main Thread
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Created on the first getInstance call; the lock lets concurrent first callers end up sharing
     * one runner.
     */
    private static BackgroundTaskRunner instance;
    private static final Object lock = new Object();

    public static BackgroundTaskRunner getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new BackgroundTaskRunner();
                }
            }
        }
        return instance;
    }

    public BackgroundTaskRunner() {
        executor = Executors.newFixedThreadPool(10);
    }

    public void execute(final Callable<Message> task,
                        final MessageCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Stays null when the task throws, so the callback then receives null instead of a
                // Message and must handle that case.
                Message result = null;
                try {
                    result = task.call();
                } catch (Exception e) {
                    Log.e("Err executeInBackground", e.toString());
                }
                final Message resultCopy = result;
                // Return the result to the Main Thread
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(resultCopy);
                    }
                });
            }
        });
    }
}
