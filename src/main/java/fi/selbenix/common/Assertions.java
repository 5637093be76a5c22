/*
 * Checks conditions and thread affinity at run time; each failed check goes through fail, which
 * logs, prints the stack and then calls the registered callback.
 */
package fi.selbenix.common;

import android.os.Looper;

/**
 * Debug assertions: a failure is logged with its stack and handed to the callback (for error
 * reporting); it never stops the app.
 */
public final class Assertions {
    public interface AssertionCallback {
        void onAssertionFailure();
    }

    /**
     * Volatile so a callback set on one thread is seen by checks on others; while it is null,
     * failures are only logged.
     */
    private static volatile AssertionCallback sCallback;

    private Assertions() {
    }

    public static void setAssertionCallback(AssertionCallback callback) {
        sCallback = callback;
    }

    public static void assertTrue(boolean value) {
        if (!value) {
            fail("Assertion failure!");
        }
    }

    public static void assertMainThread() {
        // Compares loopers, so a background thread without a looper gives null and also fails this
        // check.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            fail("Assertion failure: not on the main thread");
        }
    }

    public static void assertNotMainThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            fail("Assertion failure: on the main thread");
        }
    }

    private static void fail(String message) {
        Log.error(message);
        DebugUtils.printStackTrace(Log.Level.ERROR);
        // Read once into a local, so a concurrent setAssertionCallback(null) cannot clear it
        // between the null check and the call.
        AssertionCallback callback = sCallback;
        if (callback != null) {
            callback.onAssertionFailure();
        }
    }
}
