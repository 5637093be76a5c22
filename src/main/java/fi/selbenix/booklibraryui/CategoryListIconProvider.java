/*
 * Declares a single lookup from a category string to an int icon.
 */
package fi.selbenix.booklibraryui;

public interface CategoryListIconProvider {
    int iconForCategory(String category);
}
