package fi.selbenix.booklibraryui;

import fi.selbenix.booklibraryui.library.Book;

import kotlin.jvm.functions.Function1;

public interface BookOpening {
    /**
     * The raw Function1 leaves the completion argument's type unchecked at compile time.
     */
    void onWillOpenBook(Book book, BookOpeningPolicy policy, Function1 completionHandler);
    void onDidOpenBook(Book book, BookType bookType);
}
