package fi.selbenix.booklibraryui.books;

import android.content.Context;

import androidx.annotation.Nullable;

import fi.selbenix.common.Guid;

/**
 * Tells the open readers to close a book, or all books. Readers listen through a
 * {@link BookEventReceiver}; the events stay inside this process.
 */
class BookEventBroadcaster {
    public BookEventBroadcaster(Context context) {
    }

    /**
     * Closes every open book.
     */
    public void sendCloseBook() {
        sendCloseBook(null);
    }

    public void sendCloseBook(@Nullable Guid guid) {
        BookEventReceiver.deliverCloseBook(guid);
    }
}
