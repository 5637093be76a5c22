/*
 * Keeps the in-memory list of books, each stored in its own GUID-named directory under one books
 * directory, next to a shared reading-positions file. startLoadingBooksFromDisk scans that
 * directory on the file-system executor, deletes book directories that cannot be loaded and any
 * stray files, migrates and loads reading positions, then publishes the books and notifies
 * listeners on the main thread. Books cannot be created until that load has finished. Deleting a
 * book closes it, stops its loading and removes its directory in the background.
 */
package fi.selbenix.booklibraryui.books;

import fi.selbenix.booklibraryui.controllers.SyncedReadingPositionProvider;
import fi.selbenix.common.Assertions;
import fi.selbenix.common.Guid;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Library class holds a collection of books.
 * <br/>
 * It is responsible for
 * <ul>
 *     <li>Book loading from disk and deleting books</li>
 *     <li>Persistence for reading positions</li>
 *     <li>Reader UI event listeners</li>
 * </ul>
 */
public class Library
{
    public interface Listener
    {
        /**
         * Reports to the Listener on the main thread right after books have been loaded from disk.
         */
        void onLoadedBooksFromDisk();
    }

    private final File mBooksDirectory;
    private final File mDeletionTempDirectory;
    private final BookFactory mBookFactory;
    private final BookEventBroadcaster mBookEventBroadcaster;
    private final Executor mFileSystemExecutor;
    private final Executor mMainThreadExecutor;
    private final File mPositionsFile;
    private final ReadingPositionPersister mPositionPersister;

    /**
     * Filled once by the load on the main thread, then changed by createBook and deleteBook;
     * getBooks hands out copies.
     */
    private final ArrayList<Book> mBooks;
    private final ArrayList<Listener> mListeners;
    private final ReaderUiEventMultiListener mReaderUiEventListeners;

    /**
     * Set on the main thread just before the books are published; createBook refuses to run while
     * it is false.
     */
    private boolean mHasLoadedBooks;
    /**
     * Guards startLoadingBooksFromDisk so that the disk scan is queued at most once.
     */
    private boolean mHasStartedLoadingBooks;
    private SyncedReadingPositionProvider mSyncedReadingPositionProvider;

    public Library(
          final File booksDirectory,
          final File deletionTempDirectory,
          final BookFactory bookFactory,
          final Executor mainThreadExecutor,
          final Executor fileSystemExecutor,
          final BookEventBroadcaster bookEventBroadcaster
    )
    {
        mBooksDirectory = booksDirectory;
        mDeletionTempDirectory = deletionTempDirectory;
        mBookFactory = bookFactory;
        mFileSystemExecutor = fileSystemExecutor;
        mMainThreadExecutor = mainThreadExecutor;
        mBookEventBroadcaster = bookEventBroadcaster;

        // Lives inside the books directory itself, so loadBooks must whitelist it or it would be
        // deleted as an unknown file.
        mPositionsFile = new File(mBooksDirectory, "reading-positions.json");
        mPositionPersister = new ReadingPositionPersister(mPositionsFile, mainThreadExecutor, fileSystemExecutor);

        mBooks = new ArrayList<>();
        mListeners = new ArrayList<>();
        mReaderUiEventListeners = new ReaderUiEventMultiListener();

        mHasLoadedBooks = false;
        mHasStartedLoadingBooks = false;
    }

    private void deleteBookDirectoryInBackground(final File bookDirectory)
    {
        Helpers.deleteDirectoryInBackground(bookDirectory, mDeletionTempDirectory, mFileSystemExecutor);
    }

    private List<Listener> getListenersCopy()
    {
        return new ArrayList<>(mListeners);
    }

    /**
     * Runs on the file-system executor. Each subdirectory is handed to the book factory, and one
     * it cannot load is deleted in the background. Any plain file other than the positions file
     * and its backup is deleted at once. A missing or unreadable directory gives a null listing
     * and an empty result.
     */
    private List<Book> loadBooks(final File booksDirectory)
    {
        final ArrayList<Book> books = new ArrayList<>();

        final File[] files = booksDirectory.listFiles();
        if (files != null)
        {
            final ArrayList<File> validStuffInBooksDirectory = new ArrayList<>();
            validStuffInBooksDirectory.add(mPositionsFile);
            // AtomicFile's backup holds the positions while a write is under way; its next read
            // restores it.
            validStuffInBooksDirectory.add(new File(mPositionsFile.getPath() + ".bak"));
            for (final File file : files)
            {
                if (file.isDirectory())
                {
                    final Book book = mBookFactory.loadBook(file);
                    if (book != null)
                    {
                        books.add(book);
                    }
                    else
                    {
                        Log.warn("Error loading book from disk, deleting: " + file.getAbsolutePath());
                        deleteBookDirectoryInBackground(file); // didn't work, delete
                    }
                }
                else if (!validStuffInBooksDirectory.contains(file))
                {
                    Log.warn("Unknown file, deleting: " + file.getAbsolutePath() + ": " + file.length());
                    file.delete();
                }
            }
        }

        return books;
    }

    private void loadPersistedPositions(final List<Book> books)
    {
        // Reads and may rewrite position files, so it must not run on the main thread.
        Assertions.assertNotMainThread();

        final List<ReadingPositionPersister.BookInfo> bookInfos = new ArrayList<>();
        for (final Book book : books)
        {
            final Guid bookGuid = book.getGuid();
            // Each book directory's own reading-position.json path goes to the persister's
            // migration step, paired with the book's GUID, before the shared positions are loaded.
            final File oldPositionFile = new File(pathForGuid(book.getGuid()), "reading-position.json");
            bookInfos.add(new ReadingPositionPersister.BookInfo(bookGuid, oldPositionFile));
        }
        mPositionPersister.migrateReadingPositionsIfNeeded(bookInfos);

        mPositionPersister.loadPositions();
    }

    /**
     * Iterates over a copy, so a listener may add listeners during its callback without breaking
     * the loop.
     */
    private void postOnLoadedBooksFromDisk()
    {
        for (final Listener listener : getListenersCopy())
        {
            listener.onLoadedBooksFromDisk();
        }
    }

    public void addListener(final Listener listener)
    {
        // Duplicate registrations are ignored, so each listener is notified once per event.
        if (mListeners.contains(listener))
        {
            return;
        }
        mListeners.add(listener);
    }

    public void addReadingUiEventListener(final ReaderUiEventListener listener)
    {
        mReaderUiEventListeners.addListener(listener);
    }

    public void closeBookIfOpen()
    {
        mBookEventBroadcaster.sendCloseBook();
    }

    /**
     * Returns null if books have not finished loading, if the GUID is already present, or if the
     * book directory cannot be created; otherwise the new book is added to the list and returned.
     */
    public Book createBook(final Guid guid)
    {
        if (!mHasLoadedBooks)
        {
            Log.error("Cannot create books before has loaded books from disk");
            return null;
        }
        if (getBook(guid) != null)
        {
            Log.error("Book with guid '" + guid + "' exists already.");
            return null;
        }

        final File bookDirectory = pathForGuid(guid);
        // An existing directory is reused, and mkdirs is attempted only when it is missing.
        if (!bookDirectory.exists() && !bookDirectory.mkdirs()) // directory might be there already
        {
            return null;
        }

        final Book book = mBookFactory.newBook(guid, bookDirectory);
        mBooks.add(book);

        return book;
    }

    public void deleteBook(final Book book)
    {
        // The book must belong to this library. Closing is broadcast and loading is stopped before
        // the directory delete is queued; the book is then invalidated and dropped from the list.
        Assertions.assertTrue(mBooks.contains(book));
        mBookEventBroadcaster.sendCloseBook(book.getGuid());

        if (book.getLoadingState() != null)
        {
            book.stopLoading();
        }

        deleteBookDirectoryInBackground(pathForGuid(book.getGuid()));
        book.invalidate();
        mBooks.remove(book);
    }

    /**
     * Linear search by GUID equality; returns null when no book matches.
     */
    public Book getBook(final Guid guid)
    {
        for (final Book book : mBooks)
        {
            if (book.getGuid().equals(guid))
            {
                return book;
            }
        }
        return null;
    }

    public List<Book> getBooks()
    {
        return new ArrayList<>(mBooks);
    }

    public ReaderUiEventListener getReaderUiEventListener()
    {
        return mReaderUiEventListeners;
    }

    public ReadingPositionPersister getReadingPositionPersister()
    {
        return mPositionPersister;
    }

    public boolean hasLoadedBooksFromDisk()
    {
        return mHasLoadedBooks;
    }

    public File pathForGuid(final Guid guid)
    {
        return new File(mBooksDirectory, guid.toString());
    }

    public void readingPositionForBook(final Guid bookGuid, final ReadStoredPositionCallback onLoadComplete)
    {
        mPositionPersister.readStoredPosition(bookGuid, null, onLoadComplete);
    }

    public void readingPositionsForBook(final List<Guid> bookGuids, final ReadStoredPositionsCallback onLoadComplete)
    {
        mPositionPersister.readStoredPositions(bookGuids, onLoadComplete);
    }

    public void removeReadingUiEventListener(final ReaderUiEventListener listener)
    {
        mReaderUiEventListeners.removeListener(listener);
    }

    public void setAnalyticsExtraAttributes(final Map<String, Object> extraAttributes)
    {
        mReaderUiEventListeners.setAnalyticsExtraAttributes(extraAttributes);
    }

    public void setSyncedReadingPositionProvider(final SyncedReadingPositionProvider syncedReadingPositionProvider)
    {
        mSyncedReadingPositionProvider = syncedReadingPositionProvider;
    }

    /**
     * Only the first call does anything; later calls return at once, even while the first load is
     * still running.
     */
    public void startLoadingBooksFromDisk()
    {
        if (mHasStartedLoadingBooks)
        {
            return;
        }

        mHasStartedLoadingBooks = true;

        mFileSystemExecutor.execute(() ->
        {
            final List<Book> books = loadBooks(mBooksDirectory);
            // Positions are loaded in the same file-system task right after the scan, before the
            // books become visible.
            loadPersistedPositions(books);

            mMainThreadExecutor.execute(() ->
            {
                // The flag is set before listeners run, so a listener may already call createBook.
                mHasLoadedBooks = true;

                // mBooks must still be empty here, because createBook refuses to add books until
                // the flag above is set.
                Assertions.assertTrue(mBooks.isEmpty());
                mBooks.addAll(books);

                postOnLoadedBooksFromDisk();
            });
        });
    }

    public SyncedReadingPositionProvider syncedReadingPositionProvider()
    {
        return mSyncedReadingPositionProvider;
    }
}
