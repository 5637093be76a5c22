/*
 * Static logging front end that filters messages against a global numeric level and prefixes each
 * line with the calling class, method, line number and thread. Higher numbers mean more detail,
 * and a message is emitted only when its level is at most Log.level, so the default WARN lets
 * ERROR and WARN through. Each logging method reaches performLog through exactly one log overload,
 * which keeps the fixed stack index in performLog pointing at the caller. Output goes to standard
 * output when useDefaultJavaLogging is set and to the Android log otherwise, and both switches are
 * mutable statics shared by every thread.
 */
package fi.selbenix.common;

public class Log {
    public static int level = Level.WARN;
    public static boolean useDefaultJavaLogging;

    public static void error(String msg) {
        log(Level.ERROR, msg, null);
    }

    public static void error(LogMessage msgSupplier) {
        log(Level.ERROR, msgSupplier);
    }

    public static void error(Throwable error) {
        log(Level.ERROR, null, error);
    }

    public static void error(String msg, Throwable error) {
        log(Level.ERROR, msg, error);
    }

    public static void warn(String msg) {
        log(Level.WARN, msg, null);
    }

    /**
     * The level is checked before String.format, so suppressed messages never pay for formatting.
     */
    public static void warn(String msg, Object... args) {
        if (level >= Level.WARN) {
            log(Level.WARN, String.format(msg, args), null);
        }
    }

    public static void warn(LogMessage msgSupplier) {
        log(Level.WARN, msgSupplier);
    }

    public static void warn(Throwable error) {
        log(Level.WARN, null, error);
    }

    public static void warn(String msg, Throwable error) {
        log(Level.WARN, msg, error);
    }

    public static void info(String msg) {
        log(Level.INFO, msg, null);
    }

    public static void info(String msg, Object... args) {
        if (level >= Level.INFO) {
            log(Level.INFO, String.format(msg, args), null);
        }
    }

    public static void info(LogMessage msgSupplier) {
        log(Level.INFO, msgSupplier);
    }

    public static void debug(String msg) {
        log(Level.DEBUG, msg, null);
    }

    public static void debug(String msg, Object... args) {
        if (isDebug()) {
            log(Level.DEBUG, String.format(msg, args), null);
        }
    }

    public static void debug(LogMessage msgSupplier) {
        log(Level.DEBUG, msgSupplier);
    }

    public static void debug(Throwable error) {
        log(Level.DEBUG, null, error);
    }

    public static void verbose(String msg) {
        log(Level.VERBOSE, msg, null);
    }

    public static void verbose(String msg, Object... args) {
        if (isVerbose()) {
            log(Level.VERBOSE, String.format(msg, args), null);
        }
    }

    public static void verbose(LogMessage msgSupplier) {
        log(Level.VERBOSE, msgSupplier);
    }

    // Calls performLog directly so the caller's stack frame stays at the expected depth
    public static void log(int level, String msg, Throwable error) {
        // A call with neither a message nor a throwable still logs, using the text (null).
        if (msg == null && error == null) {
            msg = "(null)";
        }

        // Example: with Log.level at WARN (3), an INFO call (4) is greater and returns here, while
        // ERROR (2) passes.
        if (level > Log.level) {
            return;
        }

        performLog(level, msg, error, 0);
    }

    /**
     * additionalStackDepth lets a wrapper that adds its own frames before calling this shift the
     * reported location outward by that many frames.
     */
    public static void log(int level, String msg, Throwable error, int additionalStackDepth) {
        if (msg == null && error == null) {
            msg = "(null)";
        }

        if (level > Log.level) {
            return;
        }

        performLog(level, msg, error, additionalStackDepth);
    }

    /**
     * The supplier runs only after the level check, so building a filtered message costs nothing;
     * a null supplier is dropped silently, unlike a null string, which logs as (null).
     */
    private static void log(int level, LogMessage msgSupplier) {
        if (msgSupplier == null) {
            return;
        }

        if (level > Log.level) {
            return;
        }

        String msg = msgSupplier.message();
        performLog(level, msg, null, 0);
    }

    private static String getLevelDescription(int level) {
        switch (level) {
            case Level.VERBOSE:
                return "VERBOSE";
            case Level.DEBUG:
                return "DEBUG";
            case Level.INFO:
                return "INFO";
            case Level.WARN:
                return "WARN";
            case Level.ERROR:
                return "ERROR";
            default:
                return "UNKNOWN";
        }
    }

    public static boolean isDebug() {
        return level >= Level.DEBUG;
    }

    public static boolean isVerbose() {
        return level >= Level.VERBOSE;
    }

    private static void performLog(int level, String msg, Throwable error, int additionalStackDepth) {
        // Index 5 matches the path public method, log overload, performLog; reaching performLog
        // through any other number of frames would report the wrong location.
        StackTraceElement stack = Thread.currentThread().getStackTrace()[5 + additionalStackDepth];
        String className = stack.getClassName();
        String methodName = stack.getMethodName();
        int lineNumber = stack.getLineNumber();
        String threadName = Thread.currentThread().getName();
        String parts = "[" + className + "." + methodName + ":" + lineNumber + " (" + threadName + ")" + "]";

        if (error != null) {
            String trace;
            try {
                // If the Android call throws, as it can on a plain JVM running against the stub
                // library, the throwable's own toString is used instead of a full trace.
                trace = android.util.Log.getStackTraceString(error);
            }
            catch (RuntimeException e) {
                trace = error.toString();
            }

            // Inside this branch msg is null only when a throwable was logged on its own, so the
            // trace becomes the whole message.
            if (msg == null) {
                msg = trace;
            }
            else {
                msg = msg + ", " + trace;
            }
        }

        String valueForLogging = parts + " " + msg;
        // The level name is prepended here because println carries no level, unlike the Android
        // calls below.
        if (useDefaultJavaLogging) {
            System.out.println(getLevelDescription(level) + " " + valueForLogging);
            return;
        }

        // A level number outside the five constants matches no case and is dropped on this path,
        // while the standard output path prints it as UNKNOWN.
        switch (level) {
            case Level.ERROR:
                android.util.Log.e("RICHIE", valueForLogging);
                break;
            case Level.WARN:
                android.util.Log.w("RICHIE", valueForLogging);
                break;
            case Level.INFO:
                android.util.Log.i("RICHIE", valueForLogging);
                break;
            case Level.DEBUG:
                android.util.Log.d("RICHIE", valueForLogging);
                break;
            case Level.VERBOSE:
                android.util.Log.v("RICHIE", valueForLogging);
                break;
        }
    }

    public interface LogMessage {
        String message();
    }

    /**
     * Values rise with verbosity, which the comparisons against Log.level and in isDebug and
     * isVerbose depend on.
     */
    public static class Level {
        @SuppressWarnings("WeakerAccess")
        public static final int VERBOSE = 6;
        @SuppressWarnings("WeakerAccess")
        public static final int DEBUG = 5;
        @SuppressWarnings("WeakerAccess")
        public static final int INFO = 4;
        @SuppressWarnings("WeakerAccess")
        public static final int WARN = 3;
        @SuppressWarnings("WeakerAccess")
        public static final int ERROR = 2;
    }
}
