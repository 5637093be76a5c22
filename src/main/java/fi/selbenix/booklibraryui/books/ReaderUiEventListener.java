/*
 * Declares the reader screen's events: presentation and dismissal, layout, font-size and theme
 * changes, page navigation, and opening or closing the table of contents. Each event is reported
 * together with the Activity and the Book involved.
 */
package fi.selbenix.booklibraryui.books;

import android.app.Activity;

public interface ReaderUiEventListener {

    public enum Orientation {
        PORTRAIT,
        LANDSCAPE
    }

    void onDismissed(Activity activity, Book book);
    void onFontSizeChanged(Activity activity, Book book, int fontSize);
    void onLayoutChanged(Activity activity, Book book, Orientation orientation, int width, int height);
    void onNavigatedToPage(Activity activity, Book book, int pageIndex, int pageCount);
    void onPresented(Activity activity, Book book, String pathToFontAssets, Orientation orientation);
    void onThemeChanged(Activity activity, Book book, String themeName);
    void onTocClosed(Activity activity, Book book);
    void onTocOpened(Activity activity, Book book);
}
