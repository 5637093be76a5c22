/*
 * Immutable table-of-contents entry holding its text fields and the pages it spans, in the order
 * the JSON lists them.
 */
package fi.selbenix.editions.reader.model;

import java.util.List;

/**
 * One entry of the issue's table of contents.
 */
public class Article {
    private final String mTitle;
    private final String mAuthor;
    private final String mKicker;
    private final String mShortDescription;
    private final List<Page> mPages;

    public Article(String title, String author, String kicker, String shortDescription, List<Page> pages) {
        mTitle = title;
        mAuthor = author;
        mKicker = kicker;
        mShortDescription = shortDescription;
        mPages = pages;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getAuthor() {
        return mAuthor;
    }

    public String getKicker() {
        return mKicker;
    }

    public String getShortDescription() {
        return mShortDescription;
    }

    public List<Page> getPages() {
        return mPages;
    }

    /**
     * Throws on an empty page list; Issue only creates articles with at least one page.
     */
    public Page getFirstPage() {
        return mPages.get(0);
    }

    /**
     * Position of that page in the issue's page list, as Issue assigns it while reading.
     */
    public int getIndexOfFirstPage() {
        return getFirstPage().getIndexInIssue();
    }
}
