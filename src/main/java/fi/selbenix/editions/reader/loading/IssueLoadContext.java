/*
 * Drives the loading of one issue: a metadata download and an archive download run side by side,
 * the finished archive is renamed to the tar file, and an IssueProcessor then processes it and
 * downloads ads. Four completion flags (metadata, archive, ads, processed) plus the three helper
 * references decide when download-complete, ready-to-open and success are reported, and success
 * needs every flag set and every helper released. Helper callbacks are handled on the main thread,
 * errors from other threads are posted there, and mCancelled lets late callbacks be dropped. A
 * listener must be set before startDownload, continueDownload or continueProcessing, each of which
 * requires the INITIALIZED state.
 */
package fi.selbenix.editions.reader.loading;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.ads.AdManager;
import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.utils.RichieErrorReporting;
import fi.selbenix.editions.reader.TarKeyStore;
import fi.selbenix.editions.reader.model.Issue;
import fi.selbenix.editions.reader.rendering.RuleEngine;

import java.io.File;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class IssueLoadContext {

    /**
     * Receives every event of a load; the context calls it without a null check, so setListener
     * must run before any start method.
     */
    public static interface Listener {

        void issueLoadContextDownloadComplete(IssueLoadContext loadContext);
        void issueLoadContextFinishedProcessing(IssueLoadContext loadContext, Issue issue, @Nullable byte[] parsedIssueJSON, boolean fullArchiveDownloaded);
        void issueLoadContextProgressedProcessing(IssueLoadContext loadContext, float progress);
        void issueLoadContextProgressedDownload(IssueLoadContext loadContext, long receivedBytes, long totalBytes);
        void issueLoadContextLoadCancelled(IssueLoadContext loadContext);
        void issueLoadContextLoadFailed(IssueLoadContext loadContext, Exception error);
        void issueLoadContextLoadSucceeded(IssueLoadContext loadContext);
        void issueLoadContextIssueReadyToBeOpened(IssueLoadContext loadContext, Issue issue);
        void issueLoadContextFinishedExtracting(IssueLoadContext loadContext);
        void issueLoadContextStartedDownload(IssueLoadContext loadContext);
        void issueLoadContextResumedDownload(IssueLoadContext loadContext);
        void issueLoadContextReceivedResponse(IssueLoadContext loadContext, boolean partialContent, long bytesDownloadedBeforeResume);
        @NonNull
        DataProcessor issueLoadContextDataProcessor(IssueLoadContext loadContext, boolean mustSucceed);
        void issueLoadContextMetadataDownloaded(IssueLoadContext loadContext);
        void issueLoadContextReceivedRequiredArchiveDownloadSize(IssueLoadContext loadContext, long requiredArchiveDownloadSize);
    }

    /**
     * INITIALIZED after construction and after each success, failure or cancel; DOWNLOADING once
     * the archive download is set up; PROCESSING after the archive arrives or continueProcessing
     * runs; PROCESSED when the processor succeeds.
     */
    public enum State {
        INVALID,
        INITIALIZED,
        DOWNLOADING,
        PROCESSING,
        PROCESSED
    }

    String mIssueID;
    /**
     * Set by cancel and cleared by each start method; every download callback checks it first so
     * events arriving after a cancel are ignored.
     */
    boolean mCancelled;
    int mArchiveVersion;
    int mMetadataVersion;
    File mPartialIssueJSONPath;
    File mMetadataXMLPath;
    boolean mMetadataNeedsProcessing;
    Executor mFileSystemExecutor;
    @Nullable
    Issue mMetadataIssue;
    Listener mListener;
    @NonNull
    File mAdsContainerDir;

    private long mArchiveDownloadSize;
    private long mAdBytesExpected;
    private long mArchiveBytesDownloaded;
    private long mAdBytesDownloaded;
    private long mTotalBytesExpected;
    private long mTotalBytesDownloaded;
    /**
     * Baseline subtracted from both totals in reported progress; -1 means it has not yet been
     * chosen, and it is fixed the first time progress becomes determinate.
     */
    private long mByteCountAtStartOfTellingRealProgress = -1;
    private long mBytesDownloadedBeforeResume;
    /**
     * Realtime of the first archive response, 0 until one arrives; used to hold back determinate
     * progress for 1.5 s after it.
     */
    private long mFirstDownloadResponseTime;
    @NonNull
    private RuleEngine mRuleEngine;
    @NonNull
    private AdManager mAdManager;
    private URL mArchiveURL;
    private URL mMetadataURL;
    private long mMetadataDownloadSize;
    private File mDownloadDestinationDirectory;
    /**
     * Archive.tar inside the download folder; the download writes here and it is renamed to
     * mTarFile only after a size check passes.
     */
    private final File mDownloadDestinationFile;
    private final File mTarFile;
    private File mExtractionDirectory;
    private boolean mMetadataDownloaded;
    private boolean mArchiveDownloaded;
    private boolean mAdsDownloaded;
    private boolean mIssueProcessed;
    @Nullable
    private MetadataDownload mMetadataDownload;
    @Nullable
    private IssueDownload mIssueDownload;
    @Nullable
    private IssueProcessor mIssueProcessor;
    @Nullable
    private Issue mProcessedIssue;

    private float mProcessingProgress;
    private boolean mArchiveDataNeedsProcessing;
    private State mState;
    private IUrlDownloadQueue mUrlDownloadQueue;
    private boolean mHasNotifiedOfIssueReadyToBeOpened;
    @NonNull
    Executor mBackgroundExecutor;
    @NonNull
    Handler mMainThreadHandler;
    private CommonBitmapManagerInfoLoadListener mCommonBitmapManagerInfoLoadListener;
    private final TarKeyStore mTarKeyStore;

    public IssueLoadContext(@NonNull RuleEngine ruleEngine,
                            @NonNull AdManager adManager,
                            String issueID,
                            URL archiveURL,
                            long archiveDownloadSize,
                            int archiveVersion,
                            boolean dataNeedsProcessing,
                            URL metadataURL,
                            long metadataDownloadSize,
                            int metadataVersion,
                            boolean metadataNeedsProcessing,
                            File metadataXMLPath,
                            File partialIssueJSONPath,
                            File downloadFolder,
                            File extractionDirectory,
                            File adsContainerDir,
                            File tarFile,
                            IUrlDownloadQueue urlDownloadQueue,
                            Executor fileSystemExecutor,
                            CommonBitmapManagerInfoLoadListener commonBitmapManagerInfoLoadListener,
                            TarKeyStore tarKeyStore) {

        mRuleEngine = ruleEngine;
        mAdManager = adManager;
        mIssueID = issueID;
        mArchiveURL = archiveURL;
        mArchiveDownloadSize = archiveDownloadSize;
        mArchiveVersion = archiveVersion;
        mArchiveDataNeedsProcessing = dataNeedsProcessing;
        mMetadataURL = metadataURL;
        mMetadataDownloadSize = metadataDownloadSize;
        mMetadataVersion = metadataVersion;
        mMetadataNeedsProcessing = metadataNeedsProcessing;
        mMetadataXMLPath = metadataXMLPath;
        mPartialIssueJSONPath = partialIssueJSONPath;
        mDownloadDestinationDirectory = downloadFolder;
        mExtractionDirectory = extractionDirectory;
        mAdsContainerDir = adsContainerDir;
        mDownloadDestinationFile = new File(mDownloadDestinationDirectory, "Archive.tar");
        mTarFile = tarFile;
        mUrlDownloadQueue = urlDownloadQueue;
        mFileSystemExecutor = fileSystemExecutor;
        mState = State.INITIALIZED;
        // Each context gets its own single-thread executor, handed to the metadata download.
        mBackgroundExecutor = Executors.newSingleThreadExecutor();
        mMainThreadHandler = new Handler(Looper.getMainLooper());

        // Both directories must exist before any download or processing starts; a failed mkdirs
        // aborts construction with IllegalStateException.
        if (!mAdsContainerDir.exists()) {
            if (!mAdsContainerDir.mkdirs()) {
                throw new IllegalStateException("unable to create ads container directory: " + mAdsContainerDir);
            }
        }

        if (!mDownloadDestinationDirectory.exists()) {
            if (!mDownloadDestinationDirectory.mkdirs()) {
                throw new IllegalStateException("unable to create download directory: " + mDownloadDestinationDirectory);
            }
        }

        mCommonBitmapManagerInfoLoadListener = commonBitmapManagerInfoLoadListener;
        mTarKeyStore = tarKeyStore;
    }

    /**
     * Success needs all four flags set and all three helpers released; each success callback nulls
     * its own helper before calling here, so only the last finisher gets past both checks.
     */
    private void checkDidSucceed() {
        if (!mArchiveDownloaded || !mMetadataDownloaded || !mAdsDownloaded || !mIssueProcessed) {
            return;
        }

        if (mIssueDownload != null || mMetadataDownload != null || mIssueProcessor != null) {
            return;
        }

        // clearState puts the state back to INITIALIZED before the listener runs, which is the
        // state the start methods assert.
        clearState();
        Log.info("Load succeeded.");
        mListener.issueLoadContextLoadSucceeded(this);
    }

    /**
     * No once-only guard here, so each call made while all three flags hold notifies the listener
     * again.
     */
    void checkNotifyingDownloadComplete() {
        if (mAdsDownloaded && mArchiveDownloaded && mMetadataDownloaded) {
            mListener.issueLoadContextDownloadComplete(this);
        }
    }

    /**
     * Fires at most once per start, guarded by mHasNotifiedOfIssueReadyToBeOpened, which the start
     * methods reset.
     */
    void checkNotifyingIssueReadyToBeOpened() {
        if (mArchiveDownloaded && mMetadataDownloaded && mProcessedIssue != null && mAdsDownloaded && !mHasNotifiedOfIssueReadyToBeOpened) {
            mHasNotifiedOfIssueReadyToBeOpened = true;
            // The issue is captured now because clearState may null mProcessedIssue before the
            // posted runnable runs.
            final Issue issue = mProcessedIssue;
            // Posting, even from the main thread, delivers the event after the current callback
            // returns, so mCancelled is checked again at run time.
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mCancelled) {
                        return;
                    }
                    mListener.issueLoadContextIssueReadyToBeOpened(IssueLoadContext.this, issue);
                }
            });
        }
    }

    /**
     * Called after metadata success and after archive success; whichever comes second starts the
     * processor. Example: metadata finishes first while mIssueProcessor is null, so this only
     * logs; later the archive succeeds, startProcessing creates the processor and this call begins
     * it.
     */
    private void checkStartingIssueProcessor() {
        if (mMetadataDownloaded && mProcessedIssue == null && mIssueProcessor != null && !mIssueProcessor.hasBegunProcessing()) {
            if (mIssueProcessor != null) {
                String key = null;
                String iv = null;
                // Key and IV are looked up only when the archive data needs processing; with no
                // entry for the issue, processing begins with both null.
                if (mArchiveDataNeedsProcessing) {
                    TarKeyStore.Values keyAndIVByIssue = mTarKeyStore.get(mIssueID);
                    if (keyAndIVByIssue != null) {
                        key = keyAndIVByIssue.getKey();
                        iv = keyAndIVByIssue.getIv();
                    }
                }
                mIssueProcessor.beginProcessing(key, iv);
            }
        } else {
            Log.verbose("mIssueProcessor already processing, not starting, processing: %s ", mIssueProcessor != null ? mIssueProcessor.hasBegunProcessing() : false);
        }
    }

    /**
     * Cancels and drops every helper but leaves the completion flags as they are; the start
     * methods reset those themselves.
     */
    private void clearState() {
        mState = State.INITIALIZED;
        mProcessedIssue = null;
        if (mMetadataDownload != null) {
            mMetadataDownload.cancel();
            mMetadataDownload = null;
        }

        if (mIssueDownload != null) {
            mIssueDownload.cancel();
            mIssueDownload = null;
        }

        if (mIssueProcessor != null) {
            mIssueProcessor.cancel();
            mIssueProcessor = null;
        }
    }

    /**
     * Callable from any thread; off the main looper the failure is posted so listener calls and
     * state changes happen on the main thread.
     */
    void failedWithError(final Exception error) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    failedWithErrorInternal(error);
                }
            });
        } else {
            failedWithErrorInternal(error);
        }
    }

    private void failedWithErrorInternal(Exception error) {
        Assertions.assertMainThread();

        // A failure after cancel is dropped, so the listener never gets both a cancel and a
        // failure for it.
        if (mCancelled) {
            return;
        }

        // error may be null; an empty message is logged then.
        Log.error("Download for issue failed with error '" + (error != null ? error.getMessage() : "") + "'");

        if (mIssueDownload != null) {
            mIssueDownload.cancel();
        }

        clearState();
        mListener.issueLoadContextLoadFailed(this, error);
    }

    /**
     * Reports combined archive and ad bytes, or -1 and -1 (indeterminate) during the early phase.
     * notifyProcessing is false for the final calls after the archive or the ads finish, which
     * always report real numbers.
     */
    private void notifyDownloadProgressed(boolean notifyProcessing) {

        if (mCancelled) {
            return;
        }

        updateDownloadBytes();

        boolean archiveSizeKnown = getExpectedArchiveDownloadSize() > 0;
        boolean hasAdDownloadStarted = getAdBytesDownloaded() > 0;
        // 1048576 bytes is 1 MiB; once the archive passes it, progress is reported regardless of
        // the other tests.
        boolean hasTooLittleArchiveDownload = mArchiveBytesDownloaded < 1048576;

        // true when the total is unknown or less than one percent of the archive has been downloaded
        boolean archiveBarelyStarted = mTotalBytesExpected <= 0 || (mArchiveDownloadSize > 0 && mArchiveBytesDownloaded * 100 / mArchiveDownloadSize < 1);

        // If no response has been seen the time is 0, the difference is the whole uptime, and the
        // 1.5 s hold does not apply.
        long elapsedSinceFirstResponse = SystemClock.elapsedRealtime() - mFirstDownloadResponseTime;
        boolean justReceivedFirstResponse = elapsedSinceFirstResponse < 1500;

        // while the download is in its early phase, report indeterminate progress (-1)
        boolean shouldNotify = !notifyProcessing
                || !hasTooLittleArchiveDownload
                || (archiveSizeKnown && !justReceivedFirstResponse && (hasAdDownloadStarted || !archiveBarelyStarted));

        long notifyTotal = -1;
        long notifyDownloaded = -1;
        if (shouldNotify) {
            // byteCountAtStartOfTellingRealProgress is the start from where we measure resumed downloaded bytes
            if (mByteCountAtStartOfTellingRealProgress < 0) {
                // On a final call the baseline is the resumed offset; otherwise it is what was
                // downloaded minus that offset, clamped at 0.
                if (!notifyProcessing) {
                    mByteCountAtStartOfTellingRealProgress = mBytesDownloadedBeforeResume;
                } else {
                    mByteCountAtStartOfTellingRealProgress = mTotalBytesDownloaded - mBytesDownloadedBeforeResume;
                    if (mByteCountAtStartOfTellingRealProgress < 0) {
                        Log.error("Invalid byteCountAtStartOfTellingRealProgress " + mByteCountAtStartOfTellingRealProgress +
                                ". totalBytesDownloaded " + mTotalBytesDownloaded +
                                ", bytesDownloadedBeforeResume " + mBytesDownloadedBeforeResume + ".");
                        mByteCountAtStartOfTellingRealProgress = 0;
                    }
                }

                // Lowering the baseline by one keeps the reported total at 1 rather than 0 when
                // everything was already present.
                if (mByteCountAtStartOfTellingRealProgress == mTotalBytesExpected && mTotalBytesExpected > 0) {
                    mByteCountAtStartOfTellingRealProgress -= 1;
                }
            }

            // Example: 10,000,000 expected, 2,000,000 downloaded and 500,000 before resume gives
            // baseline 1,500,000, so 500,000 of 8,500,000 is reported; at 6,000,000 it becomes
            // 4,500,000 of 8,500,000. With no known total, only the downloaded count is relative
            // and the total stays -1.
            if (mTotalBytesExpected > 0) {
                notifyTotal = mTotalBytesExpected - mByteCountAtStartOfTellingRealProgress;
                notifyDownloaded = mTotalBytesDownloaded - mByteCountAtStartOfTellingRealProgress;
            } else {
                notifyDownloaded = mTotalBytesDownloaded - mByteCountAtStartOfTellingRealProgress;
            }
        }

        // Called on every non-cancelled update, including indeterminate ones.
        mListener.issueLoadContextProgressedDownload(this, notifyDownloaded, notifyTotal);
    }

    private void notifyProcessingProgressed() {
        mListener.issueLoadContextProgressedProcessing(this, mProcessingProgress);
    }

    /**
     * Each callback of the listener below runs on the main thread, as its assertions require.
     */
    private void startMetadataDownload() {
        mMetadataDownload = new MetadataDownload(mUrlDownloadQueue, mBackgroundExecutor, mPartialIssueJSONPath);
        mMetadataDownload.setListener(new MetadataDownload.Listener() {
            @Override
            public void metadataDownloadDidSucceed(MetadataDownload download) {
                Assertions.assertMainThread();

                if (mCancelled) {
                    return;
                }

                Log.info("metadataDownloadDidSucceed");
                mMetadataDownloaded = true;
                // The version reported by the download replaces the one given to the constructor.
                mMetadataVersion = download.metadataTarVersion;
                mMetadataDownload = null;

                mListener.issueLoadContextMetadataDownloaded(IssueLoadContext.this);

                // Metadata may be the last piece, so it may start the processor or complete the
                // load here.
                checkStartingIssueProcessor();
                checkDidSucceed();
            }

            @Override
            public void metadataDownloadDidFail(MetadataDownload download, Exception error) {
                Log.error("metadataDownloadDidFail", error);
                Assertions.assertMainThread();

                if (mCancelled) {
                    return;
                }

                mMetadataDownload = null;
                // A metadata failure also stops the archive download, so the two cannot finish
                // separately.
                if (mIssueDownload != null) {
                    mIssueDownload.cancel();
                    mIssueDownload = null;
                    Log.error("metadataDownloadDidFail: mIssueDownload still running, canceled it");
                }

                failedWithError(error);
            }
        });

        mMetadataDownload.startDownload(mMetadataURL, mMetadataDownloadSize);
    }

    /**
     * Throws if any helper is still alive, so a second start during an active load fails instead
     * of running two downloads.
     */
    private void startOrContinueDownload(boolean shouldContinueIssueDownload) {

        boolean hasIssueDownloadOrProcessor = mIssueDownload != null || mIssueProcessor != null || mMetadataDownload != null;
        if (hasIssueDownloadOrProcessor) {
            throw new IllegalStateException("Internal object exists");
        }

        mRuleEngine.downloadBegan(mIssueID);
        mArchiveDownloaded = false;

        // Both public callers clear mMetadataDownloaded first, so metadata is fetched again on
        // each start.
        if (!mMetadataDownloaded) {
            startMetadataDownload();
        }

        mIssueDownload = new IssueDownload(mUrlDownloadQueue, mFileSystemExecutor, mArchiveURL, mDownloadDestinationFile, mArchiveDownloadSize);
        mCancelled = false;
        mIssueDownload.setListener(new IssueDownload.Listener() {
            @Override
            public void issueDownloadDidStart(IssueDownload download) {
                Assertions.assertMainThread();

                if (mCancelled) {
                    return;
                }

                if (shouldContinueIssueDownload) {
                    mListener.issueLoadContextResumedDownload(IssueLoadContext.this);
                } else {
                    mListener.issueLoadContextStartedDownload(IssueLoadContext.this);
                }
            }

            @Override
            public void issueDownloadReceivedRequiredContentLength(IssueDownload download, long requiredContentLength) {
                Log.debug("required content length received: %d", requiredContentLength);
                Assertions.assertMainThread();

                if (mCancelled) {
                    return;
                }

                // -1 means the size was unknown at construction; only then the server's required
                // length is adopted, and the listener gets the resulting size either way.
                if (mArchiveDownloadSize == -1) {
                    mArchiveDownloadSize = requiredContentLength;
                    }
                mListener.issueLoadContextReceivedRequiredArchiveDownloadSize(IssueLoadContext.this, mArchiveDownloadSize);
            }

            @Override
            public void issueDownloadReceivedResponse(IssueDownload download, boolean partialContent, long bytesDownloadedBeforeResume) {
                Log.verbose("issue download received response, resumed: %s", partialContent, bytesDownloadedBeforeResume);

                Assertions.assertMainThread();

                if (mCancelled) {
                    return;
                }

                // Only the first response sets it; responses after a resume keep the earlier time.
                if (mFirstDownloadResponseTime <= 0) {
                    mFirstDownloadResponseTime = SystemClock.elapsedRealtime();
                }

                // Stored for notifyDownloadProgressed, which derives its baseline from it.
                mBytesDownloadedBeforeResume = bytesDownloadedBeforeResume;

                mListener.issueLoadContextReceivedResponse(IssueLoadContext.this, partialContent, bytesDownloadedBeforeResume);
            }

            @Override
            public void issueDownloadBytesReceived(IssueDownload download, long totalReceived, long expectedContentLength) {
                Log.debug("issueDownloadBytesReceived, totalReceived %d, expectedContentLength %d", totalReceived, expectedContentLength);

                Assertions.assertMainThread();

                if (mCancelled) {
                    return;
                }

                // only take the reported length if no expected size is known yet
                if (expectedContentLength > 0 && getExpectedArchiveDownloadSize() <= 0) {
                    mArchiveDownloadSize = expectedContentLength;
                }

                // totalReceived is a running total from the download, so it replaces the count
                // rather than adding to it.
                mArchiveBytesDownloaded = totalReceived;
                notifyDownloadProgressed(true);
            }

            @Override
            public void issueDownloadDidSucceed(IssueDownload download) {
                Log.info("Download succeed for URL %s", mArchiveURL);

                Assertions.assertMainThread();
                if (mCancelled) {
                    return;
                }

                // Flags and state are set before validation; a failed check then goes through the
                // failure path, which clears state anyway.
                mArchiveDownloaded = true;
                mIssueDownload = null;
                mState = State.PROCESSING;

                long totalDownloadedLength = download.getTotalDownloadedLength();
                // The mismatch check runs only when both sizes are positive. Example: 9,999,000
                // received against 10,000,000 expected fails the load.
                if (totalDownloadedLength > 0 && mArchiveDownloadSize > 0 && totalDownloadedLength != mArchiveDownloadSize) {
                    String message = "Downloaded archive size doesn't match expected size: " + totalDownloadedLength + " != " + mArchiveDownloadSize + ".";
                    Log.error(message);
                    issueDownloadDidFailWithError(download, new Exception(message));
                } else if (totalDownloadedLength <= 0) {
                    String message = "Download archive size <= 0: " + totalDownloadedLength;
                    Log.error(message);
                    issueDownloadDidFailWithError(download, new Exception(message));
                    RichieErrorReporting.INSTANCE.sendErrorReport(message);
                } else {
                    // renameTo returns false on failure, and without the tar file in place
                    // processing cannot run.
                    boolean moved = mDownloadDestinationFile.renameTo(mTarFile);
                    if (moved) {
                        mListener.issueLoadContextFinishedExtracting(IssueLoadContext.this);

                        // Order: create the processor, start it if metadata is ready, then the
                        // ready, final-progress, download-complete and success checks, each of
                        // which tests its own flags.
                        startProcessing();
                        checkStartingIssueProcessor();
                        checkNotifyingIssueReadyToBeOpened();
                        notifyDownloadProgressed(false);
                        checkNotifyingDownloadComplete();
                        checkDidSucceed();
                    } else {
                        String message = "Could not move downloaded tar file to destination file";
                        Log.error(message);
                        issueDownloadDidFailWithError(download, new Exception(message));
                        RichieErrorReporting.INSTANCE.sendErrorReport(message);
                    }
                }

            }

            @Override
            public void issueDownloadDidFailWithError(IssueDownload download, Exception error) {
                Log.warn("issueDownloadDidFail", error);

                Assertions.assertMainThread();
                if (mCancelled) {
                    return;
                }

                mIssueDownload = null;
                failedWithError(error);
            }

            @Override
            public void issueDownloadDidProcessExistingFile(IssueDownload download) {
                Assertions.assertMainThread();
                // Once the existing partial file is handled, downloading resumes unless the load
                // was cancelled or already processed.
                if (mCancelled || mState == State.PROCESSED) {
                    return;
                }

                mIssueDownload.continueDownload();
            }
        });

        // OK, starting here
        mState = State.DOWNLOADING;

        // A fresh start downloads from zero; a continue first processes any existing file and
        // resumes directly when that returns false.
        if (!shouldContinueIssueDownload) {
            mIssueDownload.startDownload();
        } else if (!mIssueDownload.startProcessingExistingFile()) {
            mIssueDownload.continueDownload();
        }
    }

    /**
     * Builds the processor but does not start it; checkStartingIssueProcessor does that once
     * metadata is present.
     */
    private void startProcessing() {
        mIssueProcessor = new IssueProcessor(mAdManager,
                mPartialIssueJSONPath, getExtractionDirectory(),
                mAdsContainerDir,
                mTarFile,
                mRuleEngine,
                mCommonBitmapManagerInfoLoadListener);
        mIssueProcessor.setListener(new IssueProcessor.Listener() {
            @Override
            public void onIssueReadyToBeOpened(IssueProcessor issueProcessor, Issue issue) {
                Log.info("IssueProcessor.Listener onIssueReadyToBeOpened");
                mProcessedIssue = issue;
                checkNotifyingIssueReadyToBeOpened();
            }

            @Override
            public void onIssueProcessorSuccess(IssueProcessor issueProcessor, Issue issue, @Nullable byte[] parsedIssueJSON, boolean downloadedAllFilesFromArchive) {
                Log.info("onIssueProcessorSuccess");
                // The processor is released before checkDidSucceed, which requires mIssueProcessor
                // to be null.
                mState = State.PROCESSED;
                mIssueProcessed = true;
                mProcessedIssue = issue;

                checkNotifyingIssueReadyToBeOpened();
                mListener.issueLoadContextFinishedProcessing(IssueLoadContext.this, issue, parsedIssueJSON, downloadedAllFilesFromArchive);
                mRuleEngine.downloadDidEnd(mIssueID);
                mIssueProcessor = null;
                checkDidSucceed();
            }

            @Override
            public void onIssueProcessorFailure(IssueProcessor issueProcessor, Exception error) {
                Log.error("IssueProcessor.Listener onIssueProcessorFailure", error);
                failedWithError(error);
            }

            @Override
            public void onIssueProcessorProcessingProgress(IssueProcessor issueProcessor, float progress) {
                Log.debug("IssueProcessor.Listener onIssueProcessorProcessingProgress " + ((int) (progress * 100)) + "%");
                mProcessingProgress = progress;
                notifyProcessingProgressed();
            }

            @Override
            public void onIssueProcessorAdDownloadProgress(IssueProcessor issueProcessor, long adBytesDownloaded, long adBytesTotal) {
                // Ad bytes count toward the combined download progress alongside the archive.
                mAdBytesDownloaded = adBytesDownloaded;
                mAdBytesExpected = adBytesTotal;
                notifyDownloadProgressed(true);
            }

            @Override
            public void onIssueProcessorAdDownloadFinish(IssueProcessor issueProcessor) {
                Log.info("IssueProcessor.Listener AdDownloadFinish");
                // Setting downloaded equal to expected lets the final progress report reach the
                // full total even if the last ad update was partial.
                mAdBytesDownloaded = mAdBytesExpected;
                mAdsDownloaded = true;
                notifyDownloadProgressed(false);
                checkNotifyingDownloadComplete();
                checkNotifyingIssueReadyToBeOpened();
                checkDidSucceed();

            }
        });
    }

    /**
     * Unknown or negative sizes count as 0, and the expected total becomes -1 when nothing is
     * known. Example: archive -1 and no ads gives -1; archive 10,000,000 plus ads 2,000,000 gives
     * 12,000,000.
     */
    private void updateDownloadBytes() {
        long totalBytesExpected = mArchiveDownloadSize > 0 ? mArchiveDownloadSize : 0;
        if (mAdBytesExpected > 0) {
            totalBytesExpected += mAdBytesExpected;
        }
        if (totalBytesExpected <= 0) {
            totalBytesExpected = -1;
        }
        mTotalBytesExpected = totalBytesExpected;

        long totalBytesDownloaded = mArchiveBytesDownloaded > 0 ? mArchiveBytesDownloaded : 0;
        if (mAdBytesDownloaded > 0) {
            totalBytesDownloaded += mAdBytesDownloaded;
        }
        mTotalBytesDownloaded = totalBytesDownloaded;
    }

    //
    // Public methods
    //
    public void cancel() {
        // Ignored when nothing is in flight (INITIALIZED, including after success or failure) or
        // after processing finished; otherwise stops the helpers and tells the listener.
        if (mState == State.PROCESSED || mState == State.INITIALIZED) {
            return;
        }

        mCancelled = true;
        clearState();
        mListener.issueLoadContextLoadCancelled(this);
    }

    /**
     * Continue download of archive's content
     */
    public void continueDownload() {
        // Unlike startDownload this keeps mAdsDownloaded from the earlier run and asks the
        // download to resume from its existing file.
        Assertions.assertTrue(mState == State.INITIALIZED);

        mCancelled = false;
        mMetadataDownloaded = false;

        mArchiveDownloaded = false;
        mHasNotifiedOfIssueReadyToBeOpened = false;
        startOrContinueDownload(true);
    }

    /**
     * Skips downloading: the archive and metadata are treated as present, so the tar file must
     * already be at its destination, and the processor is built and begun at once.
     */
    public void continueProcessing() {
        Assertions.assertTrue(mState == State.INITIALIZED);

        mCancelled = false;
        mArchiveDownloaded = true;
        mMetadataDownloaded = true;
        mHasNotifiedOfIssueReadyToBeOpened = false;
        mRuleEngine.downloadBegan(mIssueID);

        mState = State.PROCESSING;
        startProcessing();
        checkStartingIssueProcessor();
    }

    /**
     * Part of the combined progress; set by the processor's ad callbacks.
     */
    public long getAdBytesDownloaded() {
        return mAdBytesDownloaded;
    }

    /**
     * Return the expected archive download size
     *
     * @return The expected archive download size
     */
    public long getExpectedArchiveDownloadSize() {
        return mArchiveDownloadSize;
    }

    /**
     * Return the directory where archive was extracted during processing
     *
     * @return The directory where archive was extracted during processing
     */
    public File getExtractionDirectory() {
        return mExtractionDirectory;
    }

    /**
     * Return the identifier for this load context
     *
     * @return The identifier for this load context
     */
    public String getIssueID() {
        return mIssueID;
    }

    /**
     * @return <code>true</code> if load has been cancelled
     */
    public boolean isCancelled() {
        return mCancelled;
    }

    /**
     * Return whether the download is currently in progress
     *
     * @return <code>true</code> if the download is currently in progress
     */
    public boolean isDownloading() {
        // True from setup of the archive download until it succeeds; metadata or ads may still be
        // loading after that.
        return mState == State.DOWNLOADING;
    }

    /**
     * Must be called before any start method.
     */
    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Start download
     */
    public void startDownload() {
        // Clears every download flag so each part is fetched again from scratch.
        Assertions.assertTrue(mState == State.INITIALIZED);

        mMetadataDownloaded = false;
        mAdsDownloaded = false;
        mArchiveDownloaded = false;
        mCancelled = false;
        mHasNotifiedOfIssueReadyToBeOpened = false;
        startOrContinueDownload(false);
    }
}
