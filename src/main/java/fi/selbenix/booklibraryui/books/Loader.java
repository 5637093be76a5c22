/*
 * Drives one book archive from a URL to an extracted directory. startDownload hands the URL to an
 * IssueDownload that writes the archive file, and its listener callbacks are asserted to run on
 * the main thread. They record progress and, on success, extractArchive runs a TarExtractor on the
 * file-system executor and posts the result back to the main thread, where tarExtractionEnded
 * reports onSucceeded or onFailed. mStateOnDisk tracks the stage, and loadState rebuilds it from
 * which paths exist. cancel sets a volatile flag that every callback checks, detaches the
 * download, and waits for any running extraction to clear mIsExractingTar.
 */
package fi.selbenix.booklibraryui.books;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.editions.reader.loading.IssueDownload;

import java.io.File;
import java.net.URL;
import java.util.concurrent.Executor;

/**
 * Downloads a book archive and extracts it to disk.
 */
class Loader {

    public interface Listener {
        void onFailed(Exception fault);
        void onProgress(long bytesDownloaded, long expectedBytesToDownload);
        void onSucceeded();
    }

    /**
     * Stage held in mStateOnDisk. stateFromDisk derives it from the files present, extractArchive
     * sets UNFINISHED_EXTRACTION, failed sets UNDOWNLOADED and succeeded sets DONE.
     */
    public enum StateOnDisk {
        UNDOWNLOADED,
        UNFINISHED_DOWNLOAD,
        UNFINISHED_EXTRACTION,
        DONE
    }

    private final File mArchiveDownloadPath;
    private long mBytesDownloaded;
    /**
     * Read both by the extraction runnable on the file-system executor and by main-thread
     * callbacks, hence volatile. Only cancel sets it and nothing clears it, so a canceled Loader
     * ignores every later callback.
     */
    private volatile boolean mIsCanceled;
    /**
     * True from the moment extractArchive schedules extraction until the worker thread finishes
     * it; cancel polls it to wait out a running extraction.
     */
    private volatile boolean mIsExractingTar;
    private IssueDownload mIssueDownload;
    private Listener mListener;

    private final File mExtractionPath;

    private final Executor mMainThreadExecutor;
    private final DRMCryptorProvider mEncryptorProvider;
    private final Executor mFileSystemExecutor;
    private final IUrlDownloadQueue mUrlDownloadQueue;
    private long mExpectedBytesToDownload;
    private StateOnDisk mStateOnDisk;
    private TarExtractor mTarExtractor;
    private DataProcessorProvider mTarDecryptorProvider;

    public Loader(
            File archiveDownloadPath,
            File extractionPath,
            IUrlDownloadQueue urlDownloadQueue,
            DRMCryptorProvider encryptorProvider,
            Executor mainThreadExecutor,
            Executor fileOperationExecutor) {
        mArchiveDownloadPath = archiveDownloadPath;
        mExtractionPath = extractionPath;
        mUrlDownloadQueue = urlDownloadQueue;
        mEncryptorProvider = encryptorProvider;
        mMainThreadExecutor = mainThreadExecutor;
        mFileSystemExecutor = fileOperationExecutor;
    }

    /**
     * Removing the listener before canceling keeps the download from calling back into this
     * Loader. Clearing mTarExtractor also makes tarExtractionEnded drop the result of the current
     * extractor. The calling thread then waits in 100 ms steps until extraction has ended.
     */
    public void cancel() {
        mIsCanceled = true;
        if (mIssueDownload != null) {
            mIssueDownload.setListener(null);
            mIssueDownload.cancel();
            mIssueDownload = null;
        }
        if (mTarExtractor != null) {
            mTarExtractor = null;
            busywaitUntilTarExtractionHasEnded();
        }
    }

    public long getBytesDownloaded() {
        return mBytesDownloaded;
    }

    public long getExpectedBytesToDownload() {
        return mExpectedBytesToDownload;
    }

    public StateOnDisk getStateOnDisk() {
        return mStateOnDisk;
    }

    /**
     * getStateOnDisk returns null until this runs; it only inspects the file system and starts
     * nothing.
     */
    public void loadState() {
        mStateOnDisk = stateFromDisk(mArchiveDownloadPath, mExtractionPath);
    }

    public void removeDownloadedArchive() {
        if (!mArchiveDownloadPath.delete()) {
            Log.error("Couldn't remove archive download at path '" + mArchiveDownloadPath + "'.");
        }
    }

    public void removeExtractedArchive() {
        if (!Helpers.deleteDirectory(mExtractionPath)) {
            Log.error("Couldn't remove extracted archive at path '" + mExtractionPath + "'.");
        }
    }

    /**
     * Listener callbacks are delivered on the main thread.
     */
    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Only one download may be live: mIssueDownload must be null, as it is at first, after failed
     * or succeeded, and after cancel. The decryptor provider is kept for the later extraction
     * step. The method returns true on every path.
     */
    public boolean startDownload(URL url, DataProcessorProvider tarDecryptorProvider) {
        Assertions.assertTrue(mIssueDownload == null);
        mTarDecryptorProvider = tarDecryptorProvider;

        IssueDownload issueDownload = new IssueDownload(
                mUrlDownloadQueue,
                mFileSystemExecutor, url,
                mArchiveDownloadPath,
                -1);
        IssueDownload.Listener listener = new IssueDownload.Listener() {
            @Override
            public void issueDownloadBytesReceived(IssueDownload download, long bytesReceived, long expectedContentLength) {
                Assertions.assertMainThread();
                if (mIsCanceled) {
                    return;
                }
                // Keeps the latest totals so getBytesDownloaded and getExpectedBytesToDownload can
                // be polled between callbacks.
                mBytesDownloaded = bytesReceived;
                mExpectedBytesToDownload = expectedContentLength;
                postOnProgress(bytesReceived, expectedContentLength);
            }

            @Override
            public void issueDownloadDidFailWithError(IssueDownload download, Exception fault) {
                Assertions.assertMainThread();
                if (mIsCanceled) {
                    return;
                }
                failed(fault);
            }

            @Override
            public void issueDownloadDidSucceed(IssueDownload download) {
                Assertions.assertMainThread();
                if (mIsCanceled) {
                    return;
                }

                // The same URL is handed on so that the encryptor provider is asked for this
                // book's cryptor during extraction.
                extractArchive(url);
            }

            // The steps below need nothing here: progress comes from issueDownloadBytesReceived, and
            // startProcessingExistingFile (the only caller of the last one) is never used.
            @Override
            public void issueDownloadDidStart(IssueDownload download) {
            }

            @Override
            public void issueDownloadReceivedRequiredContentLength(IssueDownload download, long requiredContentLength) {
            }

            @Override
            public void issueDownloadReceivedResponse(IssueDownload download, boolean partialContent, long bytesDownloadedBeforeResume) {
            }

            @Override
            public void issueDownloadDidProcessExistingFile(IssueDownload download) {
            }
        };
        issueDownload.setListener(listener);
        mIssueDownload = issueDownload;
        issueDownload.startDownload();
        return true;
    }

    private void busywaitUntilTarExtractionHasEnded() {
        // An interrupt is printed and the loop carries on, so only the flag ends the wait.
        while (mIsExractingTar) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void extractArchive(URL url)   {
        // A second extraction may not start while one is tracked; mTarExtractor is cleared only by
        // tarExtractionEnded or cancel.
        Assertions.assertTrue(mTarExtractor == null);
        mStateOnDisk = StateOnDisk.UNFINISHED_EXTRACTION;
        final TarExtractor tarExtractor = new TarExtractor();
        mTarExtractor = tarExtractor;
        // Set on the calling thread before scheduling, so a cancel that comes right after this
        // already sees the extraction as running, even before the worker starts.
        mIsExractingTar = true;
        mFileSystemExecutor.execute(new Runnable() {
            @Override
            public void run() {
                boolean didExtract = tarExtractor.extract(mArchiveDownloadPath, mExtractionPath, mTarDecryptorProvider.dataProcessor(), mEncryptorProvider.provider(url));
                // The archive is kept when extraction fails or the Loader was canceled. Deleting
                // it after a successful extraction leaves only the directory, which stateFromDisk
                // reads as DONE.
                if (didExtract && !mIsCanceled) {
                    removeDownloadedArchive(); // Clear download after successful extract. The archive is already extracted.
                }

                // Cleared before the result is posted to the main thread; this is what releases a
                // cancel waiting in busywaitUntilTarExtractionHasEnded.
                mIsExractingTar = false;
                final boolean success = didExtract;
                mMainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        tarExtractionEnded(tarExtractor, success);
                    }
                });
            }
        });
    }

    private void failed(Exception exception) {
        mIssueDownload = null;
        mStateOnDisk = StateOnDisk.UNDOWNLOADED;
        postOnFailed(exception);
    }

    private void postOnFailed(Exception fault) {
        if (mListener != null) {
            mListener.onFailed(fault);
        }
    }

    private void postOnProgress(long bytesDownloaded, long expectedContentLength) {
        if (mListener != null) {
            mListener.onProgress(bytesDownloaded, expectedContentLength);
        }
    }

    private void postOnSuccess() {
        if (mListener != null) {
            mListener.onSucceeded();
        }
    }

    /**
     * Both the archive file and the extraction directory present means extraction was interrupted,
     * the archive alone means an unfinished download, the directory alone means done, and neither
     * means undownloaded. A path of the wrong kind counts as absent: a directory at the archive
     * path is treated as no archive.
     */
    private static StateOnDisk stateFromDisk(File downloadPath, File extractionPath) {
        boolean extractionExists = extractionPath.exists();
        boolean extractionIsDir = extractionExists ? extractionPath.isDirectory() : false;
        boolean downloadExists = downloadPath.exists();
        boolean downloadIsFile = downloadExists ? !downloadPath.isDirectory() : false;
        if (extractionIsDir && downloadIsFile) {
            return StateOnDisk.UNFINISHED_EXTRACTION;
        }
        if (downloadIsFile) {
            return StateOnDisk.UNFINISHED_DOWNLOAD;
        }
        if (extractionIsDir) {
            return StateOnDisk.DONE;
        }
        return StateOnDisk.UNDOWNLOADED;
    }

    private void succeeded() {
        mIssueDownload = null;
        mStateOnDisk = StateOnDisk.DONE;
        postOnSuccess();
    }

    /**
     * Runs on the main thread. The identity check skips the result of an extractor that has since
     * been replaced. On success, mIssueDownload is cleared and DONE is set before onSucceeded; on
     * failure, UNDOWNLOADED is set before onFailed.
     */
    private void tarExtractionEnded(TarExtractor tarExtractor, boolean success) {
        if (mIsCanceled) {
            return;
        }

        if (mTarExtractor != tarExtractor) {
            // Ignore result from earlier extract
            return;
        }

        mTarExtractor = null;

        if (success) {
            succeeded();
        } else {
            failed(new Exception("Tar extraction failed"));
        }
    }
}
