/*
 * Creates Book objects that each live in their own directory, which holds a metadata file, a
 * download.archive file and a contents path. loadBook restores a saved book and runs its
 * loadState. newBook creates a book with fresh metadata. Every book shares the download queue,
 * executors and encryptor and decryptor providers passed in here.
 */
package fi.selbenix.booklibraryui.books;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.common.Guid;
import fi.selbenix.common.files.AtomicFileDataStore;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;

import java.io.File;
import java.util.concurrent.Executor;

class BookFactory {

    /* Member variables
     **************************************************************/

    @NonNull private final Executor mBackgroundThreadExecutor;
    @NonNull private final DRMCryptorProvider mExtractedFileDecryptorProvider;
    @NonNull private final DRMCryptorProvider mExtractedFileEncryptorProvider;
    @NonNull private final Executor mFileSystemExecutor;
    @NonNull private final Executor mMainThreadExecutor;
    @NonNull private final IUrlDownloadQueue mUrlDownloadQueue;

    /* Constructors
     **************************************************************/

    public BookFactory(@NonNull final IUrlDownloadQueue urlDownloadQueue, @NonNull final Executor mainThreadExecutor, @NonNull final Executor fileSystemExecutor, @NonNull final Executor backgroundThreadExecutor, @NonNull final DRMCryptorProvider extractedFileEncryptorProvider, @NonNull final DRMCryptorProvider extractedFileDecryptorProvider) {
        mUrlDownloadQueue = urlDownloadQueue;
        mMainThreadExecutor = mainThreadExecutor;
        mFileSystemExecutor = fileSystemExecutor;
        mBackgroundThreadExecutor = backgroundThreadExecutor;
        mExtractedFileEncryptorProvider = extractedFileEncryptorProvider;
        mExtractedFileDecryptorProvider = extractedFileDecryptorProvider;
    }

    /* PerBookFactory construction
     **************************************************************/

    @NonNull
    private static AtomicFileDataStore newAtomicFileDataStore(@NonNull final File directory) {
        File metadataFile = new File(directory, "metadata");
        return new AtomicFileDataStore(metadataFile);
    }

    @NonNull
    private PerBookFactory newPerBookFactory(@NonNull final File directory) {
        // Two File arguments come first; swapping them would put the download archive where the
        // contents belong.
        return new PerBookFactory(new File(directory, "download.archive"),
                new File(directory, "contents"),
                mUrlDownloadQueue,
                mExtractedFileEncryptorProvider,
                mExtractedFileDecryptorProvider,
                mMainThreadExecutor,
                mFileSystemExecutor,
                mBackgroundThreadExecutor);
    }

    /* Book construction
     **************************************************************/

    @Nullable
    public Book loadBook(@NonNull final File directory) {
        // A null result means the directory yields no metadata, and then no Book is created.
        Metadata metadata = Metadata.loadFromFile(newAtomicFileDataStore(directory));
        if (metadata == null) {
            return null;
        }

        Book book = new Book(metadata, newPerBookFactory(directory));
        // loadState may delete leftover archive files when the book turns out to be undownloaded.
        if (!book.loadState()) {
            return null;
        }

        return book;
    }

    @NonNull
    public Book newBook(@NonNull final Guid guid, @NonNull final File directory) {
        AtomicFileDataStore dataStore = newAtomicFileDataStore(directory);
        // This method saves nothing itself; Book.startDownload is what saves the metadata.
        Metadata metadata = new Metadata(guid, dataStore);

        // loadState is not called, so the book starts as UNDOWNLOADED.
        Book book = new Book(metadata, newPerBookFactory(directory));

        return book;
    }
}
