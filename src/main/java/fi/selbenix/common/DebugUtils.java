/*
 * Static debugging helpers that write diagnostics through Log: heap usage in megabytes, the
 * caller's stack trace, the elapsed time between paired timer calls keyed by a string, a recursive
 * directory listing with file sizes, and a compact Rect description. The timers share one lazily
 * created static map from key to start time in milliseconds, so startDurationTimer must run before
 * endDurationTimer for the same key.
 */
package fi.selbenix.common;

import android.graphics.Rect;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@SuppressWarnings("unused")
public class DebugUtils {
	/**
	 * Key to start time in epoch milliseconds; stays null until the first startDurationTimer call,
	 * and starting an existing key again overwrites its start time.
	 */
	private static Map<String, Long> sStartTimes;

	public static void printMemoryUse() {
		printMemoryUse(Log.Level.DEBUG);
	}

	public static void printMemoryUse(int logLevel) {
		Runtime runtime = Runtime.getRuntime();

		// Dividing by 1048576 (1024 * 1024) turns bytes into whole megabytes, truncating, so
		// 1572864 bytes prints as 1 MB.
		long usedMemory = (runtime.totalMemory() - runtime.freeMemory()) / 1048576L;
		long maxMemory = (runtime.maxMemory() / 1048576L);
		// Headroom against the heap limit, not the free part of the currently allocated heap.
		long availableMemory = maxMemory - usedMemory;

		Log.log(logLevel, "Used memory: " + usedMemory + " MB, max heap size: " + maxMemory + " MB, available heap size: " + availableMemory + " MB", null);
	}

	public static void printStackTrace() {
		printStackTrace(Log.Level.DEBUG);
	}

	public static void printStackTrace(int logLevel) {
		// Index 0 of a fresh Throwable's trace is this method; when called through the no-argument
		// overload, that overload's frame stays in the output.
		StackTraceElement[] stack = new Throwable().getStackTrace();
		stack = Arrays.copyOfRange(stack, 1, stack.length); // Skip including the printStackTrace-method itself in the stack trace.

		Log.log(logLevel, "--- Begin stack trace ---", null);
		for (StackTraceElement stackTraceElement : stack) {
			Log.log(logLevel, stackTraceElement.toString(), null);
		}
		Log.log(logLevel, "--- End stack trace ---", null);
	}

	public static void startDurationTimer(String key) {
		if (sStartTimes == null) {
			sStartTimes = new HashMap<>();
		}
		long now = new Date().getTime();
		sStartTimes.put(key, now);
	}

	public static void endDurationTimer(String key) {
		if (sStartTimes != null && sStartTimes.containsKey(key)) {
			Long startLong = sStartTimes.get(key);
			long duration = new Date().getTime() - startLong;
			// Removing the key means each start pairs with exactly one end, and a second end for
			// the same key only logs the warning.
			sStartTimes.remove(key);
			// For example, 1234 ms becomes 1.234, printed with three decimals and Locale.ROOT so
			// the separator is always a dot.
			double durationInSeconds = (double)duration / 1000.0;
			Log.log(Log.Level.DEBUG, "Duration (" + key + "): " + String.format(Locale.ROOT, "%.3f", durationInSeconds), null, 1);
		} else {
			Log.warn("Timer not started for token: " + key);
		}
	}

	public static void printContentsOfDirectory(File dir) {
		if (!dir.exists()) {
			Log.warn("Directory '" + dir.getPath() + "' does not exist.");
			return;
		}

		File[] files = dir.listFiles();
		// listFiles returns null when the path is not a directory or cannot be read; that case
		// ends silently, without a warning.
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				// Directories get a trailing slash and are listed depth-first before their later
				// siblings; files show their length in bytes.
				Log.debug(file.getAbsolutePath() + "/");
				printContentsOfDirectory(file);
			} else {
				Log.debug(file.getAbsolutePath() + ": " + file.length());
			}
		}
	}

	public static String rectString(Rect r) {
		return "{ x: " + r.left + ", y: " + r.top + ", w: " + r.width() + ", h: " + r.height() + " }";
	}
}
