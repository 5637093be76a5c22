package fi.selbenix.booklibraryui.books.pipeline;

/**
 * What is known of a source file that may still be growing while it downloads.
 */
public class FileStatus {
    public long totalFileSize;
}
