/*
 * Holds one book's archive file, contents directory, download queue, cryptor providers and
 * executors, and passes them into each loader or model reader it makes, so both work on the same
 * paths. The loader gets the encryptor provider as it is, with the main-thread and file-system
 * executors. The model reader gets a decryptor provider bound to the book's URL and all three
 * executors.
 */
package fi.selbenix.booklibraryui.books;

import androidx.annotation.NonNull;

import fi.selbenix.common.interfaces.IUrlDownloadQueue;

import java.io.File;
import java.net.URL;
import java.util.concurrent.Executor;

/**
 * Makes the loader and the model reader of one book, which share its archive and contents paths.
 */
class PerBookFactory {
    @NonNull private final File mArchiveFile;
    @NonNull private final File mContentsDirectory;
    @NonNull private final IUrlDownloadQueue mUrlDownloadQueue;
    @NonNull private final DRMCryptorProvider mEncryptorProvider;
    /**
     * Resolved on each call of newModelReader, so each model reader decrypts with the key bound to
     * the URL it is given.
     */
    @NonNull private final DRMCryptorProvider mDecryptorProvider;
    @NonNull private final Executor mMainThreadExecutor;
    @NonNull private final Executor mFileSystemExecutor;
    @NonNull private final Executor mBackgroundThreadExecutor;

    public PerBookFactory(@NonNull File archiveFile, @NonNull File contentsDirectory,
                          @NonNull IUrlDownloadQueue urlDownloadQueue,
                          @NonNull DRMCryptorProvider encryptorProvider,
                          @NonNull DRMCryptorProvider decryptorProvider,
                          @NonNull Executor mainThreadExecutor,
                          @NonNull Executor fileSystemExecutor,
                          @NonNull Executor backgroundThreadExecutor) {
        mArchiveFile = archiveFile;
        mContentsDirectory = contentsDirectory;
        mUrlDownloadQueue = urlDownloadQueue;
        mEncryptorProvider = encryptorProvider;
        mDecryptorProvider = decryptorProvider;
        mMainThreadExecutor = mainThreadExecutor;
        mFileSystemExecutor = fileSystemExecutor;
        mBackgroundThreadExecutor = backgroundThreadExecutor;
    }

    @NonNull
    public Loader newLoader() {
        return new Loader(mArchiveFile, mContentsDirectory, mUrlDownloadQueue, mEncryptorProvider,
                mMainThreadExecutor, mFileSystemExecutor);
    }

    /**
     * Each call builds a new model reader and resolves the decryptor for the URL again.
     */
    @NonNull
    public ModelReader newModelReader(@NonNull URL url) {
        return new ModelReader(mContentsDirectory, mDecryptorProvider.provider(url),
                mMainThreadExecutor, mFileSystemExecutor, mBackgroundThreadExecutor);
    }
}
