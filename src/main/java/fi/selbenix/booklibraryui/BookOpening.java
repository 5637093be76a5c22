package fi.selbenix.booklibraryui;

import fi.selbenix.booklibraryui.library.Book;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public interface BookOpening {
    /**
     * The completion handler receives the policy that decides whether the book opens.
     */
    void onWillOpenBook(Book book, BookOpeningPolicy policy, Function1<? super BookOpeningPolicy, Unit> completionHandler);
    void onDidOpenBook(Book book, BookType bookType);
}
