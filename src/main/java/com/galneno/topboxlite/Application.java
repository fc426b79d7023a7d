/*
 * Sets up process-wide state at startup and offers static helpers for moving work between threads.
 * onCreate stores the context and a main-looper Handler in static fields, asks DataManager for
 * metrics and a root check, and sets its cache directory. Both helpers read those static fields,
 * so they need onCreate to have run first.
 */
package com.galneno.topboxlite;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.os.AsyncTaskCompat;
import android.util.Log;

public class Application extends android.app.Application {

    public static Context context;
    public static Handler handlerUI;

    @Override
    public void onCreate() {
        super.onCreate();

        // These are assigned first because RunOnUIThread and other static helpers read context and
        // handlerUI.
        context = this;
        handlerUI = new Handler(context.getMainLooper());

        DataManager.DefineMetrics();
        DataManager.TestRoot();

        String temp_dir = "/data/data/" + getPackageName() + "/";
        // Falls back to a path built from the package name when getCacheDir returns null; both
        // forms end with a slash.
        DataManager.CacheDirectory = context.getCacheDir() != null ? context.getCacheDir() + "/" : temp_dir + "cache/";
    }

    public static void RunOnUIThread(final Runnable run_on_ui) { RunOnUIThread(run_on_ui, 0); }
    public static void RunOnUIThread(final Runnable run_on_ui, long delay) {
        // Work runs inline only when there is no delay and the caller is on the main thread; every
        // other case is posted, so a call from a worker thread returns before the work runs.
        if (delay <= 0 && Looper.myLooper() == Looper.getMainLooper()) run_on_ui.run();
        else {
            // The handler is rebuilt on the main looper before each post, replacing the shared
            // field that delayed background starts also use.
            handlerUI = new Handler(context.getMainLooper());
            handlerUI.postDelayed(run_on_ui, delay);
        }
    }

    public static ThreadAsync RunOnBackgroundThread(final Runnable run_on_thread) { return RunOnBackgroundThread(run_on_thread, null); }
    public static ThreadAsync RunOnBackgroundThread(final Runnable run_on_thread, long delay) { return RunOnBackgroundThread(run_on_thread, delay, null); }
    public static ThreadAsync RunOnBackgroundThread(final Runnable run_on_thread, final Runnable run_on_finish) { return RunOnBackgroundThread(run_on_thread, 0, run_on_finish); }
    public static ThreadAsync RunOnBackgroundThread(final Runnable run_on_thread, long delay, final Runnable run_on_finish) {
        // Looper.prepare throws on a thread that already has a looper, such as the main thread;
        // that error is ignored.
        try { Looper.prepare(); } catch (Exception ignored) { }

        final ThreadAsync thread_async = new ThreadAsync(run_on_thread, run_on_finish);

        try {
            // With a delay, the start itself is posted to the main-thread handler, and the task
            // begins on the parallel thread pool once the delay ends.
            if (delay > 0) handlerUI.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        AsyncTaskCompat.executeParallel(thread_async, "");
                    }
                    catch (Exception exc_delayed) {
                        if (!(exc_delayed instanceof IllegalStateException)) Log.e("ERROR", exc_delayed.toString());
                    }
                }
            }, delay);
            else
                AsyncTaskCompat.executeParallel(thread_async, "");
        }
        catch (Exception exc) {
            if (!(exc instanceof IllegalStateException)) Log.e("ERROR", exc.toString());
        }

        return thread_async;
    }
}
