/*
 * Holds one page's layout for one orientation: its sizes, its file reference, its thumbnails and
 * the content data read later. The sizes, files and owning page are fixed at construction. The
 * processing flags, thumbnails and content data start empty and are set by callers as work
 * completes. The link and crossword getters read through the content data, so both return null
 * until setContentData is given a non-null value.
 */
package fi.selbenix.editions.reader.model;

import fi.selbenix.common.Orientation;
import fi.selbenix.editions.reader.crosswords.CrosswordsPageModel;

import java.util.ArrayList;

/**
 * One page as laid out for one device orientation: its size, its files, its thumbnails and, once
 * the content data is read, its links and crosswords.
 */
public class PageOrientation {
    private final Page mPage;
    private final Orientation mOrientation;
    private final Size mPageSize;
    /**
     * May be null; Page.maximumZoomedRenderSizeForOrientation then falls back to mPageSize.
     */
    private final Size mOriginalPageSize;
    private final PageFileReference mPageFileReference;
    /**
     * Both flags start false and change only through their setters.
     */
    private boolean mLargeImageProcessed;
    private boolean mThumbnailsProcessed;
    /**
     * Null until setThumbnails is called, not an empty list.
     */
    private ArrayList<Thumbnail> mThumbnails;
    private ContentData mContentData;

    public PageOrientation(Page page, Orientation orientation, Size pageSize, Size originalPageSize, PageFileReference pageFileReference) {
        mPage = page;
        mOrientation = orientation;
        mPageSize = pageSize;
        mOriginalPageSize = originalPageSize;
        mPageFileReference = pageFileReference;
    }

    public Page getPage() {
        return mPage;
    }

    public Orientation getOrientation() {
        return mOrientation;
    }

    public Size getPageSize() {
        return mPageSize;
    }

    public Size getOriginalPageSize() {
        return mOriginalPageSize;
    }

    public PageFileReference getPageFileReference() {
        return mPageFileReference;
    }

    public boolean isLargeImageProcessed() {
        return mLargeImageProcessed;
    }

    public void setLargeImageProcessed(boolean largeImageProcessed) {
        mLargeImageProcessed = largeImageProcessed;
    }

    public boolean areThumbnailsProcessed() {
        return mThumbnailsProcessed;
    }

    public void setThumbnailsProcessed(boolean thumbnailsProcessed) {
        mThumbnailsProcessed = thumbnailsProcessed;
    }

    public ArrayList<Thumbnail> getThumbnails() {
        return mThumbnails;
    }

    public void setThumbnails(ArrayList<Thumbnail> thumbnails) {
        mThumbnails = thumbnails;
    }

    /**
     * Null until the page's content data has been read.
     */
    public ArrayList<ContentDataLink> getLinks() {
        return mContentData == null ? null : mContentData.getLinks();
    }

    public CrosswordsPageModel getCrosswords() {
        // Same null rule as getLinks: with no content data there are no crosswords.
        return mContentData == null ? null : mContentData.getCrosswords();
    }

    public ContentData getContentData() {
        return mContentData;
    }

    public void setContentData(ContentData contentData) {
        mContentData = contentData;
    }
}
