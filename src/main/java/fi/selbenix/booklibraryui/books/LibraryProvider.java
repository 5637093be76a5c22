/*
 * Holds the single process-wide Library. initializeLibrary builds it from the app context: it
 * prepares the books and deletion-temp directories, takes the executors from the shared pool, and
 * wires a download queue, DRM-backed extracted-file encryptor and decryptor providers, and a book
 * event broadcaster into the factory and the library. getInstance throws until that has run.
 */
package fi.selbenix.booklibraryui.books;

import android.content.Context;

import fi.selbenix.ads.AdManager;
import fi.selbenix.common.Assertions;
import fi.selbenix.common.ExecutorPool;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.urldownload.URLDownloadQueue;

import java.io.File;
import java.util.concurrent.Executor;

/**
 * Provides access to a main Library instance, which contains books added to the app.
 */
public class LibraryProvider
{
    /**
     * Written only by setInstance and never cleared, so initialization can succeed at most once
     * per process.
     */
    private static Library stInstance;

    /**
     * If initializeLibrary() has not been called, throws an IllegalStateException.
     * @return instance
     */
    public static Library getInstance()
    {
        if (stInstance == null)
        {
            throw new IllegalStateException("Instance hasn't been set yet");
        }
        return stInstance;
    }

    /**
     * Initializes a new Library instance to the provider.
     * Throws an IllegalStateException if an instance exists already.
     * @param appContext Application context
     * @return The new Library instance
     */
    public static Library initializeLibrary(
            final Context appContext,
            final AdManager adManager
    )
    {
        final File booksDirectory = new File(appContext.getFilesDir(), "richie-books");
        final File deletionTempDirectory = new File(appContext.getCacheDir(), "richie-books-temp");
        // The temp directory is wiped and recreated on every initialization, so leftovers from
        // earlier deletions are removed at startup.
        Helpers.deleteDirectory(deletionTempDirectory);
        boolean directoryOk = true;
        if (!deletionTempDirectory.exists() && !deletionTempDirectory.mkdirs())
        {
            directoryOk = false;
        }
        // A failure is reported through both the assertion and the log.
        Assertions.assertTrue(directoryOk);
        if (!directoryOk)
        {
            Log.error("Couldn't create temp directory '" + deletionTempDirectory.getAbsolutePath() + "'.");
        }

        final DRM drm = new DRM(appContext);

        final ExecutorPool executorPool = ExecutorPool.INSTANCE;
        final Executor fileSystemExecutor = executorPool.getFsExecutor();
        final Executor backgroundExecutor = executorPool.getCpuExecutor();
        final URLDownloadQueue downloadQueue = new URLDownloadQueue("fi.selbenix.books.downloads",
                                                                    appContext,
                                                                    AdsPrivateApi.getAppdataNetworking(adManager));

        final Executor mainThreadExecutor = executorPool.getUiExecutor();
        final BookEventBroadcaster bookEventBroadcaster = new BookEventBroadcaster(appContext);

        // The DRM object supplies the encryptor and decryptor providers used for extracted book
        // files.
        final BookFactory bookFactory = new BookFactory(
                downloadQueue,
                mainThreadExecutor,
                fileSystemExecutor,
                backgroundExecutor,
                drm.extractedFileEncryptorProvider(),
                drm.extractedFileDecryptorProvider()
        );

        final Library instance = new Library(
                booksDirectory,
                deletionTempDirectory,
                bookFactory,
                mainThreadExecutor,
                fileSystemExecutor,
                bookEventBroadcaster
        );
        // Every library gets a billing analytics logger as a reading UI event listener.
        instance.addReadingUiEventListener(new BillingAnalyticsLogger(adManager));

        // A second call still deletes the temp directory and builds a complete new Library before
        // this throws IllegalStateException.
        setInstance(instance);
        return instance;
    }

    private static void setInstance(final Library instance)
    {
        if (stInstance != null)
        {
            throw new IllegalStateException("Library instance already exists");
        }
        stInstance = instance;
    }
}
