/*
 * Processes a downloaded issue in the background, reporting progress and results to a listener. On
 * a single worker thread it indexes the tar archive, loads the partial issue JSON, sorts page
 * orientations into waiting lists, starts ad loading, and submits a processing operation to the
 * rule engine for each orientation whose input files are present. Operation and ad-loader
 * callbacks are moved onto that same worker, so the waiting lists, operation list and counters
 * change on one thread only. Listener calls are posted to the constructing thread's handler and
 * dropped once cancelled. The issue is reported ready to open once the first spread's orientations
 * are handled, and reported successful after every list empties and its JSON passes an integrity
 * check.
 */
package fi.selbenix.editions.reader.loading;

import android.os.Handler;
import android.os.Looper;

import androidx.core.util.AtomicFile;

import fi.selbenix.ads.AdManager;
import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;
import fi.selbenix.editions.reader.model.AdInfo;
import fi.selbenix.editions.reader.model.ContentData;
import fi.selbenix.editions.reader.model.Issue;
import fi.selbenix.editions.reader.model.IssueFileSource;
import fi.selbenix.editions.reader.model.Page;
import fi.selbenix.editions.reader.model.PageFileReference;
import fi.selbenix.editions.reader.model.PageOrientation;
import fi.selbenix.editions.reader.model.Size;
import fi.selbenix.editions.reader.model.Spread;
import fi.selbenix.editions.reader.model.Thumbnail;
import fi.selbenix.editions.reader.rendering.Operation;
import fi.selbenix.editions.reader.rendering.PageOrientationProcessOperation;
import fi.selbenix.editions.reader.rendering.RuleEngine;
import fi.selbenix.editions.reader.util.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 Schedules the processing operations of an issue onto the rule engine.
 */
class IssueProcessor implements Operation.Listener {

    /**
     * Partial issue JSON: read once when processing begins, and rewritten after each finished
     * operation so completed work is kept on disk.
     */
    private final File mPartialIssueJSONPath;
    private final File mIssueBasePath;
    /**
     * Tar archive indexed with the key and IV given to beginProcessing; every entry path in it
     * counts as a file ready for processing.
     */
    private final File mTarFile;
    private final File mAdsContainerDir;

    private final RuleEngine mRuleEngine;
    private final AdManager mAdManager;

    private Listener mListener;
    /**
     * Bound to the Looper of the thread that calls the constructor, so that thread must have a
     * Looper. Listener callbacks run on it, as do the ad loader's start and cancel and the JSON
     * serialization in didFinish.
     */
    private Handler mCallbackHandler;
    /**
     * A single thread, so every state change posted here runs in order and never overlaps another.
     */
    private Executor mInternalExecutor;

    /**
     * Volatile because these flags are read from the worker thread, the handler thread and the
     * threads that call cancel or the operation callbacks.
     */
    private volatile boolean mCancelled;
    private volatile boolean mDone;

    private Issue mIssue;
    private IssueFileSource mIssueFileSource;

    /**
     * Relative paths of files that are available: the tar entries plus every file found under the
     * issue base directory. Only contains() is used on it, so duplicates do no harm.
     */
    private ArrayList<String> mFilesReadyForProcessing;
    /**
     * Orientations with an unprocessed large image or unprocessed thumbnails that have not yet
     * left this list to become an operation.
     */
    private ArrayList<PageOrientation> mWaitingPageOrientations;
    /**
     * Orientations that have a content data path but no links yet; each leaves the list once its
     * content data file is available.
     */
    private ArrayList<PageOrientation> mWaitingLinkPageOrientations;
    /**
     * Orientations that are already fully processed and are waiting only for all their thumbnail
     * files to be present.
     */
    private ArrayList<PageOrientation> mWaitingPrerenderedThumbnails;
    /**
     * Unprocessed orientations of the first spread, which decide when the issue can be opened. It
     * stays null when nothing was waiting at gather time.
     */
    private ArrayList<PageOrientation> mRequiredProcessedPageOrientations;
    /**
     * Last processed count that was reported, so progress is only sent when the count changes.
     */
    private int mProcessedRequiredPageOrientationsCount;
    /**
     * Operations handed to the rule engine that have not yet finished or failed;
     * cancelOperationsAndAdLoading cancels them as a group.
     */
    private ArrayList<Operation> mOperations;

    /**
     * Ad orientations whose ad failed to load. They count as processed, and a non-empty set makes
     * success report unprocessed ad pages.
     */
    private HashSet<PageOrientation> mFailedAdPageOrientations;

    /**
     * These two counters only feed the progress log line in operationDidFinish.
     */
    private int mTotalUnprocessedPageOrientations;
    private int mTotalProcessedPageOrientations;

    private boolean mAllFilesHaveBeenAdded;
    private boolean mAdsHaveBeenLoaded;
    private AdLoader mAdLoader;

    private boolean mHasBegun;
    private boolean mDidFinish = false;
    /**
     * Guards issueIsReadyToBeOpened so the ready-to-open notice is sent once.
     */
    private boolean mHasNotifiedDelegateOfIssueReadyToBeOpened;
    private CommonBitmapManagerInfoLoadListener mCommonBitmapManagerInfoLoadListener;

    public IssueProcessor(AdManager adManager, File partialIssueJSONPath, File issueBasePath, File adsContainerDir, File tarFile, RuleEngine ruleEngine,
            CommonBitmapManagerInfoLoadListener commonBitmapManagerInfoLoadListener) {
        mAdManager = adManager;
        mPartialIssueJSONPath = partialIssueJSONPath;
        mIssueBasePath = issueBasePath;
        mRuleEngine = ruleEngine;
        mAdsContainerDir = adsContainerDir;
        mTarFile = tarFile;

        // Looper.myLooper() gives the calling thread's Looper; callbacks come back to this thread.
        mCallbackHandler = new Handler(Looper.myLooper());
        mInternalExecutor = Executors.newSingleThreadExecutor();

        mFilesReadyForProcessing = new ArrayList<>();
        mOperations = new ArrayList<>();
        mCommonBitmapManagerInfoLoadListener = commonBitmapManagerInfoLoadListener;
    }

    /**
     * Runs after serialization and before success is reported. Each non-ad orientation must have a
     * processed large image and processed thumbnails, and every thumbnail path must exist in the
     * file source. The first problem, or cancellation, returns false; a problem also reports the
     * failure through failedWithError.
     */
    private boolean assertIntegrity() {
        try {
            for (Page page : mIssue.getPages()) {
                if (mCancelled) {
                    return false;
                }

                for (PageOrientation pageOrientation : page.getPageOrientations()) {

                    if (page.isAdPage() || (page.isAdPage() && !page.isAdLoaded())) {
                        // Ad pages (either loaded or failed to load) does not have the rest of the file references
                        continue;
                    }

                    // Check that all processed things exist
                    if (!pageOrientation.isLargeImageProcessed()) {
                        failedWithError(new Exception("Large image not processed"));
                        return false;
                    }

                    if (!pageOrientation.areThumbnailsProcessed()) {
                        failedWithError(new Exception("Thumbnails not processed"));
                        return false;
                    }

                    // Portrait orientation with the landscape thumbnail layout may have no thumbnails
                    if (!(page.getSpread().getShouldUseLandscapeLayoutForThumbnails() &&
                            pageOrientation.getOrientation() == Orientation.PORTRAIT)
                            && pageOrientation.getThumbnails().size() <= 0) {
                        failedWithError(new Exception("Landscape thumbnails not processed"));
                        return false;
                    }
                    for (Thumbnail thumbnail : pageOrientation.getThumbnails()) {
                        String filePath = thumbnail.getFileReference().getFilePath();

                        if (filePath == null) {
                            failedWithError(new Exception("Thumbnail doesn't have file path"));
                            return false;
                        }

                        // fileExists goes through the issue file source, which covers both the
                        // base directory and the tar index.
                        if ((mIssueFileSource == null) || (!mIssueFileSource.fileExists(filePath))) {
                            failedWithError(new Exception("Thumbnail file doesn't exist: " + filePath));
                            return false;
                        }
                    }
                }
            }
        } catch (Exception exception) {
            Log.error("unexpected error from assertIntegrity", exception);
            failedWithError(new Exception(exception));
            return false;
        }

        return true;
    }

    /**
     * Runs on the worker. mAdLoader is cleared at once, so ad callbacks already queued fail their
     * identity check and are ignored. The loader itself is detached and cancelled on the handler
     * thread, where it was started.
     */
    private void cancelOperationsAndAdLoading() {
        if (mAdLoader != null) {
            final AdLoader adLoader = mAdLoader;
            mAdLoader = null;
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    adLoader.setListener(null);
                    adLoader.cancel();
                }
            });
        }
        // Clearing the list after cancelling leaves no pending operations for isDone to see.
        if (mOperations != null && !mOperations.isEmpty()) {
            for (Operation op : mOperations) {
                op.cancel();
            }
            mOperations.clear();
        }
    }

    private void checkForFinish() {
        Assertions.assertNotMainThread();

        if (isDone()) {
            didFinish();
        }
    }

    private void checkForStartingProcessing() {
        Assertions.assertNotMainThread();

        // check that the issue has been loaded
        if (!isReadyForProcessing()) {
            Log.warn("not ready for processing, pageOrientation not processed");
            return;
        }
        // An IllegalStateException from a missing issue file source, or any other error while
        // starting, becomes a processor failure.
        try {
            startProcessablePageOrientations();

            checkIsIssueReadyToBeOpened();

            checkForFinish();
        } catch (Exception e) {
            failedWithError(e);
        }
    }

    /**
     * Counts the required orientations that are handled and reports their share as progress. With
     * a null list the issue is ready at once. With an empty list the count stays 0, equal to its
     * initial value, so the progress division never runs.
     */
    private void checkIsIssueReadyToBeOpened() {
        Assertions.assertNotMainThread();

        if (mCancelled) return;
        if (!hasBegunProcessing()) {
            throw new IllegalStateException("Processor must have been started first");
        }
        if (mHasNotifiedDelegateOfIssueReadyToBeOpened) {
            // Already notified
            return;
        }

        boolean isReadyToBeOpened = true;
        if (mRequiredProcessedPageOrientations != null) {
            int processedPageOrientationCount = 0;
            for (PageOrientation pageOrientation : mRequiredProcessedPageOrientations) {
                Page page = pageOrientation.getPage();

                boolean processedOutputFiles = pageOrientation.isLargeImageProcessed() &&
                        pageOrientation.areThumbnailsProcessed();

                // Ad page orientations whose ad failed to load are counted as handled.
                boolean urlClickFailureOccurred = mFailedAdPageOrientations.contains(pageOrientation);

                // Trace of the cases: a regular page has a null ad ID, so it counts only when its
                // large image and thumbnails are processed. An ad page always counts, whether it
                // is loaded, pending or failed. Example: one unprocessed regular orientation plus
                // one ad orientation gives a count of 1 of 2, reported as progress 0.5.
                boolean processedOrFailedAd = !(page.getAdID() != null && !page.isAdLoaded() && !urlClickFailureOccurred);
                boolean isAd = page.getAdID() != null;
                if (processedOrFailedAd && !(processedOutputFiles || isAd) && !urlClickFailureOccurred) {
                    isReadyToBeOpened = false;
                } else {
                    processedPageOrientationCount += 1;
                }
            }

            if (mProcessedRequiredPageOrientationsCount != processedPageOrientationCount) {
                mProcessedRequiredPageOrientationsCount = processedPageOrientationCount;
                notifyOfProgress((float)processedPageOrientationCount / mRequiredProcessedPageOrientations.size());
            }
        }

        if (isReadyToBeOpened) {
            issueIsReadyToBeOpened();
        }
    }

    /**
     * Fills in thumbnail descriptors for waiting orientations that have none yet, so their paths
     * are known before files are matched and operations start.
     */
    private void createThumbnailSizes() {
        Assertions.assertNotMainThread();

        for (PageOrientation pageOrientation : mWaitingPageOrientations) {
            Assertions.assertTrue(!pageOrientation.areThumbnailsProcessed() || pageOrientation.getThumbnails().size() > 0);
            if (!pageOrientation.areThumbnailsProcessed() && pageOrientation.getThumbnails() == null) {
                pageOrientation.setThumbnails(createThumbnails(pageOrientation));
            }
        }

    }

    /**
     * Builds one thumbnail per image size after the first entry of the spread's size list, which
     * is skipped. Returns null when the spread gives no sizes.
     */
    private static ArrayList<Thumbnail> createThumbnails(PageOrientation pageOrientation) {
        ArrayList<Thumbnail> result = new ArrayList<>();
        Page page = pageOrientation.getPage();
        ArrayList<Size> allSizes = page.getSpread().allImageSizes(page, pageOrientation.getOrientation());

        if (allSizes == null) {
            Log.warn("allSizes is null.");
            return null;
        }

        List<Size> allThumbnailSizes = allSizes.subList(1, allSizes.size());

        for (Size size : allThumbnailSizes) {
            // Sizes must be whole numbers because they are written into the file name as integers.
            Assertions.assertTrue((int)size.width == size.width);
            Assertions.assertTrue((int)size.height == size.height);
            String fileName;
            String thumbnailFilePath;
            PageFileReference.PageFileReferenceType referenceType = PageFileReference.PageFileReferenceType.JPEG;
            String filePrefix;
            if (pageOrientation.getPage().isAdPage() || pageOrientation.getPageFileReference().getFilePath() == null) {
                // Ads won't have file reference
                filePrefix = "";
            } else {
                fileName = pageOrientation.getPageFileReference().getFilePath();
                File directory = new File(fileName).getParentFile();
                filePrefix = directory.getAbsolutePath();
            }

            // The page number is 1-based. Example: page index 0 at 200x300 gives
            // "thumb_1_<orientation>_200x300.<ext>", where <orientation> is the orientation's
            // string form in lowercase and <ext> comes from the JPEG reference type.
            thumbnailFilePath = String.format(Locale.US,
                    "thumb_%d_%s_%dx%d.%s",
                    page.getIndexInIssue() + 1, pageOrientation.getOrientation().toString().toLowerCase(Locale.US), (long)size.width, (long)size.height, referenceType.getFileExtension());
            // Ad pages, and pages without a file path, get the bare name. Other pages place the
            // thumbnail in the absolute parent directory of the page file.
            if (filePrefix.length() > 0) {
                thumbnailFilePath = filePrefix + File.separator + thumbnailFilePath;
            }

            fileName = thumbnailFilePath;
            PageFileReference fileReference = new PageFileReference();
            fileReference.setFilePath(fileName);
            fileReference.setType(referenceType);
            Thumbnail thumbnail = new Thumbnail();
            thumbnail.setFileReference(fileReference);
            thumbnail.setSize(size);
            result.add(thumbnail);
        }

        return result;
    }

    /**
     * On success, orientations of this ad that were parked as failed and lack thumbnails go back
     * to the waiting list, and their processed count is undone. Waiting pages of the ad are then
     * marked loaded. On failure, waiting orientations of the ad move to the failed set and count
     * as processed. Either way, scheduling, readiness and finish are checked again.
     */
    private void didEndLoadingAd(String adID, boolean success) {
        Assertions.assertNotMainThread();

        if (success) {
            // The loop runs over a clone because the set is changed inside it. Only ad
            // orientations enter this set, so getAdID() is not null here.
            for (PageOrientation pageOrientation : (Set<PageOrientation>)mFailedAdPageOrientations.clone()) {
                if (pageOrientation.getPage().getAdID().equals(adID) && !pageOrientation.areThumbnailsProcessed()) {
                    Assertions.assertTrue(!mWaitingPageOrientations.contains(pageOrientation));
                    Assertions.assertTrue(mFailedAdPageOrientations.contains(pageOrientation));
                    mWaitingPageOrientations.add(pageOrientation);
                    mFailedAdPageOrientations.remove(pageOrientation);
                    mTotalProcessedPageOrientations--;
                }
            }
            // Marking the page loaded is what lets startProcessablePageOrientations stop waiting
            // on it.
            for (PageOrientation pageOrientation : mWaitingPageOrientations) {
                if (pageOrientation.getPage().getAdID() != null && pageOrientation.getPage().getAdID().equals(adID) && !pageOrientation.getPage().isAdLoaded()) {
                    pageOrientation.getPage().setAdLoaded(true);
                }
            }
        } else {
            // The loop runs over a clone because waiting entries are removed inside it.
            for (PageOrientation pageOrientation : (ArrayList<PageOrientation>)mWaitingPageOrientations.clone()) {
                if (pageOrientation.getPage().getAdID() != null && pageOrientation.getPage().getAdID().equals(adID)) {
                    Assertions.assertTrue(mWaitingPageOrientations.contains(pageOrientation));
                    Assertions.assertTrue(!mFailedAdPageOrientations.contains(pageOrientation));
                    mFailedAdPageOrientations.add(pageOrientation);
                    mWaitingPageOrientations.remove(pageOrientation);
                    mTotalProcessedPageOrientations++;
                }
            }
        }

        try {
            startProcessablePageOrientations();
            checkIsIssueReadyToBeOpened();
            checkForFinish();
        } catch (Exception e) {
            failedWithError(e);
        }
    }

    /**
     * Runs only once. It re-evaluates readiness and reports full progress, then serializes the
     * issue on the handler thread. The bytes are handed back to the worker for the integrity check
     * and the success notice.
     */
    private void didFinish() {
        if(mDidFinish) {
            return;
        }

        mDidFinish = true;

        checkIsIssueReadyToBeOpened();

        notifyOfProgress(1.0F);
        Runnable r = new Runnable() {

            public void run() {
                if(!IssueProcessor.this.mCancelled) {
                    IssueProcessor.this.mIssue.setMandatoryPagesProcessed(true);
                    JSONObject jsonObject;
                    try {
                        jsonObject = IssueProcessor.this.mIssue.jsonRepresentation();
                    } catch (JSONException e) {
                        Log.error(e);
                        // Passed back to the worker because failedWithError asserts it is not on
                        // the main thread, and the handler thread may be the main thread.
                        IssueProcessor.this.mInternalExecutor.execute(new Runnable() {
                            public void run() {
                                IssueProcessor.this.failedWithError(new Exception(e));
                            }
                        });
                        return;
                    }

                    IssueProcessor.this.mInternalExecutor.execute(new Runnable() {
                        public void run() {
                            // getBytes() uses the platform default charset, which is UTF-8 on
                            // Android.
                            byte[] data = jsonObject.toString().getBytes();
                            IssueProcessor.this.succeededWithIssueDataRepresentation(IssueProcessor.this.mIssue, data);
                        }
                    });
                }
            }
        };
        this.mCallbackHandler.post(r);
    }

    /**
     * Ignored after cancellation. Setting mDone makes later operation and ad callbacks drop out
     * before everything in flight is cancelled.
     */
    private void failedWithError(Exception error) {
        Assertions.assertNotMainThread();

        if (mCancelled) {
            return;
        }
        mDone = true;
        cancelOperationsAndAdLoading();
        notifyFailedWithError(error);
    }

    /**
     * Called once, right after the issue loads; the assertions require fresh state. An orientation
     * can be in both the waiting list and the link list. The waiting list and the
     * prerendered-thumbnail list never share an entry, because their conditions are exact
     * opposites.
     */
    private void gatherPageOrientations() {
        Assertions.assertTrue(mWaitingPageOrientations == null);
        Assertions.assertTrue(mTotalUnprocessedPageOrientations == 0);

        ArrayList<PageOrientation> waitingPageOrientations = new ArrayList<>();
        ArrayList<PageOrientation> waitingLinkPageOrientations = new ArrayList<>();
        ArrayList<PageOrientation> waitingPrerenderedThumbnails = new ArrayList<>();
        for (Page page : mIssue.getPages()) {
            for (PageOrientation pageOrientation : page.getPageOrientations()) {
                if (!pageOrientation.isLargeImageProcessed() || !pageOrientation.areThumbnailsProcessed()) {
                    waitingPageOrientations.add(pageOrientation);
                }
                if (pageOrientation.getPageFileReference().getContentDataPath() != null &&
                        pageOrientation.getLinks() == null) {
                    waitingLinkPageOrientations.add(pageOrientation);
                }
                if (pageOrientation.isLargeImageProcessed() && pageOrientation.areThumbnailsProcessed()) {
                    waitingPrerenderedThumbnails.add(pageOrientation);
                }
            }
        }
        mWaitingPrerenderedThumbnails = waitingPrerenderedThumbnails;
        mWaitingPageOrientations = waitingPageOrientations;
        mWaitingLinkPageOrientations = waitingLinkPageOrientations;
        mTotalUnprocessedPageOrientations = waitingPageOrientations.size();

        // This will be a list of the ad page orientations whose ad failed to load
        mFailedAdPageOrientations = new HashSet<>();

        // When nothing needs processing, the required list stays null, so readiness does not
        // depend on it.
        if (mWaitingPageOrientations.size() == 0) {
            return;
        }

        ArrayList<PageOrientation> requiredPageOrientations = new ArrayList<>();
        // Only unprocessed orientations of the first spread must finish before opening. The issue
        // must have at least one spread.
        Spread firstSpread = mIssue.getSpreads().get(0);
        for (Page page: firstSpread.getPages()) {
            for (PageOrientation pageOrientation : page.getPageOrientations()) {
                if (!pageOrientation.isLargeImageProcessed() || !pageOrientation.areThumbnailsProcessed()) {
                    requiredPageOrientations.add(pageOrientation);
                }
            }
        }

        mRequiredProcessedPageOrientations = requiredPageOrientations;
        mProcessedRequiredPageOrientationsCount = 0;
        notifyOfProgress(0.0F);
    }

    /**
     * Finished means no pending operations, all three waiting lists empty, and the ad loading
     * done.
     */
    private boolean isDone() {
        boolean noOperationsPending = mOperations == null || mOperations.isEmpty();
        return (noOperationsPending && mWaitingPageOrientations.isEmpty() &&
                mWaitingPrerenderedThumbnails.isEmpty() && mAdsHaveBeenLoaded &&
                mWaitingLinkPageOrientations.isEmpty());
    }

    private boolean isReadyForProcessing() {
        return mIssue != null;
    }

    /**
     * The rule engine is told before the listener, and the flag stops a second notice.
     */
    private void issueIsReadyToBeOpened() {
        mIssue.setMandatoryPagesProcessed(true);
        mHasNotifiedDelegateOfIssueReadyToBeOpened = true;
        mRuleEngine.mandatoryPagesProcessed(mIssue.getID());
        notifyIssueIsReadyToBeOpened(mIssue);
    }

    /**
     * Like every notify method here, it posts to the handler and checks cancellation and the
     * listener again when the post runs. A cancel between posting and delivery therefore
     * suppresses the callback.
     */
    private void notifyDidSucceed(final Issue issue, final byte[] jsonData, final boolean hasUnprocessedAdPages) {
        mCallbackHandler.post(new Runnable() {
            public void run() {
                if(!IssueProcessor.this.shouldNotNotify()) {
                    IssueProcessor.this.mListener.onIssueProcessorSuccess(IssueProcessor.this, issue, jsonData, hasUnprocessedAdPages);
                }
            }
        });
    }

    private void notifyFailedWithError(final Exception exception) {
        mCallbackHandler.post(new Runnable() {
            public void run() {
                if(!IssueProcessor.this.shouldNotNotify()) {
                    IssueProcessor.this.mListener.onIssueProcessorFailure(IssueProcessor.this, exception);
                }
            }
        });
    }

    private void notifyIssueIsReadyToBeOpened(final Issue issue) {
        mCallbackHandler.post(new Runnable() {
            public void run() {
                if(!IssueProcessor.this.shouldNotNotify()) {
                    IssueProcessor.this.mListener.onIssueReadyToBeOpened(IssueProcessor.this, issue);
                }
            }
        });
    }

    private void notifyOfAdDownloadFinished() {
        mCallbackHandler.post(new Runnable() {
            public void run() {
                if(!IssueProcessor.this.shouldNotNotify()) {
                    IssueProcessor.this.mListener.onIssueProcessorAdDownloadFinish(IssueProcessor.this);
                }
            }
        });
    }

    private void notifyOfAdDownloadProgress(final long totalBytesWritten, final long totalBytesExpectedToWrite) {
        mCallbackHandler.post(new Runnable() {
            public void run() {
                if(!IssueProcessor.this.shouldNotNotify()) {
                    IssueProcessor.this.mListener.onIssueProcessorAdDownloadProgress(IssueProcessor.this, totalBytesWritten, totalBytesExpectedToWrite);
                }

            }
        });
    }

    private void notifyOfProgress(final float progress) {
        mCallbackHandler.post(new Runnable() {
            public void run() {
                if(!IssueProcessor.this.shouldNotNotify()) {
                    IssueProcessor.this.mListener.onIssueProcessorProcessingProgress(IssueProcessor.this, progress);
                }
            }
        });
    }

    /**
     * Adds files that already exist under the base directory, so previously extracted files count
     * as available.
     */
    private void readFilesAlreadyOnDisk() {
        readFilesAlreadyOnDiskInternal(mIssueBasePath, "");
    }

    /**
     * Recursive walk that records paths relative to the base directory, joined with the platform
     * separator. Example: base/pages/p1.jpg becomes "pages/p1.jpg". listFiles() returns null for a
     * non-directory or on an I/O error, and nothing is added then.
     */
    private void readFilesAlreadyOnDiskInternal(File baseDirectory, String path) {
        if (Log.isDebug()) {
            Log.debug("readFilesAlreadyOnDiskInternal, directory: " + baseDirectory + ", path: " + path);
        }

        File[] children = baseDirectory.listFiles();
        if (children != null) {
            for (File child : children) {
                String filePath;
                if (path.length() > 0) {
                    filePath = path + File.separator + child.getName();
                } else {
                    filePath = child.getName();
                }
                if (child.isDirectory()) {
                    readFilesAlreadyOnDiskInternal(child, filePath);
                } else if (child.isFile()) {
                    mFilesReadyForProcessing.add(filePath);
                }
            }
        }
    }

    private boolean shouldNotNotify() {
        return mCancelled || mListener == null;
    }

    /**
     * With no ad identifiers, ads count as loaded at once. Otherwise a loader is created whose
     * callbacks all move to the worker. Each callback is ignored if the processor is cancelled or
     * done, or if the loader is no longer the current one.
     */
    private void startLoadingAds() {
        ArrayList<String> adIdentifiers = mIssue.getAdIdentifiers();
        if (adIdentifiers == null || adIdentifiers.isEmpty()) {
            mAdsHaveBeenLoaded = true;
            notifyOfAdDownloadFinished();
            return;
        }

        mAdsHaveBeenLoaded = false;
        mAdLoader = new AdLoader(mAdManager);
        mAdLoader.setListener(new AdLoader.Listener() {

            public void onAdLoadFailed(AdLoader adLoader, final String identifier) {
                mInternalExecutor.execute(new Runnable() {
                    public void run() {
                        if (!mCancelled && !mDone && mAdLoader == adLoader) {
                            didEndLoadingAd(identifier, false);
                        }
                    }
                });
            }

            public void onAdLoaded(AdLoader adLoader, final String identifier) {
                mInternalExecutor.execute(new Runnable() {
                    public void run() {
                        if (!mCancelled && !mDone && mAdLoader == adLoader) {
                            didEndLoadingAd(identifier, true);
                        }
                    }
                });

            }

            public void onDownloadProgress(AdLoader adLoader, final long written, final long expectedToWrite) {
                mInternalExecutor.execute(new Runnable() {
                    public void run() {
                        if (!mCancelled && !mDone && mAdLoader == adLoader) {
                            // A percentage is computed only when the expected size is positive,
                            // with the multiply before the divide to keep integer precision.
                            // Example: 512 of 2048 gives 100*512/2048 = 25. Otherwise the value
                            // stays -1 and the log line has no percent.
                            long progress = -1;
                            String progressStr = "";
                            if (expectedToWrite > 0) {
                                progress = 100 * written / expectedToWrite;
                                progressStr = ", " + progress + "%";
                            }
                            Log.debug("onDownloadProgress " + written + "/" + expectedToWrite + progressStr);
                            notifyOfAdDownloadProgress(written, expectedToWrite);
                        }
                    }
                });

            }

            public void onFinished(AdLoader adLoader, boolean success) {
                mInternalExecutor.execute(new Runnable() {
                    public void run() {
                        if (!mCancelled && !mDone && mAdLoader == adLoader) {
                            Log.info("onFinished AdLoader");
                            // isDone requires this flag, so finishing can only happen after the
                            // loader reports completion.
                            mAdsHaveBeenLoaded = true;
                            notifyOfAdDownloadFinished();
                            checkIsIssueReadyToBeOpened();
                            checkForFinish();
                        }
                    }
                });
            }
        });
        // A preparation failure fails the whole processor, and no ads are queued.
        try {
            mAdLoader.prepareForLoadingAds(mAdsContainerDir);
        } catch(Exception e) {
            failedWithError(e);
            return;
        }
        for (String identifier : adIdentifiers) {
            // Every listed ad identifier must have ad info in the issue.
            AdInfo adInfo = mIssue.getAdInfo(identifier);
            mAdLoader.queueAd(adInfo.getIdentifier(), adInfo.getPackageURL(), adInfo.getByteSize());
        }
        // Started on the handler thread. The null check covers a cancellation that cleared the
        // loader before this post ran.
        mCallbackHandler.post(new Runnable() {
            public void run() {
                if (mAdLoader != null) {
                    mAdLoader.startLoading();
                }
            }
        });
    }

    /**
     * Makes three passes over the waiting lists, each removing the entries whose files are now
     * available. The last pass turns available, still unprocessed orientations into rule engine
     * operations.
     */
    private void startProcessablePageOrientations() {
        Assertions.assertNotMainThread();
        IssueFileSource issueFileSource = mIssue.getIssueFileSource();
        if (issueFileSource == null) {
            throw new IllegalStateException("Issue file source is null");
        }

        // When the content data file is available, it is parsed and attached. The orientation
        // leaves the list even if parsing returns null, so it is never retried.
        if (mWaitingLinkPageOrientations.size() > 0) {
            for (int i = 0; i < mWaitingLinkPageOrientations.size(); i++) {
                PageOrientation pageOrientation = mWaitingLinkPageOrientations.get(i);
                String path = pageOrientation.getPageFileReference().getContentDataPath();
                if (mFilesReadyForProcessing.contains(path)) {
                    InputStream contentDataInputStream = issueFileSource.fileStream(path);
                    ContentDataLoader loader = new ContentDataLoader();
                    ContentData contentData = loader.loadContentData(contentDataInputStream);
                    if (contentData != null) {
                        pageOrientation.setContentData(contentData);
                    }
                    // Stepping the index back after a removal keeps the next element from being
                    // skipped.
                    mWaitingLinkPageOrientations.remove(i);
                    i--;
                }
            }
        }

        // A prerendered orientation is settled when every one of its thumbnail files is available,
        // or when it has no thumbnails at all.
        if (mWaitingPrerenderedThumbnails.size() > 0) {
            for (int i = 0; i < mWaitingPrerenderedThumbnails.size(); i++) {
                PageOrientation pageOrientation = mWaitingPrerenderedThumbnails.get(i);
                ArrayList<Thumbnail> thumbnails = pageOrientation.getThumbnails();
                if (!thumbnails.isEmpty()) {
                    boolean allThumbnailsReady = true;
                    for (Thumbnail thumbnail: thumbnails) {
                        String path = thumbnail.getFileReference().getFilePath();
                        allThumbnailsReady = allThumbnailsReady && mFilesReadyForProcessing.contains(path);
                        if (!allThumbnailsReady) {
                            break;
                        }
                    }
                    if (allThumbnailsReady) {
                        mWaitingPrerenderedThumbnails.remove(i);
                        i--;
                    }
                } else {
                    mWaitingPrerenderedThumbnails.remove(i);
                    i--;
                }
            }
        }

        // Decides whether each waiting orientation's inputs are available. Ad pages wait until
        // their ad loads, and an UNKNOWN reference has nothing to wait for. MDF pages need the
        // MDF, bitmap store and text store files plus a loaded common bitmap manager. Any other
        // page needs its own file path.
        for (int i = 0; i < mWaitingPageOrientations.size(); i++) {
            PageOrientation pageOrientation = mWaitingPageOrientations.get(i);
            boolean waitingForFileToBeDownloaded = true;
            if (pageOrientation.getPage().getAdID() != null) {
                if (pageOrientation.getPage().isAdLoaded()) {
                    waitingForFileToBeDownloaded = false;
                }
            } else {
                if (pageOrientation.getPageFileReference().getType() == PageFileReference.PageFileReferenceType.UNKNOWN) {
                    // Nothing to process for an unknown file reference type
                    waitingForFileToBeDownloaded = false;
                } else {
                    if (pageOrientation.getPageFileReference().getType() == PageFileReference.PageFileReferenceType.MDF) {

                        String mdfFileName = pageOrientation.getPageFileReference().getMdfPath();
                        String bitmapStoreFileName = pageOrientation.getPageFileReference().getBitmapStorePath();
                        String textStoreFileName = pageOrientation.getPageFileReference().getTextStorePath();


                        Assertions.assertTrue(mCommonBitmapManagerInfoLoadListener != null);

                        waitingForFileToBeDownloaded = !mFilesReadyForProcessing.contains(mdfFileName) ||
                                  !mFilesReadyForProcessing.contains(bitmapStoreFileName) ||
                                !mFilesReadyForProcessing.contains(textStoreFileName) ||
                                !mCommonBitmapManagerInfoLoadListener.isCommonBitmapManagerLoaded();

                        pageOrientation.setLargeImageProcessed(true);
                    } else {

                        String path = pageOrientation.getPageFileReference().getFilePath();
                        waitingForFileToBeDownloaded = !mFilesReadyForProcessing.contains(path);

                        pageOrientation.setLargeImageProcessed(true);
                    }
                }
            }

            if (waitingForFileToBeDownloaded) {
                continue;
            }

            // Since we've determined that all the pageOrientation's files are already downloaded,
            // remove  the pageOrientation from awaiting files and start operations for processing the files.
            mWaitingPageOrientations.remove(i);
            i--;

            // Only still-unprocessed orientations get an operation. The operation is tracked so
            // that cancellation reaches it, and its callbacks return to this processor.
            if (!pageOrientation.isLargeImageProcessed() || !pageOrientation.areThumbnailsProcessed()) {
                Operation operation = new PageOrientationProcessOperation(pageOrientation);
                operation.setListener(this);
                mRuleEngine.addOperation(operation);
                mOperations.add(operation);
            }
        }
    }

    /**
     * Success is reported only if the integrity check passes; a failed check has already reported
     * its failure. Failed ads make the success notice say that ad pages remain unprocessed.
     */
    private void succeededWithIssueDataRepresentation(Issue data, byte[] representation) {
        Assertions.assertNotMainThread();

        boolean stillValid = assertIntegrity();
        if (mCancelled || !stillValid) {
            return;
        }

        boolean hasUnprocessedAdPages = false;
        if (mFailedAdPageOrientations.size() > 0) {
            hasUnprocessedAdPages = true;
        }

        this.mDone = true;
        notifyDidSucceed(data, representation, hasUnprocessedAdPages);
    }

    /**
     * Snapshot of the issue's current state. A serialization error only logs and skips the write.
     * AtomicFile replaces the file only in finishWrite, so an interrupted write leaves the
     * previous JSON in place.
     */
    private void writePartialJSONToDisk() {
        Assertions.assertNotMainThread();

        JSONObject jsonObject;
        try {
            jsonObject = mIssue.jsonRepresentation();
        } catch (JSONException e) {
            Log.error(e);
            return;
        }
        byte[] bytes = jsonObject.toString().getBytes();

        AtomicFile partialJSONFile = new AtomicFile(mPartialIssueJSONPath);
        FileOutputStream stream = null;
        try {
            stream = partialJSONFile.startWrite();
            stream.write(bytes);
            partialJSONFile.finishWrite(stream);
        } catch (IOException _e) {
            Log.error(_e);
            IOUtils.failSilently(partialJSONFile, stream);
        }
    }

    /**
     * Refused after cancel or completion, and when called again. The begun flag is set at once on
     * the caller's thread; all the remaining work runs on the worker.
     */
    public void beginProcessing(final String encryptionKey, final String encryptionIv) {
        if (mCancelled || mDone) {
            Log.warn("refusing to begin processing, cancelled: %s, done: %s", mCancelled, mDone);
            return;
        }
        if (hasBegunProcessing()) {
            Log.warn("processing already began.");
            return;
        }

        mHasBegun = true;
        mInternalExecutor.execute(new Runnable() {
            public void run() {
                // A null index means the archive could not be indexed with this key and IV, and
                // the processor fails.
                TarIndex tarIndex = TarIndex.Companion.create(mTarFile, encryptionKey, encryptionIv);

                if (tarIndex == null) {
                    failedWithError(new Exception("tar index could not be created"));
                    return;
                }

                for (TarIndex.Entry entry : tarIndex.getEntries().values()) {
                    mFilesReadyForProcessing.add(entry.getPath());
                }
                mAllFilesHaveBeenAdded = true;
                mIssueFileSource = new IssueFileSource(mIssueBasePath, tarIndex);

                try {
                    Issue issue = Issue.loadIssue(mPartialIssueJSONPath);
                    issue.setIssueFileSource(mIssueFileSource);
                    issue.setAdsContainerPath(mAdsContainerDir);

                    // Common bitmap info is loaded only for native render variant issues, and only
                    // when a listener for it was given.
                    if (issue.isNativeRenderVariant() && mCommonBitmapManagerInfoLoadListener != null) {
                        mCommonBitmapManagerInfoLoadListener.loadedCommonBitmapManagerInfoForIssue(issue);
                    }

                    mIssue = issue;
                    mRuleEngine.processingBegan(mIssue.getID());
                } catch (Exception exception) {
                    Log.error(exception);
                    failedWithError(new Exception(exception));
                    return;
                }
                gatherPageOrientations();

                startLoadingAds();
                // startLoadingAds may have failed through failedWithError, which sets mDone.
                if (mDone) {
                    return;
                }

                // Everything was already processed and no ads are pending, so the processor
                // finishes without scheduling anything.
                if (mWaitingPageOrientations.size() == 0 && mWaitingPrerenderedThumbnails.size() == 0 && mWaitingLinkPageOrientations.size() == 0 && mAdsHaveBeenLoaded) {
                    didFinish();
                    return;
                }

                // Thumbnail paths are set before the disk scan, and both happen before matching
                // files, so existing files and thumbnail names are known when scheduling starts.
                createThumbnailSizes();
                readFilesAlreadyOnDisk();

                if (!isReadyForProcessing()){
                    return;
                }

                checkForStartingProcessing();
            }
        });
    }

    /**
     * Acts only on the first call before completion. mHasBegun is reset, but beginProcessing still
     * refuses because of mCancelled. Operations and ad loading are cancelled on the worker.
     */
    public void cancel() {
        if (!mCancelled && !mDone) {
            mCancelled = true;
            mHasBegun = false;
            mInternalExecutor.execute(new Runnable() {
                public void run() {
                    cancelOperationsAndAdLoading();
                }
            });
        }
    }

    public boolean hasBegunProcessing() {
        return mHasBegun;
    }

    /**
     * Checked once on the calling thread and again on the worker. A failed operation counts as
     * processed; if it was not required, processing goes on, but a required failure fails the
     * whole issue.
     */
    public void operationDidFailWithError(final Operation operation, final Exception exception) {
        if (mCancelled || mDone) return;
        mInternalExecutor.execute(new Runnable() {
            public void run() {
                if (mCancelled) return;
                mOperations.remove(operation);
                mTotalProcessedPageOrientations++;

                if (!operation.isRequired()) {
                    checkForFinish();
                    return;
                }

                failedWithError(exception);
            }
        });
    }

    /**
     * After removing the operation and counting it, readiness and finish are checked. If work
     * remains, the partial JSON is saved; the next beginProcessing reloads it, so orientations
     * already processed are not queued again.
     */
    public void operationDidFinish(final Operation operation, Object context) {
        if (mCancelled || mDone) return;
        mInternalExecutor.execute(new Runnable() {
            public void run() {
                if (mCancelled) return;

                mOperations.remove(operation);
                mTotalProcessedPageOrientations++;

                checkIsIssueReadyToBeOpened();

                // Example: 3 of 12 orientations gives (int)(100.0f * 3 / 12) = 25%.
                Log.debug("Processing progress (all page orientations): " + mTotalProcessedPageOrientations + "/" + mTotalUnprocessedPageOrientations +
                                " (" + (int)(100.0f * mTotalProcessedPageOrientations / mTotalUnprocessedPageOrientations) + "%)");
                checkForFinish();

                if (!isDone()) {
                    writePartialJSONToDisk();
                }
            }
        });
    }

    /**
     * A null listener is allowed; notifications are then dropped.
     */
    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Every callback runs on the thread that constructed the processor. The success callback
     * receives the issue's JSON bytes and whether any ad pages failed to load.
     */
    public interface Listener {
        void onIssueProcessorAdDownloadFinish(IssueProcessor issueProcessor);

        void onIssueProcessorAdDownloadProgress(IssueProcessor issueProcessor, long totalDownloadedBytes, long totalExpectedBytes);

        void onIssueProcessorFailure(IssueProcessor issueProcessor, Exception exception);

        void onIssueProcessorProcessingProgress(IssueProcessor issueProcessor, float progress);

        void onIssueProcessorSuccess(IssueProcessor issueProcessor, Issue issue, byte[] bytes, boolean hasUnprocessedAdPages);

        void onIssueReadyToBeOpened(IssueProcessor issueProcessor, Issue issue);

    }
}
