/*
 * Drives the download, processing and presentation preparation of one issue stored under a base
 * directory. The public start and continue methods validate values and move the external state
 * forward. They clone it into an internal state and create an IssueLoadContext. Its listener posts
 * each event to the callback handler, which updates the states and tells the LoadDelegate.
 * saveState writes the internal state to state.json, and loadMetadata restores the external state
 * from it. Preparation loads the issue JSON on the file-system executor and builds an
 * IssueViewModel for the waiting PreparationListeners. invalidate is one-way, and the public
 * methods then log and bail out.
 */
package fi.selbenix.editions.reader;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import androidx.core.util.AtomicFile;

import fi.selbenix.ads.AdManager;
import fi.selbenix.common.Assertions;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.editions.reader.editions.EditionsReaderActivity;
import fi.selbenix.editions.reader.editions.EditionsReaderConfiguration;
import fi.selbenix.editions.reader.loading.CommonBitmapManagerInfoLoadListener;
import fi.selbenix.editions.reader.loading.DataProcessor;
import fi.selbenix.editions.reader.loading.Factory;
import fi.selbenix.editions.reader.loading.IssueLoadContext;
import fi.selbenix.editions.reader.loading.TarIndex;
import fi.selbenix.editions.reader.model.Issue;
import fi.selbenix.editions.reader.model.IssueFileSource;
import fi.selbenix.editions.reader.model.view.IssueViewModel;
import fi.selbenix.editions.reader.model.view.SlotAdProcessor;

import io.sentry.instrumentation.file.SentryFileInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public class LibraryIssue {
    /**
     * Persisted in state.json and passed to the factory for both the archive and the metadata
     * whenever a load context is created.
     */
    private boolean mDataNeedsProcessing;

    String mIssueID;

    private URL mMetadataURL;

    private URL mArchiveURL;

    /**
     * State exposed through getLoadState, updated by the public methods and by tasks the listener
     * posts; invalidate sets it to null.
     */
    LoadState mExternalState;

    /**
     * Supplies the key and IV for the tar index; an issue with no entry gives TarIndex a null key
     * and IV.
     */
    final TarKeyStore mTarKeyStore;

    /**
     * Root of every per-issue file: state.json, issue and metadata JSON, archive tar, contents,
     * ads and download directories. invalidate sets it to null.
     */
    File mBasePath;

    private Factory mFactory;

    private EditionsReaderConfiguration mEditionsReaderConfiguration;

    /**
     * Runs the issue JSON write and issue loading; cancel and invalidate also clear fields through
     * it.
     */
    Executor mFileSystemExecutor;

    CommonBitmapManagerInfoLoadListener mCommonBitmapManagerInfoLoadListener;

    public interface LoadDelegate {
        void libraryIssueStartedDownload(LibraryIssue sender);

        void libraryIssueResumedDownload(LibraryIssue sender);

        void libraryIssueReceivedRequiredArchiveDownloadSize(LibraryIssue sender, long requiredArchiveDownloadSize);

        void libraryIssueReceivedResponse(LibraryIssue sender, boolean resumed, long requiredBytes);

        void libraryIssueDownloadProgressed(LibraryIssue sender, long downloadedBytes, long totalBytes);

        void libraryIssueDownloadCompleted(LibraryIssue sender);

        void libraryIssueReadyForPresentationPreparation(LibraryIssue sender);

        void libraryIssueFinishedProcessing(LibraryIssue sender);

        void libraryIssueLoadCancelled(LibraryIssue sender);

        void libraryIssueLoadFailed(LibraryIssue sender, Exception error);

        void libraryIssueLoadSucceeded(LibraryIssue sender);

        DataProcessor dataProcessorForLibraryIssue(LibraryIssue libraryIssue, boolean dataNeedsProcessing);
    }

    /**
     * May be null; each post method checks it before calling.
     */
    LoadDelegate mLoadDelegate;

    /**
     * Volatile because executor tasks read it as well; only invalidate sets it, and nothing sets
     * it back to false.
     */
    volatile boolean mInvalidated;

    /**
     * Clone of the external state taken when a load starts; saveState serializes this copy. It is
     * null before any load and is cleared after cancel or invalidate.
     */
    LoadState mInternalState;

    /**
     * Set when the load context reports the issue ready to open, or by preparation when it loads
     * issue JSON.
     */
    Issue mIssue;

    /**
     * Taken from the thread that started a load or preparation; listener events and executor
     * results are posted to it.
     */
    Handler mCallbackHandler;

    /**
     * Each listener event is acted on only if it comes from this exact instance, so events from
     * cancelled or replaced contexts are dropped.
     */
    IssueLoadContext mLoadContext;

    /**
     * Kept once set; intentForReadingActivity builds the presentation from it.
     */
    private IssueViewModel mIssueViewModel;

    private AdManager mAdManager;

    private String mVariantName;

    /**
     * Constructor. Creates the object but does not connect to the server.
     */
    public LibraryIssue(String issueID, File basePath, AdManager adManager, Factory factory, Executor fileSystemExecutor, CommonBitmapManagerInfoLoadListener commonBitmapManagerInfoLoadListener, EditionsReaderConfiguration editionsReaderConfiguration, TarKeyStore tarKeyStore) {
        // Only these four arguments are checked; the ad manager, listener, configuration and key
        // store are stored as given.
        if (issueID == null) {
            throw new IllegalArgumentException("issueID must not be null");
        }
        if (basePath == null) {
            throw new IllegalArgumentException("basePath must not be null");
        }
        if (factory == null) {
            throw new IllegalArgumentException("factory must not be null");
        }
        if (fileSystemExecutor == null) {
            throw new IllegalArgumentException("fileSystemExecutor must not be null");
        }
        mIssueID = issueID;
        mAdManager = adManager;
        mFactory = factory;
        mBasePath = basePath;
        mFileSystemExecutor = fileSystemExecutor;
        // A fresh issue starts INITIALIZED with download speed -1; loadMetadata can later
        // overwrite these from state.json.
        mExternalState = new LoadState();
        mExternalState.setState(LoadState.State.INITIALIZED);
        mExternalState.setCurrentDownloadSpeed(-1);
        mCommonBitmapManagerInfoLoadListener = commonBitmapManagerInfoLoadListener;
        mEditionsReaderConfiguration = editionsReaderConfiguration;
        mTarKeyStore = tarKeyStore;
    }

    /**
     * When download and extraction are both recorded, the archive is in its final place and the
     * download directory is no longer needed. Called with the internal state on failure or cancel,
     * and with the external state from loadMetadata.
     */
    final void checkForDeletingDownloadedArchiveFromState(LoadState state) {
        if (state.isDoneDownloading() && state.isDoneExtracting()) {
            Log.info("Deleting download path '" + getDownloadPath() + "'.");
            Helpers.deleteDirectory(getDownloadPath());
        }
    }

    /**
     * Runs on the callback handler after startPreparingIssue. A PROCESSED issue missing any ad is
     * processed again instead of being presented. The pending listeners keep waiting until the
     * ready-to-open event calls onPreparationEnded.
     */
    private void continuePreparation(Issue preparedIssue, Issue existingIssue, Exception error) {
        if (mInvalidated) {
            return;
        }
        boolean adIsMissing = isAnyAdMissing(preparedIssue);
        if (adIsMissing && mExternalState.getState() == LoadState.State.PROCESSED) {
            // a processed issue with a missing ad has to be processed again
            mExternalState.setState(LoadState.State.INITIALIZED);
            continueProcessing();
            return;
        }
        onPreparationEnded(preparedIssue, error, existingIssue != null);
    }

    /**
     * Creates the load context from the current fields and registers its listener; returns false
     * when the factory returns null. Metadata files are named by metadata version, e.g. version 3
     * gives metadata-3.xml and partial_issue-3.json.
     */
    private boolean createLoadContext() {
        if (mIssueID == null) {
            throw new IllegalStateException("IssueID must be set");
        }
        if (mBasePath == null) {
            throw new IllegalStateException("BasePath must be set");
        }

        mLoadContext = mFactory.createIssueLoadContext(mIssueID, mArchiveURL, mExternalState.getArchiveDownloadSize(), getLoadState().getArchiveVersion(), mDataNeedsProcessing, mMetadataURL, mExternalState.getMetadataDownloadSize(), getLoadState().getMetadataVersion(), mDataNeedsProcessing, new File(mBasePath, "metadata-" + mExternalState.getMetadataVersion() + ".xml"), new File(mBasePath, "partial_issue-" + mExternalState.getMetadataVersion() + ".json"), getDownloadPath(), getExtractionDirectory(), getAdsContainerPath(), getTarFile(), mCommonBitmapManagerInfoLoadListener);
        if (mLoadContext == null) {
            return false;
        }

        // Most callbacks check the context and invalidation before posting and again inside the
        // posted task, because cancel or invalidate can run in between.
        this.mLoadContext.setListener(new IssueLoadContext.Listener() {
            @Override public void issueLoadContextStartedDownload(IssueLoadContext issueLoadContext) {
                if (mLoadContext == issueLoadContext && !mInvalidated) {
                    mCallbackHandler.post(new DownloadStartedRunnable(LibraryIssue.this, issueLoadContext, false));
                }
            }

            @Override public void issueLoadContextResumedDownload(IssueLoadContext issueLoadContext) {
                if (mLoadContext == issueLoadContext && !mInvalidated) {
                    mCallbackHandler.post(new DownloadStartedRunnable(LibraryIssue.this, issueLoadContext, true));
                }
            }

            @Override public void issueLoadContextReceivedRequiredArchiveDownloadSize(IssueLoadContext issueLoadContext, long requiredArchiveDownloadSize) {
                if (mLoadContext == issueLoadContext && !mInvalidated) {
                    Runnable runnable = () -> {
                        if (mLoadContext != issueLoadContext || mInvalidated) {
                            return;
                        }
                        // Stored so that a later createLoadContext passes the known archive size
                        // to the factory.
                        mExternalState.setArchiveDownloadSize(requiredArchiveDownloadSize);
                        postDownloadReceivedRequiredArchieDownloadSize(requiredArchiveDownloadSize);
                    };

                    mCallbackHandler.post(runnable);
                }
            }

            @Override public void issueLoadContextReceivedResponse(IssueLoadContext issueLoadContext, boolean resumed, long requiredBytes) {
                if (mLoadContext == issueLoadContext && !mInvalidated) {
                    Runnable runnable = () -> {
                        if (mLoadContext != issueLoadContext || mInvalidated) {
                            return;
                        }

                        // Recorded on the external state only; the internal state, and therefore
                        // state.json, keeps its earlier value.
                        mExternalState.setExpectedTotalBytes(requiredBytes);
                        postDownloadReceivedResponse(resumed, requiredBytes);
                    };

                    mCallbackHandler.post(runnable);
                }
            }

            @Override public void issueLoadContextProgressedDownload(IssueLoadContext issueLoadContext, long downloadedBytes, long totalBytes) {
                if (mLoadContext == issueLoadContext && !mInvalidated) {
                    Runnable runnable = () -> {
                        if (mLoadContext != issueLoadContext || mInvalidated) {
                            return;
                        }
                        // Progress is only forwarded; no state keeps it.
                        postDownloadProgressed(downloadedBytes, totalBytes);
                    };

                    mCallbackHandler.post(runnable);
                }
            }

            @Override public void issueLoadContextDownloadComplete(IssueLoadContext issueLoadContext) {
                if (mLoadContext == issueLoadContext && !mInvalidated) {
                    Runnable runnable = () -> {
                        if (mLoadContext != issueLoadContext || mInvalidated) {
                            return;
                        }
                        // Both states get the flag so that saveState persists it. Only the
                        // external state's State is recomputed: downloaded but not processed gives
                        // PROCESSING.
                        mExternalState.setDoneDownloading(true);
                        mInternalState.setDoneDownloading(true);
                        LibraryIssue.updateStateAfterEvent(mExternalState);
                        // Saved at once so that a restart after this point finds isDoneDownloading
                        // in state.json.
                        saveState();

                        postDownloadCompleted();
                    };

                    mCallbackHandler.post(runnable);
                }
            }

            @Override public void issueLoadContextIssueReadyToBeOpened(IssueLoadContext issueLoadContext, Issue issue) {
                if (mLoadContext == issueLoadContext && !mInvalidated) {
                    Runnable runnable = () -> {
                        if (mLoadContext != issueLoadContext || mInvalidated) {
                            return;
                        }

                        // Lets isReadyToBePreparedForPresentation accept a PROCESSING issue before
                        // processing ends.
                        mExternalState.setMandatoryPagesProcessed(true);

                        mIssue = issue;
                        if (mIssue.isNativeRenderVariant() && mCommonBitmapManagerInfoLoadListener != null) {
                            mCommonBitmapManagerInfoLoadListener.loadedCommonBitmapManagerInfoForIssue(mIssue);
                        }
                        // If a preparation is already waiting, it is finished directly with this
                        // issue. Otherwise the delegate is told it may now call
                        // startPreparingForPresentation.
                        if (mPendingPreparationListeners != null) {
                            onPreparationEnded(mIssue, null, true);
                        } else {
                            postIssueReadyForPreparation();
                        }
                    };

                    mCallbackHandler.post(runnable);
                }
            }

            @Override public void issueLoadContextFinishedProcessing(IssueLoadContext issueLoadContext, Issue preparedIssue, byte[] jsonData, boolean hasUnprocessedAdPages) {
                if (mLoadContext == issueLoadContext && !mInvalidated) {
                    // The write goes to the file-system executor. IssueJsonWriter reports the
                    // outcome and receives this listener for its failure path.
                    mFileSystemExecutor.execute(new IssueJsonWriter(LibraryIssue.this, this, issueLoadContext, jsonData, hasUnprocessedAdPages, preparedIssue));
                }
            }

            @Override public void issueLoadContextFinishedExtracting(IssueLoadContext issueLoadContext) {
                if (mLoadContext == issueLoadContext && !mInvalidated) {
                    mCallbackHandler.post(() -> {
                        if (mLoadContext != issueLoadContext || mInvalidated) {
                            return;
                        }
                        // The archive is in place as archive-N.tar, which is what extraction means here.
                        mExternalState.setDoneExtracting(true);
                        // Not saved here; a later saveState persists it with the rest of the
                        // internal state.
                        mInternalState.setDoneExtracting(true);
                    });
                }
            }

            @Override public void issueLoadContextProgressedProcessing(IssueLoadContext issueLoadContext, float progress) {
                if (mLoadContext == issueLoadContext && !mInvalidated) {
                    mCallbackHandler.post(() -> {
                        if (mLoadContext == issueLoadContext && !mInvalidated) {
                            // Only the external state tracks processing progress.
                            mExternalState.setProcessingProgress(progress);
                        }
                    });
                }
            }

            @Override public void issueLoadContextLoadSucceeded(IssueLoadContext issueLoadContext) {
                // IssueJsonWriter reports success once the issue JSON is written.
            }

            @Override public void issueLoadContextMetadataDownloaded(IssueLoadContext issueLoadContext) {
            }

            @Override public DataProcessor issueLoadContextDataProcessor(IssueLoadContext issueLoadContext, boolean mustSucceed) {
                // With no delegate, the load context gets no processor.
                return mLoadDelegate == null ? null : mLoadDelegate.dataProcessorForLibraryIssue(LibraryIssue.this, mustSucceed);
            }

            @Override public void issueLoadContextLoadFailed(IssueLoadContext issueLoadContext, Exception error) {
                if (issueLoadContext == mLoadContext && !mInvalidated) {
                    // Done before posting, so the download directory is removed according to the
                    // internal flags at this moment.
                    checkForDeletingDownloadedArchiveFromState(mInternalState);

                    // Both states return to INITIALIZED and the context is cleared, so
                    // validateValuesNeededForDownload lets a new load begin.
                    mCallbackHandler.post(new Runnable() {
                        @Override public void run() {
                            mInternalState.setState(LoadState.State.INITIALIZED);
                            // The external state is null if invalidate ran after this task was
                            // posted.
                            if (mExternalState != null) {
                                mExternalState.setState(LoadState.State.INITIALIZED);
                            }
                            mLoadContext = null;

                            postLoadFailed(error);
                        }
                    });
                }
            }

            @Override public void issueLoadContextLoadCancelled(IssueLoadContext issueLoadContext) {
                if (issueLoadContext == mLoadContext && !mInvalidated) {
                    // The same reset as a failure, but the delegate hears a cancellation instead.
                    checkForDeletingDownloadedArchiveFromState(mInternalState);

                    mCallbackHandler.post(new Runnable() {
                        @Override public void run() {
                            mInternalState.setState(LoadState.State.INITIALIZED);
                            if (mExternalState != null) {
                                mExternalState.setState(LoadState.State.INITIALIZED);
                            }
                            mLoadContext = null;

                            postLoadCancelled();
                        }
                    });
                }
            }
        });

        return true;
    }

    /**
     * Looks up this issue's stored key and IV; with no entry, both are null. A null index becomes
     * an exception, which startPreparingIssue reports as a preparation error.
     */
    private TarIndex createTarIndex(final File tarFile) throws Exception {
        TarKeyStore.Values keys = mTarKeyStore.get(mIssueID);

        TarIndex index = TarIndex.Companion.create(tarFile, keys == null ? null : keys.getKey(), keys == null ? null : keys.getIv());
        if (index == null) {
            throw new Exception("Could not create tar index");
        }

        return index;
    }

    // ## Paths

    private File getAdsContainerPath() {
        return new File(mBasePath, "ads");
    }

    private File getDownloadPath() {
        return new File(mBasePath, "download");
    }

    /**
     * Returns null when the archive version is not positive, e.g. 0 before any download; otherwise
     * version 5 gives contents-5. isReadyToBePreparedForPresentation reads null as not ready.
     */
    private File getExtractionDirectory() {
        if (mBasePath == null || mExternalState.getArchiveVersion() <= 0) {
            return null;
        }
        return new File(mBasePath, "contents-" + mExternalState.getArchiveVersion());
    }

    final File getIssueJSONFile() {
        // Named by the external state's metadata version, e.g. 3 gives issue-3.json, so writer and
        // loader must see the same version.
        return new File(mBasePath, "issue-" + mExternalState.getMetadataVersion() + ".json");
    }

    private File getStateFile() {
        return new File(mBasePath, "state.json");
    }

    private File getTarFile() {
        // When this file exists, startPreparingIssue reads the issue from it instead of the
        // contents directory.
        return new File(mBasePath, "archive-" + mExternalState.getArchiveVersion() + ".tar");
    }

    // ## Internals

    private boolean isAnyAdMissing(Issue preparedIssue) {
        // True as soon as one ad identifier has no loaded ad in the ads directory. A null issue or
        // an empty identifier list gives false.
        boolean adMissing = false;

        if (preparedIssue != null) {
            ArrayList<String> adIdentifiers = preparedIssue.getAdIdentifiers();
            File adContainerPath = getAdsContainerPath();

            for (String identifier : adIdentifiers) {
                if (!mAdManager.hasLoadedAd(identifier, adContainerPath)) {
                    adMissing = true;
                    break;
                }
            }
        }

        return adMissing;
    }

    /**
     * Copies each state.json key into the fields and the external state; a missing key makes
     * org.json throw JSONException. A file format version other than the current one is rejected
     * before anything is copied.
     */
    private void loadState(JSONObject stateJSON) throws JSONException, MalformedURLException {
        if (stateJSON.getInt("issueFileFormatVersion") != Issue.CURRENT_FILE_FORMAT_VERSION) {
            throw new IllegalArgumentException("Wrong issue file format version");
        }

        mIssueID = stateJSON.getString("issueID");
        mArchiveURL = new URL(stateJSON.getString("archiveURL"));
        mMetadataURL = new URL(stateJSON.getString("metadataURL"));
        mVariantName = stateJSON.getString("variantName");
        mDataNeedsProcessing = stateJSON.getBoolean("dataNeedsProcessing");

        mExternalState.setMetadataVersion(stateJSON.getInt("metadataVersion"));
        mExternalState.setArchiveVersion(stateJSON.getInt("archiveVersion"));
        mExternalState.setMetadataDownloadSize(stateJSON.getLong("metadataDownloadSize"));
        mExternalState.setArchiveDownloadSize(stateJSON.getLong("archiveDownloadSize"));
        mExternalState.setDoneDownloading(stateJSON.getBoolean("isDoneDownloading"));
        mExternalState.setDoneExtracting(stateJSON.getBoolean("isDoneExtracting"));
        mExternalState.setDoneProcessing(stateJSON.getBoolean("isDoneProcessing"));
        mExternalState.setExpectedTotalBytes(stateJSON.getLong("expectedTotalBytes"));
        mExternalState.setHasUnprocessedAdPages(stateJSON.getBoolean("hasUnprocessedAdPages"));

        // Checked after the values were set, so a rejected file still leaves its versions in the
        // external state when this throws.
        if (mIssueID == null || mVariantName == null || mExternalState.getMetadataVersion() < Issue.METADATA_VERSION_MINIMUM || mExternalState.getArchiveVersion() < Issue.ARCHIVE_VERSION_MINIMUM) {
            Log.error("Invalid state JSON '" + stateJSON + "'.");
            throw new IllegalArgumentException("Invalid state JSON is missing/has invalid params");
        }
    }

    /**
     * Does nothing unless listeners are waiting. An existing mIssue wins over preparedIssue, which
     * is used only when none is set. A view model is then built, or a null issue is reported to
     * the listeners as the error.
     */
    final void onPreparationEnded(Issue preparedIssue, Exception error, boolean issueExistedBeforePreparation) {
        Assertions.assertMainThread();
        if (mPendingPreparationListeners != null) {
            // Set before any view model exists; isPreparedForPresentation also needs
            // mIssueViewModel, so it stays false until postLibraryIssuePrepared stores one.
            mIsPreparedForPresentation = true;
            if (mIssue == null) {
                if (issueExistedBeforePreparation) {
                    Log.warn("Issue was cleared behind our back.");
                }

                mIssue = preparedIssue;
            } else if (mIssue != preparedIssue) {
                Log.warn("Issue changed behind our back.");
            }

            if (mIssue == null) {
                postLibraryIssuePrepared(null, error);
            } else {
                if (mIssue.isNativeRenderVariant() && mCommonBitmapManagerInfoLoadListener != null) {
                    mCommonBitmapManagerInfoLoadListener.loadedCommonBitmapManagerInfoForIssue(mIssue);
                }

                IssueViewModel issueViewModel = new IssueViewModel(mIssue);
                // With a named ad slot and dynamic ads off, listeners are notified from
                // SlotAdProcessor's callback rather than right away.
                if (mIssue.getAdSlotName() != null && !mEditionsReaderConfiguration.getUseDynamicAds()) {
                    SlotAdProcessor.processAdSlot(mAdManager, issueViewModel, () -> postLibraryIssuePrepared(issueViewModel, error));
                } else {
                    postLibraryIssuePrepared(issueViewModel, error);
                }
            }
        }
    }

    /**
     * Like the other post methods, this is a no-op after invalidate or when no delegate is set.
     */
    final void postDownloadCompleted() {
        if (!mInvalidated) {
            Log.info("Download complete.");
            if (mLoadDelegate != null) {
                mLoadDelegate.libraryIssueDownloadCompleted(this);
            }
        }
    }

    final void postDownloadProgressed(long downloadedBytes, long totalBytes) {
        if (!mInvalidated) {
            if (mLoadDelegate != null) {
                mLoadDelegate.libraryIssueDownloadProgressed(this, downloadedBytes, totalBytes);
            }
        }
    }

    final void postDownloadReceivedRequiredArchieDownloadSize(long requiredArchiveDownloadSize) {
        if (!mInvalidated) {
            if (mLoadDelegate != null) {
                mLoadDelegate.libraryIssueReceivedRequiredArchiveDownloadSize(this, requiredArchiveDownloadSize);
            }
        }
    }

    final void postDownloadReceivedResponse(boolean resumed, long requiredBytes) {
        if (!mInvalidated) {
            if (mLoadDelegate != null) {
                mLoadDelegate.libraryIssueReceivedResponse(this, resumed, requiredBytes);
            }
        }
    }

    final void postIssueReadyForPreparation() {
        if (!mInvalidated) {
            // A failed readiness check is only logged; the delegate is still told.
            if (!isReadyToBePreparedForPresentation()) {
                Log.error("Posting libraryIssueReadyForPresentationPreparation when not actually ready.");
            }

            Log.info("Issue ready for presentation.");
            if (mLoadDelegate != null) {
                mLoadDelegate.libraryIssueReadyForPresentationPreparation(this);
            }
        }
    }

    /**
     * The first non-null view model is kept. Once one is kept, later view models are discarded,
     * but waiting listeners are still notified and cleared. A null view model reports the given
     * error to every waiting listener.
     */
    private void postLibraryIssuePrepared(IssueViewModel issueViewModel, Exception error) {
        if (issueViewModel != null && mIssueViewModel == null) {
            mIssueViewModel = issueViewModel;
        } else if (mIssueViewModel != null) {
            Log.warn("Issue is already prepared");
        }

        // The set is detached before listeners run, so a listener that calls
        // startPreparingForPresentation again starts a new round rather than joining this one.
        Set<PreparationListener> listeners = mPendingPreparationListeners;
        mPendingPreparationListeners = null;
        if (listeners != null) {
            for (PreparationListener listener : listeners) {
                // Success is judged by this call's view model, not the stored one, so a duplicate
                // success still reports success.
                if (issueViewModel != null) {
                    listener.onLibraryIssuePrepared(this);
                } else {
                    listener.onLibraryIssuePreparationFailed(this, error);
                }
            }
        }
    }

    final void postLoadCancelled() {
        if (!mInvalidated) {
            if (mLoadDelegate != null) {
                mLoadDelegate.libraryIssueLoadCancelled(this);
            }
        }
    }

    final void postLoadFailed(Exception error) {
        if (!mInvalidated) {
            Log.error("Issue load failed with " + "error '" + error + "'.");
            if (mLoadDelegate != null) {
                mLoadDelegate.libraryIssueLoadFailed(this, error);
            }
        }
    }

    final void postLoadSucceeded() {
        if (!mInvalidated) {
            Log.info("Issue load succeeded.");
            if (mLoadDelegate != null) {
                mLoadDelegate.libraryIssueLoadSucceeded(this);
            }
        }
    }

    final void postProcessingCompleted() {
        if (!mInvalidated) {
            if (mLoadDelegate != null) {
                mLoadDelegate.libraryIssueFinishedProcessing(this);
            }
        }
    }

    final void postResumedDownload() {
        if (!mInvalidated) {
            Log.info("Issue download resumed.");
            if (mLoadDelegate != null) {
                mLoadDelegate.libraryIssueResumedDownload(this);
            }
        }
    }

    final void postStartedDownload() {
        if (!mInvalidated) {
            Log.info("Issue download began.");
            if (mLoadDelegate != null) {
                mLoadDelegate.libraryIssueStartedDownload(this);
            }
        }
    }

    /**
     * Serializes the internal state, not the external one. Failures are only logged, so callers
     * carry on even when nothing was written.
     */
    final void saveState() {
        try {
            String stateJSONString = stateJSONRepresentation().toString();
            AtomicFile atomicFile = new AtomicFile(getStateFile());
            FileOutputStream fileOutputStream = atomicFile.startWrite();
            fileOutputStream.write(stateJSONString.getBytes());
            atomicFile.finishWrite(fileOutputStream);
        } catch (Exception e) {
            Log.error("Saving state failed", e);
        }
    }

    public Intent intentForReadingActivity(final Context context, final AnalyticsListener analyticsListener) {
        return intentForReadingActivity(context, analyticsListener, null);
    }

    /**
     * Returns null when invalidated or when no view model exists, but throws when not prepared.
     * The presentation info is registered with the reader singleton.
     */
    public Intent intentForReadingActivity(final Context context, final AnalyticsListener analyticsListener, final String errorMessage) {
        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            return null;
        }

        Intent reader = null;

        if (!isPreparedForPresentation()) {
            throw new IllegalStateException("LibraryIssue isn't prepared for presentation");
        }

        IssueViewModel issueViewModel = mIssueViewModel;

        if (issueViewModel == null) {
            Log.error("No IssueViewModel!");
            return null;
        }

        EditionsReader.IssuePresentationInfo info = new EditionsReader.IssuePresentationInfo(issueViewModel);

        if (analyticsListener != null) {
            info.addAnalyticsListener(analyticsListener);
        }

        String presentationID = EditionsReader.getInstance().insertNewPresentationInfo(info);

        // The configuration picks the activity; both receive the same extras.
        if (mEditionsReaderConfiguration.getUseEditionsReader()) {
            reader = new Intent(context, EditionsReaderActivity.class);
        } else {
            reader = new Intent(context, IssueReadingActivity.class);
        }

        // Only the presentation ID goes into the intent; the view model stays in the reader's
        // registry.
        reader.putExtra("MaggioReaderIssuePresentationIdentifier", presentationID);
        reader.putExtra("errorMessage", errorMessage);
        reader.putExtra("enable_crosswords", mEditionsReaderConfiguration.getCrosswordsConfig().getEnabled());

        return reader;
    }

    /**
     * Captures mIssue before switching to the executor, and an issue that is already loaded is
     * reused as it is. Otherwise the issue JSON is read and given the tar as its file source when
     * archive-N.tar exists, else the contents directory. The result and any error are posted to
     * continuePreparation.
     */
    private void startPreparingIssue() {
        final Issue existingIssue = mIssue;
        mFileSystemExecutor.execute(new Runnable() {
            @Override public void run() {
                Issue preparedIssue = existingIssue;
                Exception error = null;

                if (preparedIssue == null) {
                    try {
                        preparedIssue = Issue.loadIssue(getIssueJSONFile());
                        preparedIssue.setAdsContainerPath(getAdsContainerPath());
                        File tarFile = getTarFile();
                        if (tarFile.exists()) {
                            TarIndex index = createTarIndex(tarFile);
                            preparedIssue.setIssueFileSource(new IssueFileSource(mBasePath, index));
                        } else {
                            File extractionDirectoryPath = getExtractionDirectory();
                            if (extractionDirectoryPath == null) {
                                throw new Exception("Extraction directory is null");
                            }

                            preparedIssue.setIssueFileSource(new IssueFileSource(extractionDirectoryPath));
                        }

                        if (preparedIssue.isNativeRenderVariant() && mCommonBitmapManagerInfoLoadListener != null) {
                            mCommonBitmapManagerInfoLoadListener.loadedCommonBitmapManagerInfoForIssue(preparedIssue);
                        }
                    } catch (Exception exception) {
                        // The error is carried to onPreparationEnded together with whatever
                        // preparedIssue holds at this point.
                        error = new Exception(exception);
                        Log.error("Reading existing issue failed", exception);
                    }
                }

                Issue finalIssue = preparedIssue;
                Exception finalError = error;
                mCallbackHandler.post(new Runnable() {
                    @Override public void run() {
                        continuePreparation(finalIssue, existingIssue, finalError);
                    }
                });
            }
        });
    }

    /**
     * The keys mirror those read in loadState, so adding a persisted field means changing both
     * methods.
     */
    private JSONObject stateJSONRepresentation() throws JSONException {
        JSONObject issueJSONRepresentation = new JSONObject();
        issueJSONRepresentation.put("issueID", mIssueID);
        issueJSONRepresentation.put("archiveURL", mArchiveURL.toString());
        issueJSONRepresentation.put("metadataURL", mMetadataURL.toString());
        issueJSONRepresentation.put("variantName", mVariantName);

            issueJSONRepresentation.put("issueFileFormatVersion", Issue.CURRENT_FILE_FORMAT_VERSION);
            issueJSONRepresentation.put("dataNeedsProcessing", mDataNeedsProcessing);

            issueJSONRepresentation.put("metadataVersion", mInternalState.getMetadataVersion());
            issueJSONRepresentation.put("archiveVersion", mInternalState.getArchiveVersion());
            issueJSONRepresentation.put("metadataDownloadSize", mInternalState.getMetadataDownloadSize());
            issueJSONRepresentation.put("archiveDownloadSize", mInternalState.getArchiveDownloadSize());
            issueJSONRepresentation.put("isDoneDownloading", mInternalState.isDoneDownloading());
            issueJSONRepresentation.put("isDoneExtracting", mInternalState.isDoneExtracting());
            issueJSONRepresentation.put("isDoneProcessing", mInternalState.isDoneProcessing());
            issueJSONRepresentation.put("expectedTotalBytes", mInternalState.getExpectedTotalBytes());
            issueJSONRepresentation.put("hasUnprocessedAdPages", mInternalState.hasUnprocessedAdPages());

            return issueJSONRepresentation;
        }

    /**
     * Derives State from the three done flags. All three set gives PROCESSED, and downloaded but
     * not processed gives PROCESSING. Nothing downloaded gives DOWNLOADING.
     */
    static void updateStateAfterEvent(LoadState loadState) {
        if (loadState.isDoneDownloading() && loadState.isDoneExtracting() && loadState.isDoneProcessing()) {
            loadState.setState(LoadState.State.PROCESSED);
        } else if (loadState.isDoneDownloading() && !loadState.isDoneProcessing()) {
            loadState.setState(LoadState.State.PROCESSING);
        } else if (loadState.isDoneDownloading() && loadState.isDoneExtracting()) {
            loadState.setState(LoadState.State.INITIALIZED);
        } else {
            loadState.setState(LoadState.State.DOWNLOADING);
        }
    }

    /**
     * Guards each new load: the external state must exist and be INITIALIZED, and no context may
     * be active. The URLs and variant must be present and the versions at least the minimums.
     */
    private void validateValuesNeededForDownload(URL archiveURL, URL metadataURL, int archiveVersion, int metadataVersion, String variantName) {
        if (mExternalState == null || !(mExternalState.getState() == LoadState.State.INITIALIZED)) {
            throw new IllegalStateException("State != INITIALIZED");
        }
        if (mLoadContext != null) {
            throw new IllegalStateException("LoadContext isn't null");
        }
        if (archiveURL == null) {
            throw new IllegalArgumentException("archiveURL is null");
        }
        if (metadataURL == null) {
            throw new IllegalArgumentException("metadataURL is null");
        }
        if (archiveVersion < Issue.ARCHIVE_VERSION_MINIMUM) {
            throw new IllegalArgumentException("Archive version must be more than minimum archive version");
        }
        if (metadataVersion < Issue.METADATA_VERSION_MINIMUM) {
            throw new IllegalArgumentException("Metadata version must be more than minimum metadata version");
        }
        if (variantName == null) {
            throw new IllegalArgumentException("Variant name is null");
        }
    }
            // ## Public interface

    public void cancel() {
        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
        } else {
            // Only a state other than INITIALIZED and PROCESSED is stopped; otherwise cancel
            // changes nothing.
            if (mExternalState.getState() != LoadState.State.INITIALIZED && mExternalState.getState() != LoadState.State.PROCESSED) {
                if (mLoadContext != null) {
                    // Once the context is nulled, its later callbacks, including a cancellation
                    // event, fail the identity check and are ignored.
                    mLoadContext.cancel();
                    mLoadContext = null;
                }
                mIsPreparedForPresentation = false;
                // Waiting preparation listeners are dropped without being called.
                mPendingPreparationListeners = null;
                // Note: We retain identifier, basePath and delegate.
                final LoadState internalState = mInternalState;
                // Cleared on the executor only if no newer load has replaced the internal state in
                // the meantime.
                mFileSystemExecutor.execute(new Runnable() {
                    @Override public void run() {
                        if (mInternalState == internalState) {
                            mInternalState = null;
                        }
                    }
                });
                mExternalState.setState(LoadState.State.INITIALIZED);
            }
        }
    }

    /**
     * Resumes with the URLs, variant and versions already held, e.g. restored by loadMetadata,
     * instead of taking them as arguments.
     */
    public void continueDownload() {
        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
        } else {
            if (mExternalState == null) {
                Log.error("External state is null.");
            } else {
                validateValuesNeededForDownload(mArchiveURL,
                                                mMetadataURL,
                                                mExternalState.getArchiveVersion(),
                                                mExternalState.getMetadataVersion(),
                                                mVariantName);

                mCallbackHandler = AndroidVersionUtils.currentLooperHandler();

                mExternalState.setState(LoadState.State.DOWNLOADING);
                // Copied before the context starts, so that its events can update both states.
                mInternalState = (LoadState) mExternalState.clone();

                boolean loadContextExists = createLoadContext();

                if (loadContextExists) {
                    mLoadContext.continueDownload();
                } else {
                    postLoadFailed(new Exception("could not create issue load context"));
                }
            }
        }
    }

    /**
     * Requires a finished download and an idle state. Unlike startDownload and continueDownload,
     * it throws when invalidated.
     */
    public void continueProcessing() {
        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            throw new IllegalStateException("Invalidated");
        }

        if (mExternalState.getState() != LoadState.State.INITIALIZED) {
            throw new IllegalStateException("State != INITIALIZED");
        }
        if (mLoadContext != null) {
            throw new IllegalStateException("LoadContext isn't null");
        }
        if (mArchiveURL == null) {
            throw new IllegalStateException("archiveURL is null");
        }
        if (mMetadataURL == null) {
            throw new IllegalStateException("metadataURL is null");
        }
        if (mVariantName == null) {
            throw new IllegalStateException("Variant name is null");
        }
        if (!mExternalState.isDoneDownloading()) {
            throw new IllegalStateException("Download isn't done yet.");
        }

        mCallbackHandler = AndroidVersionUtils.currentLooperHandler();

        mExternalState.setState(LoadState.State.PROCESSING);
        mInternalState = (LoadState) mExternalState.clone();

        boolean loadContextExists = createLoadContext();

        if (loadContextExists) {
            mLoadContext.continueProcessing();
        } else {
            postLoadFailed(new Exception("could not create issue load context"));
        }
    }

    public File getBasePath() {
        return mBasePath;
    }

    public CommonBitmapManagerInfoLoadListener getCommonBitmapManagerInfoLoadListener() {
        return mCommonBitmapManagerInfoLoadListener;
    }

    /**
     * Returns null after invalidate, so callers must check.
     */
    public LoadState getLoadState() {
        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            return null;
        }

        return mExternalState;
    }

    /**
     * Marks the issue invalid, drops its collaborators and cancels any load. mIssueID and
     * mInternalState are cleared through the executor rather than at once.
     */
    public void invalidate() {
        if (!mInvalidated) {
            mInvalidated = true;

            mBasePath = null;
            mAdManager = null;
            mFactory = null;
            mLoadDelegate = null;
            if (mLoadContext != null) {
                mLoadContext.cancel();
                mLoadContext = null;
            }

            mExternalState = null;

            mFileSystemExecutor.execute(new Runnable() {
                @Override public void run() {
                    mIssueID = null;
                    mInternalState = null;
                }
            });
        }
    }

    /**
     * Continuable means idle, not both downloaded and extracted, with metadata version and URLs
     * known from an earlier start. E.g. a restored state with version 3, both URLs and
     * isDoneDownloading false returns true.
     */
    public boolean isDownloadContinuable() {
        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            return false;
        }

        boolean loading = isLoading();
        boolean doneDownloading = mExternalState.isDoneDownloading() && mExternalState.isDoneExtracting();
        boolean hasRequiredInfo = mExternalState.getMetadataVersion() > 0 && mArchiveURL != null && mMetadataURL != null;

        return !loading && !doneDownloading && hasRequiredInfo;
    }

    /**
     * Startable only for an issue that was never started: no URLs, metadata version 0, no done
     * flags and no download begun.
     */
    public boolean isDownloadStartable() {
        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            return false;
        }

        boolean loading = isLoading();
        boolean doneDownloading = mExternalState.isDoneDownloading();
        boolean doneExtracting = mExternalState.isDoneExtracting();
        boolean hasRequiredInfo = mExternalState.getMetadataVersion() == 0 && mArchiveURL == null && mMetadataURL == null;
        boolean downloadBegun = mExternalState.hasDownloadBegun();

        return !loading && !doneDownloading && !doneExtracting && hasRequiredInfo && !downloadBegun;
    }

    public boolean isLoading() {
        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            return false;
        }

        // Idle means INITIALIZED or INVALID; every other state counts as loading.
        return !(mExternalState.getState() == LoadState.State.INITIALIZED) && !(mExternalState.getState() == LoadState.State.INVALID);
    }

    public boolean isPreparedForPresentation() {
        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            return false;
        }

        return mIsPreparedForPresentation && mIssue != null && mIssueViewModel != null;
    }

    /**
     * Unprocessed ad pages count as not done: isDoneProcessing true with hasUnprocessedAdPages
     * true still returns true, if the issue is idle, downloaded and extracted.
     */
    public boolean isProcessingContinuable() {
        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            return false;
        }

        boolean loading = isLoading();
        boolean doneDownloading = mExternalState.isDoneDownloading();
        boolean doneExtracting = mExternalState.isDoneExtracting();
        boolean doneProcessing = mExternalState.isDoneProcessing() && !mExternalState.hasUnprocessedAdPages();
        boolean hasRequiredInfo = mExternalState.getMetadataVersion() > 0 && mArchiveURL != null && mMetadataURL != null;

        return !loading && doneDownloading && doneExtracting && !doneProcessing && hasRequiredInfo;
    }

    /**
     * Ready when an archive version is known and either PROCESSING has reached the mandatory pages
     * or the state is PROCESSED.
     */
    public boolean isReadyToBePreparedForPresentation() {
        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            return false;
        }

        boolean archivePathExists = getExtractionDirectory() != null;
        boolean loading = mExternalState.getState() == LoadState.State.PROCESSING;
        boolean readyForPresentationPreparation = loading && mExternalState.areMandatoryPagesProcessed();
        boolean ready = mExternalState.getState() == LoadState.State.PROCESSED;

        return archivePathExists && (readyForPresentationPreparation || ready);
    }

    /**
     * Restores fields from state.json and checks the issue JSON. Any problem is returned rather
     * than thrown; null means success.
     */
    public Exception loadMetadata() {
        String jsonString;

        try {
            File stateFile = getStateFile();
            FileInputStream stateInputStream = SentryFileInputStream.Factory.create(new FileInputStream(stateFile), stateFile);
            byte[] buffer = new byte[stateInputStream.available()];
            stateInputStream.read(buffer);
            stateInputStream.close();
            jsonString = new String(buffer);
            JSONObject stateJSON = new JSONObject(jsonString);
            loadState(stateJSON);
        } catch (Exception e) {
            Log.error("loadMetadata failed", e);
            return new Exception(e);
        }

        File issueJSONFile = getIssueJSONFile();
        boolean fileExists = issueJSONFile.exists();
        // A missing issue JSON is an error only when all three done flags are set; an existing one
        // must parse.
        if (!fileExists && mExternalState.isDoneDownloading() && mExternalState.isDoneExtracting() && mExternalState.isDoneProcessing()) {
            return new Exception("Issue json missing");
        } else if (fileExists) {
            try {
                // to check the json file is loadable. If it's not, a Exception is thrown
                Issue.loadIssue(issueJSONFile);
            } catch (Exception e) {
                Log.error("loadMetadata failed", e);
                return new Exception(e);
            }
        }
        // Only PROCESSED or INITIALIZED is restored, so a partly loaded issue comes back idle and
        // needs continueDownload or continueProcessing.
        if (mExternalState.isDoneDownloading() && mExternalState.isDoneExtracting() && mExternalState.isDoneProcessing()) {
            mExternalState.setState(LoadState.State.PROCESSED);
        } else {
            mExternalState.setState(LoadState.State.INITIALIZED);
        }
        // Processed without being downloaded is reported as an invalid state.
        if (mExternalState.isDoneProcessing() && !mExternalState.isDoneDownloading()) {
            return new Exception("Invalid state");
        }
        checkForDeletingDownloadedArchiveFromState(mExternalState);

        return null;
    }

    public void setLoadDelegate(LoadDelegate loadDelegate) {
        mLoadDelegate = loadDelegate;
    }

    public void startDownload(URL archiveURL, URL metadataURL, int archiveVersion, int metadataVersion, String variantName, boolean dataNeedsProcessing) {
        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
        } else {
            if (mExternalState == null) {
                Log.error("External state is null.");
            } else {
                validateValuesNeededForDownload(archiveURL,
                                                metadataURL,
                                                archiveVersion,
                                                metadataVersion,
                                                variantName);

                mCallbackHandler = AndroidVersionUtils.currentLooperHandler();

                mArchiveURL = archiveURL;
                mMetadataURL = metadataURL;
                mVariantName = variantName;
                mDataNeedsProcessing = dataNeedsProcessing;

                mExternalState.setState(LoadState.State.DOWNLOADING);
                mExternalState.setArchiveVersion(archiveVersion);
                mExternalState.setMetadataVersion(metadataVersion);
                // -1 marks both sizes as unknown until the load context reports them.
                mExternalState.setArchiveDownloadSize(-1);
                mExternalState.setMetadataDownloadSize(-1);
                // Copied after every value is set, so saveState persists them.
                mInternalState = (LoadState) mExternalState.clone();

                boolean loadContextExists = createLoadContext();

                if (loadContextExists) {
                    mLoadContext.startDownload();
                } else {
                    postLoadFailed(new Exception("could not create issue load context"));
                }
            }
        }
    }

    /**
     * Listeners collect in a set, and only the first call of a round starts work. An already
     * prepared issue is announced again through a posted onPreparationEnded; otherwise
     * startPreparingIssue loads it.
     */
    public void startPreparingForPresentation(final PreparationListener listener) {
        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
        } else {
            if (listener == null) {
                throw new IllegalArgumentException("PreparationListener must not be null");
            }
            // During PROCESSING, this requires that the mandatory pages are done.
            if (!isReadyToBePreparedForPresentation()) {
                throw new IllegalStateException("While issue is being loaded, this method must be called" + " after libraryIssueReadyForPresentationPreparation() has been called");
            }

            // Preparation can run without any load, so a handler is taken here if none exists yet.
            if (mCallbackHandler == null) {
                mCallbackHandler = AndroidVersionUtils.currentLooperHandler();
            }

            // A non-null pending set means a preparation round is already in flight.
            boolean preparationStarted = mPendingPreparationListeners != null;

            if (mPendingPreparationListeners == null) {
                mPendingPreparationListeners = new HashSet<>();
            }

            mPendingPreparationListeners.add(listener);

            if (preparationStarted) {
                return;
            }

            if (isPreparedForPresentation()) {
                final Issue issue = mIssue;
                if (issue == null) {
                    throw new IllegalStateException("Is prepared, but still doesn't have issue");
                }

                mCallbackHandler.post(new Runnable() {
                    @Override public void run() {
                        onPreparationEnded(issue, null, true);
                    }
                });
            } else {
                startPreparingIssue();
            }
        }
    }

    @Override public String toString() {
        return "LibraryIssue{" +
               "mIssueID='" + mIssueID + '\'' +
               ", mBasePath=" + mBasePath +
               ", mAdManager=" + mAdManager +
               ", mFactory=" + mFactory +
               ", mFileSystemExecutor=" + mFileSystemExecutor +
               ", mInvalidated=" + mInvalidated +
               ", mLoadDelegate=" + mLoadDelegate +
               ", mExternalState=" + mExternalState +
               ", mInternalState=" + mInternalState +
               ", mIssue=" + mIssue +
               ", mCallbackHandler=" + mCallbackHandler +
               ", mLoadContext=" + mLoadContext +
               ", mArchiveURL=" + mArchiveURL +
               ", mMetadataURL=" + mMetadataURL +
               ", mVariantName='" + mVariantName + '\'' +
               ", mDataNeedsProcessing=" + mDataNeedsProcessing +
               ", mIsPreparedForPresentation=" + mIsPreparedForPresentation +
               ", mPendingPreparationListeners=" + mPendingPreparationListeners +
               '}';
    }

    public void willBeDeleted() {
        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
        } else {
            // Only the ads container is deleted here.
            if (mAdManager != null) {
                mAdManager.deleteContainer(getAdsContainerPath());
            }
        }
    }

    // ## PreparationListener interface

    public interface PreparationListener {

        void onLibraryIssuePrepared(LibraryIssue sender);

        void onLibraryIssuePreparationFailed(LibraryIssue sender, Exception error);
    }

    public static final String IS_READY_FOR_PREPARATION_FILE_NAME = "readyToBePreparedForPresentation";

    /**
     * Set when preparation ends with listeners waiting; cancel resets it.
     */
    private boolean mIsPreparedForPresentation;
    /**
     * Non-null only while a preparation round is in flight; postLibraryIssuePrepared and cancel
     * set it back to null.
     */
    Set<PreparationListener> mPendingPreparationListeners;

}
