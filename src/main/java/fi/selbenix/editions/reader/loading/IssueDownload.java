/*
 * Wraps one URL download into a file and relays its events to a listener on the main thread.
 * startDownload drops the existing file first, continueDownload keeps it, and
 * startProcessingExistingFile only measures a leftover file; the caller picks which to call. Each
 * run creates a new URL download on the shared queue, and its callbacks turn per-response byte
 * counts into whole-file counts by adding the offset a ranged response starts at. While cancelled,
 * listener calls that were posted but have not yet run are dropped.
 */
package fi.selbenix.editions.reader.loading;

import android.os.Handler;
import android.os.Looper;

import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.urldownload.URLDownload;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executor;

/**
 * Downloads one archive to a file. A continued download keeps the bytes already in the file and
 * asks only for the rest (HTTP range). Listener calls come on the main thread.
 */
public class IssueDownload {
    public interface Listener {
        void issueDownloadDidStart(IssueDownload download);

        void issueDownloadReceivedRequiredContentLength(IssueDownload download, long requiredContentLength);

        void issueDownloadReceivedResponse(IssueDownload download, boolean partialContent, long bytesDownloadedBeforeResume);

        void issueDownloadBytesReceived(IssueDownload download, long totalReceived, long expectedContentLength);

        void issueDownloadDidSucceed(IssueDownload download);

        void issueDownloadDidFailWithError(IssueDownload download, Exception error);

        void issueDownloadDidProcessExistingFile(IssueDownload download);
    }

    private final IUrlDownloadQueue mQueue;
    private final Executor mFileSystemExecutor;
    private final URL mURL;
    private final File mDestination;
    private final long mExpectedSize;
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    private Listener mListener;
    private URLDownload mDownload;
    /**
     * Written by cancel and download, and read inside posted runnables on the main thread;
     * volatile so the handler sees the latest value.
     */
    private volatile boolean mCancelled;
    /**
     * Offset the current response starts at: the range start for a 206 reply, 0 otherwise. It is
     * added to the URL download's counts to get whole-file figures.
     */
    private long mBytesBeforeResume;

    public IssueDownload(IUrlDownloadQueue queue, Executor fileSystemExecutor, URL url, File destination, long expectedSize) {
        mQueue = queue;
        mFileSystemExecutor = fileSystemExecutor;
        mURL = url;
        mDestination = destination;
        mExpectedSize = expectedSize;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Downloads from the beginning, dropping any earlier partial file.
     */
    public void startDownload() {
        // A failed delete is only logged; the download is still queued.
        if (mDestination.exists() && !mDestination.delete()) {
            Log.warn("Could not delete " + mDestination);
        }
        download();
    }

    /**
     * Downloads what the file does not hold yet.
     */
    public void continueDownload() {
        download();
    }

    /**
     * Takes stock of a partial file left by an earlier run. Returns false when there is none; the
     * caller then continues the download itself.
     */
    public boolean startProcessingExistingFile() {
        // A missing or empty file counts as nothing to process.
        if (!mDestination.exists() || mDestination.length() <= 0) {
            return false;
        }
        // The length is read on the file-system executor and the listener is told on the main
        // thread; the length itself is only logged, and getTotalDownloadedLength gives it again.
        mFileSystemExecutor.execute(() -> {
            final long length = mDestination.length();
            post(() -> {
                Log.info("Existing partial archive of " + length + " bytes");
                mListener.issueDownloadDidProcessExistingFile(this);
            });
        });
        return true;
    }

    public void cancel() {
        mCancelled = true;
        if (mDownload != null) {
            mDownload.cancel();
            mDownload = null;
        }
    }

    /**
     * The size of the downloaded file.
     */
    public long getTotalDownloadedLength() {
        return mDestination.length();
    }

    private void download() {
        // Cleared so that a download started after cancel reports to the listener again.
        mCancelled = false;
        final URLDownload download = mQueue.getUrlDownloadFactory().downloadToFile(mURL, mDestination);
        download.setCanTryResume(true);
        download.setListener(new URLDownload.Listener() {
            @Override public void onStart(URLDownload d) {
                post(() -> mListener.issueDownloadDidStart(IssueDownload.this));
            }

            @Override public void onReceivedResponse(URLDownload d) {
                final boolean partial = d.getHttpStatusCode() == HttpURLConnection.HTTP_PARTIAL;
                final long before = partial ? d.getRangeBeginValue() : 0;
                // Example: with 4000 bytes on disk, a 206 reply with range start 4000 and 6000
                // bytes of content gives a required length of 10000. An unknown length (0 or less)
                // falls back to the size given to the constructor.
                final long length = d.getExpectedContentLength() > 0 ? before + d.getExpectedContentLength() : mExpectedSize;
                mBytesBeforeResume = before;
                post(() -> {
                    mListener.issueDownloadReceivedRequiredContentLength(IssueDownload.this, length);
                    mListener.issueDownloadReceivedResponse(IssueDownload.this, partial, before);
                });
            }

            @Override public void onDownloadProgress(URLDownload d) {
                // With the example above, 500 bytes received in this response reports 4500.
                final long received = mBytesBeforeResume + d.getReceivedTotalLength();
                final long expected = d.getExpectedTotalContentLength() > 0 ? mBytesBeforeResume + d.getExpectedTotalContentLength() : mExpectedSize;
                post(() -> mListener.issueDownloadBytesReceived(IssueDownload.this, received, expected));
            }

            @Override public void onCompletion(URLDownload d, boolean completed, Exception error) {
                final int status = d.getHttpStatusCode();
                post(() -> {
                    mDownload = null;
                    // Success needs both a completed transfer and a 2xx status; otherwise the
                    // transport error is passed on, or, when there is none, an exception naming
                    // the status.
                    if (completed && status / 100 == 2) {
                        mListener.issueDownloadDidSucceed(IssueDownload.this);
                    } else {
                        mListener.issueDownloadDidFailWithError(IssueDownload.this,
                                error != null ? error : new Exception("Archive download failed with status " + status));
                    }
                });
            }
        });
        mDownload = download;
        // mDownload is set before queueing so that cancel can reach the download from the moment
        // it is queued.
        mQueue.queueDownload(download);
    }

    private void post(Runnable runnable) {
        mMainThreadHandler.post(() -> {
            // Checked when the runnable runs, not when it is posted, so a cancel in between drops
            // the call.
            if (!mCancelled && mListener != null) {
                runnable.run();
            }
        });
    }
}
