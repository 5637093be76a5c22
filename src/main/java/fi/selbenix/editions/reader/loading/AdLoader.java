/*
 * Drives one batch of ad loads through the ad manager and turns its reports into listener calls.
 * The caller queues ads after prepareForLoadingAds and then calls startLoading, which registers
 * with the manager and requests every ad not yet in the container. Each report settles one
 * identifier out of a pending set and adds that ad's size to the written total. When the set
 * empties, the loader unregisters and sends onFinished with whether every ad loaded.
 */
package fi.selbenix.editions.reader.loading;

import fi.selbenix.ads.AdManager;
import fi.selbenix.common.Log;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Loads the ad packages of an issue into its ads container through the ad manager, one report per
 * ad and one when all have ended.
 */
public class AdLoader implements AdManager.PersistentListener {
    public interface Listener {
        void onAdLoadFailed(AdLoader adLoader, String identifier);

        void onAdLoaded(AdLoader adLoader, String identifier);

        void onDownloadProgress(AdLoader adLoader, long written, long expectedToWrite);

        void onFinished(AdLoader adLoader, boolean success);
    }

    private static class QueuedAd {
        final String identifier;
        final URL packageURL;
        final long byteSize;

        QueuedAd(String identifier, URL packageURL, long byteSize) {
            this.identifier = identifier;
            this.packageURL = packageURL;
            this.byteSize = byteSize;
        }
    }

    private final AdManager mAdManager;
    private final List<QueuedAd> mQueue = new ArrayList<>();
    /**
     * Identifiers still awaiting a report; a duplicate identifier is pending only once, so one
     * report settles it.
     */
    private final Set<String> mPending = new HashSet<>();
    private File mContainer;
    private Listener mListener;
    /**
     * Sum of the sizes of settled ads, failed ones included; with sizes 100 and 300 queued, one
     * success gives progress 100 of 400.
     */
    private long mWritten;
    private long mExpected;
    private boolean mAllSucceeded = true;
    /**
     * Set by cancel and by checkFinished; once true, every later report from the manager is
     * dropped.
     */
    private boolean mCancelled;

    public AdLoader(AdManager adManager) {
        mAdManager = adManager;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void prepareForLoadingAds(File container) throws IOException {
        if (!container.exists() && !container.mkdirs()) {
            throw new IOException("Cannot create ads container " + container);
        }
        mContainer = container;
    }

    public void queueAd(String identifier, URL packageURL, long byteSize) {
        mQueue.add(new QueuedAd(identifier, packageURL, byteSize));
        // A negative size counts as 0, so queuing 100 and -1 expects 100 bytes.
        mExpected += Math.max(byteSize, 0);
    }

    public void startLoading() {
        if (mContainer == null) {
            throw new IllegalStateException("prepareForLoadingAds must be called first");
        }
        // With nothing queued, the listener gets onFinished(true) at once and the manager is never
        // registered with.
        if (mQueue.isEmpty()) {
            finish();
            return;
        }
        mAdManager.addPersistentListener(this);
        // Every identifier is made pending before any load starts, because an ad already present
        // is reported synchronously below and would otherwise empty the set and finish early.
        for (QueuedAd ad : mQueue) {
            mPending.add(ad.identifier);
        }
        for (QueuedAd ad : mQueue) {
            if (mAdManager.hasLoadedAd(ad.identifier, mContainer)) {
                onLoaded(ad.identifier, mContainer);
            } else {
                mAdManager.loadAd(ad.identifier, ad.packageURL, ad.byteSize, mContainer);
            }
        }
    }

    /**
     * Later reports of the ad manager are ignored.
     */
    public void cancel() {
        mCancelled = true;
        mAdManager.removePersistentListener(this);
    }

    @Override public void onLoaded(String identifier, File container) {
        // Drops reports that come after cancelling, that are for another container, or whose
        // identifier is not pending or already settled, so each ad is reported at most once.
        if (mCancelled || !container.equals(mContainer) || !mPending.remove(identifier)) {
            return;
        }
        mWritten += sizeOf(identifier);
        if (mListener != null) {
            mListener.onAdLoaded(this, identifier);
            // Progress is sent only for loaded ads; a failure adds to the written total without a
            // progress call.
            mListener.onDownloadProgress(this, mWritten, mExpected);
        }
        checkFinished();
    }

    @Override public void onLoadFailed(String identifier, File container) {
        if (mCancelled || !container.equals(mContainer) || !mPending.remove(identifier)) {
            return;
        }
        Log.warn("Ad " + identifier + " failed to load");
        mAllSucceeded = false;
        mWritten += sizeOf(identifier);
        if (mListener != null) {
            mListener.onAdLoadFailed(this, identifier);
        }
        checkFinished();
    }

    private long sizeOf(String identifier) {
        for (QueuedAd ad : mQueue) {
            if (ad.identifier.equals(identifier)) {
                return Math.max(ad.byteSize, 0);
            }
        }
        return 0;
    }

    private void checkFinished() {
        if (mPending.isEmpty()) {
            // Marks the loader done so that reports arriving after the finish are ignored.
            mCancelled = true;
            mAdManager.removePersistentListener(this);
            finish();
        }
    }

    private void finish() {
        if (mListener != null) {
            mListener.onFinished(this, mAllSucceeded);
        }
    }
}
