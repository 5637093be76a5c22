/*
 * Directory deletion helpers built on commons-io: one deletes on the calling thread and only logs
 * failures, the other runs the deletion through LegacyAsyncTask with retries and then notifies a
 * completion callback. The background variant logs only the outcome of its final attempt, and the
 * callback fires whether or not deletion succeeded.
 */
package fi.selbenix.common;

import fi.selbenix.common.utils.LegacyAsyncTask;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

@SuppressWarnings({"ConstantConditions", "WeakerAccess"})
public class IOUtils {
	private static final int DEFAULT_DELETE_TRY_COUNT = 3;

	private IOUtils() {}

	/**
	 * Deletes the directory, logging a warning instead of throwing on failure.
	 */
	public static void deleteDirQuietly(File dir) {
		// A missing directory is not an error here, because commons-io's deleteDirectory returns
		// quietly when the path does not exist.
		try {
			FileUtils.deleteDirectory(dir);
			Log.verbose("directory deleted: " + dir);
		} catch (IOException e) {
			Log.warn("deleting directory failed, ignoring: " + dir, e);
		}
	}

	public static void deleteDirQuietlyInBackground(final File dir, final DeleteCompletion completion) {
		deleteDirQuietlyInBackground(dir, DEFAULT_DELETE_TRY_COUNT, completion);
	}

	public static void deleteDirQuietlyInBackground(final File dir, final int numberOfTries, final DeleteCompletion completion) {
		LegacyAsyncTask.asyncTask(() -> {
			Exception lastException = null;
			// Every one of the numberOfTries attempts runs; an attempt made after the directory is
			// gone succeeds quietly and resets lastException.
			for (int i=0; i<numberOfTries; i++) {
				try {
					FileUtils.deleteDirectory(dir);
					Log.verbose("directory deleted: " + dir);
					lastException = null;
				} catch (Exception e) {
					lastException = e;
					try {
						// Waits 200 ms after a failed attempt so transient locks can clear before
						// the next try.
						Thread.sleep(200);
					} catch (InterruptedException ignored) {
					}
				}
			}
			return lastException;
		}, (lastException) -> {
			if (lastException != null) {
				Log.error(lastException);
			}
			// The completion is optional and runs even if deletion failed; the failure is only
			// logged.
			if (completion != null) {
				completion.onDeletionCompleted();
			}
			return null;
		});
	}

	public interface DeleteCompletion {
		void onDeletionCompleted();
	}
}
