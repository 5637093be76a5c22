package fi.selbenix.booklibraryui.books;

import androidx.annotation.Nullable;

/**
 * Gives the contents of a book's files by their path inside the book's directory.
 */
interface FileDataProvider {
    /**
     * Null when the file is missing or cannot be read.
     */
    @Nullable
    byte[] dataForFile(String relativePath);
}
