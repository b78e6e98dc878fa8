/*
 * Runs each job on a new thread named "async" and posts either its result to ok or the Exception
 * it throws to err as a Runnable on the main looper, so both callbacks run on the main thread.
 * Nothing cancels a job, and the callback is posted whether or not its caller still exists.
 */
package com.lanrono.tube42.util;

import android.os.Handler;
import android.os.Looper;

/** Runs a job on its own thread and delivers the result or the error on the main looper. */
public final class Async {
    private Async() {}

    public interface Job<T> {
        T run() throws Exception;
    }

    public interface Ok<T> {
        void onOk(T result);
    }

    public interface Err {
        void onError(Exception e);
    }

    public static <T> void run(final Job<T> job, final Ok<T> ok, final Err err) {
        // The Handler is bound to the main looper rather than the caller's, so run() can be called
        // from any thread.
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only Exception is caught; an Error thrown by the job ends the thread and no
                    // callback is posted.
                    final T result = job.run();
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            ok.onOk(result);
                        }
                    });
                } catch (final Exception e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            err.onError(e);
                        }
                    });
                }
            }
        }, "async").start();
    }
}
