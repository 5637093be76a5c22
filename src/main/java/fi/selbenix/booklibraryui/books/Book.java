/*
 * Models one library book: its saved metadata, how much of it is on disk, and any download in
 * progress. When a book is restored, loadState derives the disk state from a fresh loader.
 * startDownload or continueDownload then create a loader, and its callbacks move the disk state
 * and notify the single Listener. Only the loader held in mLoader may change state, so callbacks
 * from a cancelled or replaced loader are dropped. A listener must be set before a download
 * starts, and after invalidate the download and state methods assert they are not called.
 */
package fi.selbenix.booklibraryui.books;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Guid;
import fi.selbenix.common.Log;
import fi.selbenix.editions.reader.loading.CryptorDataProcessor;
import fi.selbenix.editions.reader.loading.DataProcessor;

import java.net.URL;

public class Book {

    /**
     * UNDOWNLOADED is also the fallback after a failed load and for partial data that cannot be
     * resumed.
     */
    public enum DiskState {
        UNDOWNLOADED,
        PARTIALLY_DOWNLOADED,
        DOWNLOADED,
    }

    public enum PresentationState {
        UNPRESENTABLE,
        PRESENTABLE,
    }

    /**
     * A snapshot of a loader's progress whose fields never change.
     */
    public static class LoadingState {
        private final long mBytesDownloaded;
        private final long mExpectedByteLength;

        public LoadingState(long bytesDownloaded, long expectedByteLength) {
            mBytesDownloaded = bytesDownloaded;
            mExpectedByteLength = expectedByteLength;
        }

        public long getBytesDownloaded() {
            return mBytesDownloaded;
        }

        public long getExpectedByteLength() {
            return mExpectedByteLength;
        }

        @Override
        public String toString() {
            // The percent is an integer: 512 of 2048 bytes gives "<LoadingState 512/2048, 25%>". A
            // length of 0 or less skips the division.
            String lengthDescription = this.getExpectedByteLength() > 0
                    ? ", " + ((this.getBytesDownloaded() * 100) / this.getExpectedByteLength()) + "%"
                    : ", unknown length";

            return "<LoadingState " + this.getBytesDownloaded() + "/" + this.getExpectedByteLength() + lengthDescription + ">";
        }
    }

    /**
     * Receives the book's state changes. A failed, stopped or succeeded load each ends with its
     * own callback, which comes after the generic change callbacks.
     */
    public interface Listener {

        void onChangedDiskState();

        void onChangedLoadingState();

        void onChangedPresentationState();

        void onFailedLoading(final Exception exception);

        void onStoppedLoading();

        void onSucceededLoading();
    }

    /* Static constants
     **************************************************************/

    static final String BOOK_READING_ACTIVITY_INTENT_GUID_KEY = "guid";

    /* Private member variables
     **************************************************************/

    @Nullable private Listener mListener;

    /**
     * Starts as UNDOWNLOADED and is replaced by loadState or by loader callbacks.
     */
    @NonNull
    private DiskState mDiskState;
    @NonNull private final PerBookFactory mFactory;
    @NonNull private final Metadata mMetadata;
    /**
     * Non-null only while a download runs; loader callbacks check their own loader against it.
     */
    @Nullable private Loader mLoader;
    /**
     * Set once by invalidate and never cleared.
     */
    private boolean mIsInvalidated;

    /* Constructors
     **************************************************************/

    public Book(@NonNull final Metadata metadata, @NonNull final PerBookFactory factory) {
        mMetadata = metadata;
        mFactory = factory;
        mDiskState = DiskState.UNDOWNLOADED;
    }

    /* Public methods
     **************************************************************/

    public boolean continueDownload(final String cryptoKey, final String cryptoIV) {
        return continueDownload(dataProcessorProvider(cryptoKey, cryptoIV));
    }

    /**
     * Requires a partial download with no loader running; the URL comes from metadata saved by
     * startDownload.
     */
    public boolean continueDownload(final DataProcessorProvider dataProcessorProvider) {
        Assertions.assertTrue(!mIsInvalidated);
        Assertions.assertTrue(mLoader == null);
        Assertions.assertTrue(DiskState.PARTIALLY_DOWNLOADED == mDiskState);

        URL url = mMetadata.getUrl();
        Assertions.assertTrue(url != null);
        // Without a saved URL nothing can be resumed, so the call returns false.
        if (url == null) {
            Log.error("No url, download hasn't been started?");
            return false;
        }

        return startOrContinueDownload(url, dataProcessorProvider);
    }

    public boolean startDownload(final URL url, final int version, final String cryptoKey, final String cryptoIV) {
        return startDownload(url, version, dataProcessorProvider(cryptoKey, cryptoIV));
    }

    public boolean startDownload(final URL url, final int version, final DataProcessorProvider dataProcessorProvider) {
        Assertions.assertTrue(!mIsInvalidated);
        Assertions.assertTrue(mLoader == null);
        Assertions.assertTrue(DiskState.UNDOWNLOADED == mDiskState);

        // URL and version are saved only once the loader has accepted the download, so a refused
        // start leaves the metadata unchanged.
        if (!startOrContinueDownload(url, dataProcessorProvider)) {
            return false;
        }

        mMetadata.setUrl(url);
        mMetadata.setArchiveVersion(version);
        saveMetadata();

        return true;
    }

    /**
     * Each dataProcessor() call builds a new AES PKCS5 decryptor from the given IV and key.
     */
    private DataProcessorProvider dataProcessorProvider(final String cryptoKey, final String cryptoIV) {
        return new DataProcessorProvider() {
            @Override
            public DataProcessor dataProcessor() {
                return CryptorDataProcessor.newAESPKCS5PaddingDecryptor(cryptoIV, cryptoKey);
            }
        };
    }

    @NonNull
    public DiskState getDiskState() {
        return mDiskState;
    }

    @Nullable
    public Listener getListener() {
        return mListener;
    }

    @Nullable
    public LoadingState getLoadingState() {
        Assertions.assertTrue(!mIsInvalidated);

        // Copied into a local so the null check and both reads use the same loader.
        Loader loader = mLoader;
        if (null == loader) {
            return null;
        } else {
            return new LoadingState(
                    loader.getBytesDownloaded(),
                    loader.getExpectedBytesToDownload()
            );
        }
    }

    @NonNull
    public PresentationState getPresentationState() {
        Assertions.assertTrue(!mIsInvalidated);

        // Only a full download can be presented; a partial one is UNPRESENTABLE.
        return (getDiskState() == DiskState.DOWNLOADED)
            ? PresentationState.PRESENTABLE
            : PresentationState.UNPRESENTABLE;
    }

    @Nullable
    public Integer getVersion() {
        // Null when no archive version is stored, as for a book whose download never started.
        if (!mMetadata.hasArchiveVersion()) {
            return null;
        }
        return mMetadata.getArchiveVersion();
    }

    @Nullable
    public Intent intentForReadingActivity(final Context context) {
        // Null for a book that is not fully downloaded; otherwise the intent carries the GUID as a
        // string under "guid".
        if (getPresentationState() != Book.PresentationState.PRESENTABLE) {
            return null;
        }

        Intent intent = new Intent(context, ReadingActivity.class);
        intent.putExtra(BOOK_READING_ACTIVITY_INTENT_GUID_KEY, getGuid().toString());
        return intent;
    }

    /**
     * mLoader is cleared after cancelling, so any late callback from the old loader fails the
     * identity check and is ignored.
     */
    public void invalidate() {
        mIsInvalidated = true;

        Loader loader = mLoader;
        if (loader != null) {
            loader.cancel();
            mLoader = null;
        }
    }

    /**
     * Throws IllegalStateException until a download has stored a URL in the metadata.
     */
    public ModelReader modelReader() {
        URL metadataUrl = mMetadata.getUrl();

        if (metadataUrl == null) {
            throw new IllegalStateException("Metadata URL is null");
        }

        return mFactory.newModelReader(metadataUrl);
    }

    /**
     * A loader state not matched below stays UNDOWNLOADED.
     */
    private DiskState diskState(@NonNull final Loader loader, @NonNull final Metadata metadata) {
        DiskState diskState = DiskState.UNDOWNLOADED;

        switch (loader.getStateOnDisk()) {
            case UNFINISHED_DOWNLOAD:
                diskState = DiskState.PARTIALLY_DOWNLOADED;
                break;

            case UNFINISHED_EXTRACTION:
                diskState = DiskState.PARTIALLY_DOWNLOADED;
                break;

            case DONE:
                diskState = DiskState.DOWNLOADED;
                break;
        }

        if (diskState == DiskState.PARTIALLY_DOWNLOADED && metadata.getUrl() == null) {

            // Without a URL the download cannot be continued, so treat the book as
            // undownloaded and let it be downloaded again.
            diskState = DiskState.UNDOWNLOADED;
        }

        return diskState;
    }

    @NonNull
    public Guid getGuid() {
        return mMetadata.getGuid();
    }

    /**
     * A temporary loader is used only to inspect the files and is not kept in mLoader. Every path
     * shown returns true.
     */
    public boolean loadState() {
        Assertions.assertTrue(!mIsInvalidated);

        Loader loader = mFactory.newLoader();
        loader.loadState();

        mDiskState = diskState(loader, mMetadata);
        // Leftover archive and extracted files are removed so the next startDownload begins from
        // nothing, including partial data whose URL was lost.
        if (mDiskState == DiskState.UNDOWNLOADED) {
            loader.removeDownloadedArchive();
            loader.removeExtractedArchive();
        }

        return true;
    }

    /**
     * The post helpers call the listener directly, so a listener must be set before any download
     * starts.
     */
    private void postOnChangedDiskState() {
        Assertions.assertTrue(mListener != null);

        mListener.onChangedDiskState();
    }

    private void postOnChangedLoadingState() {
        Assertions.assertTrue(mListener != null);

        mListener.onChangedLoadingState();
    }

    private void postOnChangedPresentationState() {
        Assertions.assertTrue(mListener != null);

        mListener.onChangedPresentationState();
    }

    private void postOnFailedLoading(final Exception exception) {
        Assertions.assertTrue(mListener != null);

        mListener.onFailedLoading(exception);
    }

    private void postOnStoppedLoading() {
        Assertions.assertTrue(mListener != null);

        mListener.onStoppedLoading();
    }

    private void postOnSucceededLoading() {
        Assertions.assertTrue(mListener != null);

        mListener.onSucceededLoading();
    }

    /**
     * Save failures are logged and swallowed, and startDownload still reports success.
     */
    private void saveMetadata() {
        try {
            mMetadata.save();
        } catch (Exception exception) {
            Log.error("Saving book metadata failed.", exception);
        }
    }

    public void setListener(@Nullable final Listener listener) {
        mListener = listener;
    }

    /**
     * Returns false without touching mLoader if the loader refuses to start.
     */
    private boolean startOrContinueDownload(final URL url, final DataProcessorProvider dataProcessorProvider) {
        Loader loader = mFactory.newLoader();
        if (!loader.startDownload(url, dataProcessorProvider)) {
            return false;
        }

        mLoader = loader;

        // Each callback first checks that this loader is still the current one, so events from a
        // stopped or replaced loader change nothing.
        loader.setListener(new Loader.Listener() {
            @Override
            public void onFailed(Exception exception) {
                if (mLoader != loader) {
                    return;
                }

                Log.error("Failed", exception);

                // A failure resets the book to UNDOWNLOADED and clears the loader before the
                // listener hears of it, so getLoadingState then returns null.
                mLoader = null;
                mDiskState = DiskState.UNDOWNLOADED;
                postOnChangedDiskState();
                postOnChangedLoadingState();
                postOnFailedLoading(exception);
            }

            @Override
            public void onProgress(long currentBytes, long expectedBytes) {
                if (mLoader != loader) {
                    return;
                }

                Log.verbose("Progressing " + (currentBytes + 1) + "/" + expectedBytes);

                // The disk-state callback fires only on the first progress event, while every
                // event fires a loading-state callback.
                if (mDiskState != Book.DiskState.PARTIALLY_DOWNLOADED) {
                    mDiskState = Book.DiskState.PARTIALLY_DOWNLOADED;
                    postOnChangedDiskState();
                }

                postOnChangedLoadingState();
            }

            @Override
            public void onSucceeded() {
                if (mLoader != loader) {
                    return;
                }

                // The loader is cleared before notifying, so the listener sees no loading state
                // and a PRESENTABLE book.
                mLoader = null;
                mDiskState = DiskState.DOWNLOADED;

                postOnChangedDiskState();
                postOnChangedPresentationState();
                postOnChangedLoadingState();
                postOnSucceededLoading();
            }
        });

        // Lets the listener show the new loading state right away, before any progress arrives.
        postOnChangedLoadingState();

        return true;
    }

    /**
     * Disk state is left as it is, so a PARTIALLY_DOWNLOADED book can be resumed with
     * continueDownload.
     */
    public void stopLoading() {
        Assertions.assertTrue(!mIsInvalidated);
        Assertions.assertTrue(mLoader != null);

        mLoader.cancel();
        mLoader = null;

        postOnChangedLoadingState();
        postOnStoppedLoading();
    }
}
