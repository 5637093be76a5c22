/*
 * Loads a book's extracted contents into a ReadingContext and returns its info, its table of
 * contents and a Layouter. startLoadingModel reads three data files through a decrypting provider
 * on the file-system executor and builds the native structures on the background executor. It then
 * delivers a LoadingResult, or null on failure, to the callbacks through the main-thread executor.
 */
package fi.selbenix.booklibraryui.books;

import java.io.File;
import java.util.concurrent.Executor;

/**
 * Loads the layout of one book.
 */
/*pkg*/ class ModelReader {

    /**
     * Immutable bundle delivered on success. startLoadingModel passes the same Layouter both as
     * the layouter and as the position converter.
     */
    public static class LoadingResult {

        private final Layouter mLayouter;
        private final Toc mToc;
        private final PositionConverter mPositionConverter;
        private final BookInfo mBookInfo;

        public LoadingResult(BookInfo bookInfo, Layouter layouter, Toc toc, PositionConverter positionConverter) {
            mBookInfo = bookInfo;
            mLayouter = layouter;
            mToc = toc;
            mPositionConverter = positionConverter;
        }

        public BookInfo getBookInfo() {
            return mBookInfo;
        }

        public Layouter getLayouter() {
            return mLayouter;
        }

        public PositionConverter getPositionConverter() {
            return mPositionConverter;
        }

        public Toc getToc() {
            return mToc;
        }
    }

    /**
     * onLoaded runs on the main-thread executor and receives null when loading failed.
     */
    public interface LoadingCallbacks {
        void onLoaded(LoadingResult loadingResult);
    }

    private final File mBookContentsDir;
    private final Executor mBackgroundThreadExecutor;
    private final DataProcessorProvider mDecryptorProvider;
    private final Executor mFileSystemExecutor;
    private final Executor mMainThreadExecutor;

    public ModelReader(File unzippedBookContentsDir,
                       DataProcessorProvider decryptorProvider,
                       Executor mainThreadExecutor,
                       Executor fileSystemExecutor,
                       Executor backgroundThreadExecutor) {
        mBookContentsDir = unzippedBookContentsDir;
        mDecryptorProvider = decryptorProvider;
        mMainThreadExecutor = mainThreadExecutor;
        mFileSystemExecutor = fileSystemExecutor;
        mBackgroundThreadExecutor = backgroundThreadExecutor;
    }

    /**
     * Returns null when any of the three buffers is null or empty, or when native initialization
     * yields no context, so the caller handles every one of these failures the same way.
     */
    private ReadingContext initializeReadingContext(
            FileDataProviderBasedAssetProvider assetProvider,
            byte[] jsonData,
            byte[] textData,
            byte[] bitmapData,
            float displayDpiScale) {
        if (jsonData == null || jsonData.length == 0) {
            return null;
        }
        if (textData == null || textData.length == 0) {
            return null;
        }
        if (bitmapData == null || bitmapData.length == 0) {
            return null;
        }

        ReadingContext readingContext = new ReadingContext();
        boolean didInitialize = readingContext.initialize(assetProvider, jsonData, textData, bitmapData, displayDpiScale);
        if (!didInitialize) {
            return null;
        }

        return readingContext;
    }

    private void postLoadingComplete(LoadingResult loadingResult, LoadingCallbacks loadingCallbacks) {
        // Both the success and the failure path end here, so the callbacks run through the
        // main-thread executor whichever way loading went.
        mMainThreadExecutor.execute(() -> loadingCallbacks.onLoaded(loadingResult));
    }

    private void postLoadingFailed(LoadingCallbacks loadingCallbacks) {
        postLoadingComplete(null, loadingCallbacks);
    }

    private void postLoadingSucceeded(LoadingResult loadingResult, LoadingCallbacks loadingCallbacks) {
        postLoadingComplete(loadingResult, loadingCallbacks);
    }

    public void startLoadingModel(final float displayDpiScale, final LoadingCallbacks callbacks) {
        mFileSystemExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Disk reads are wrapped in decryption, so the book files and the assets below are
                // read through the decryptor; assets are looked up under "assets".
                DiskFileDataProvider diskFileDataProvider = new DiskFileDataProvider(mBookContentsDir);
                FileDataProvider fileDataProvider = new DecryptingFileDataProvider(
                        diskFileDataProvider,
                        mDecryptorProvider);
                final FileDataProviderBasedAssetProvider assetProvider = new FileDataProviderBasedAssetProvider(
                        fileDataProvider,
                        "assets");
                // These are read on the file-system thread and checked on the background thread in
                // initializeReadingContext, where null or empty data fails the load.
                final byte[] jsonData = fileDataProvider.dataForFile("book.book");
                final byte[] textData = fileDataProvider.dataForFile("book.text");
                final byte[] bitmapData = fileDataProvider.dataForFile("book.bitmap");

                mBackgroundThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        ReadingContext readingContext = initializeReadingContext(assetProvider, jsonData, textData, bitmapData, displayDpiScale);
                        if (readingContext == null) {
                            postLoadingFailed(callbacks);
                            return;
                        }

                        // A context that yields no book info or no table of contents also fails
                        // the load with a null result.
                        BookInfo bookInfo = readingContext.getBookInfo();
                        if (bookInfo == null) {
                            postLoadingFailed(callbacks);
                            return;
                        }

                        Toc toc = readingContext.getToc();
                        if (toc == null) {
                            postLoadingFailed(callbacks);
                            return;
                        }

                        // The Layouter is built from the ReadingContext and both executors, and it
                        // also serves as the result's position converter.
                        Layouter layouter = new Layouter(readingContext, mMainThreadExecutor, mBackgroundThreadExecutor, displayDpiScale);
                        LoadingResult loadingResult = new LoadingResult(bookInfo, layouter, toc, layouter);
                        postLoadingSucceeded(loadingResult, callbacks);
                    }
                });
            }
        });
    }
}
