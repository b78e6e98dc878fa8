package com.lanrono.tube42;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

import stubs.StubServer;

/** Starts the stand-in of stubs/ on a free port, points the app at it, and waits on the main looper. */
public final class Stand {
    private Stand() {}

    private static StubServer stub;

    /** The one stand-in of this test run, started on first use. */
    public static synchronized StubServer stub() {
        if (stub == null) {
            try {
                // Port 0 lets the system pick a free port; the property is set only after start,
                // when the port is known.
                stub = StubServer.start(0, "stubs/catalogue.tsv");
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            // JVM-wide: every later Http request in this run goes to the stub.
            System.setProperty("tube42.server", "http://127.0.0.1:" + stub.port());
        }
        return stub;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (and real time for worker threads) until the condition holds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // Gives up after 20 s of real time and fails with "timed out" unless a last check passes.
        // Each round advances the main looper 50 ms and sleeps 20 ms so worker threads can
        // progress.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) return;
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.call());
    }
}
