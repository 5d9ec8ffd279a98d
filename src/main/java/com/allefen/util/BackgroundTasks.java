package com.allefen.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs work off the main thread, or on it. The tag and description name the work in the log.
 */
public final class BackgroundTasks {

    private static final ScheduledExecutorService BACKGROUND = Executors.newScheduledThreadPool(2);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private BackgroundTasks() {
    }

    /** Receives the outcome of work: whether it succeeded, its result and a message. */
    public abstract static class Callback<T> {
        public abstract void execute(boolean success, T result, String message);
    }

    /** A Callback for a typed result. */
    public abstract static class Callback2<T> extends Callback<T> {
    }

    public static void runInBackground(String tag, String description, Runnable task) {
        BACKGROUND.execute(logged(tag, description, task));
    }

    public static void runAsync(String tag, String description, Runnable task) {
        runInBackground(tag, description, task);
    }

    public static void postDelayed(String tag, String description, Runnable task, long delayMillis) {
        BACKGROUND.schedule(logged(tag, description, task), delayMillis, TimeUnit.MILLISECONDS);
    }

    public static void runDelayed(String tag, String description, Runnable task, long delayMillis) {
        postDelayed(tag, description, task, delayMillis);
    }

    /** Posts to the main thread, even when called on it. */
    public static void postOnUiThread(String tag, String description, Runnable task) {
        MAIN.post(logged(tag, description, task));
    }

    public static void postOnUiThreadDelayed(String tag, String description, Runnable task, long delayMillis) {
        MAIN.postDelayed(logged(tag, description, task), delayMillis);
    }

    public static void runOnUiDelayed(String tag, String description, Runnable task, long delayMillis) {
        postOnUiThreadDelayed(tag, description, task, delayMillis);
    }

    public static void runOnUi(String tag, String description, Runnable task) {
        runOnUiThread(tag, description, task);
    }

    public static void runOnMainThread(String tag, String description, Runnable task) {
        runOnUiThread(tag, description, task);
    }

    /** Runs at once when called on the main thread, else posts to it. */
    public static void runOnUiThread(String tag, String description, Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            logged(tag, description, task).run();
        } else {
            MAIN.post(logged(tag, description, task));
        }
    }

    private static Runnable logged(final String tag, final String description, final Runnable task) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    Log2.error(tag, "task failed: " + description, e);
                    throw e;
                }
            }
        };
    }
}
