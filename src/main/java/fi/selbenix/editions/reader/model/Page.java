/*
 * Holds one page of an issue: its identity, its ad state and its layouts per orientation, with
 * back references to the issue and spread that own it. getPageOrientation picks a layout by
 * orientation, and maximumZoomedRenderSizeForOrientation builds on it to size a zoomed rendering.
 * The issue and spread links are set afterwards through package-private setters, and Spread's
 * constructor sets the spread. The render size is capped by the issue only once the issue is set.
 */
package fi.selbenix.editions.reader.model;

import fi.selbenix.common.IntSize;
import fi.selbenix.common.Orientation;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of an issue. An ad page has an ad identifier instead of content files.
 */
public class Page {
    private final String mGuid;
    /**
     * Position in the issue's page list; IssueViewModel uses it directly as an index into its own
     * page list.
     */
    private final int mIndexInIssue;
    private final String mTitle;
    private final String mKicker;
    private final String mAnalyticsID;
    private final boolean mNoAdsAfter;
    /**
     * Null for a content page; any non-null value makes isAdPage true.
     */
    private final String mAdID;
    private boolean mAdLoaded;
    /**
     * Returned live by getPageOrientations, so callers fill it after construction.
     */
    private final List<PageOrientation> mPageOrientations = new ArrayList<>();
    private Issue mIssue;
    private Spread mSpread;

    public Page(String guid, int indexInIssue, String title, String kicker, String analyticsID, boolean noAdsAfter, String adID, boolean adLoaded) {
        mGuid = guid;
        mIndexInIssue = indexInIssue;
        mTitle = title;
        mKicker = kicker;
        mAnalyticsID = analyticsID;
        mNoAdsAfter = noAdsAfter;
        mAdID = adID;
        mAdLoaded = adLoaded;
    }

    public String getGuid() {
        return mGuid;
    }

    public int getIndexInIssue() {
        return mIndexInIssue;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getKicker() {
        return mKicker;
    }

    public String getAnalyticsID() {
        return mAnalyticsID;
    }

    public boolean isNoAdsAfter() {
        return mNoAdsAfter;
    }

    public String getAdID() {
        return mAdID;
    }

    public boolean isAdPage() {
        return mAdID != null;
    }

    public boolean isAdLoaded() {
        return mAdLoaded;
    }

    public void setAdLoaded(boolean adLoaded) {
        mAdLoaded = adLoaded;
    }

    public List<PageOrientation> getPageOrientations() {
        return mPageOrientations;
    }

    /**
     * The page's layout in the given orientation, or in its only orientation when it has one.
     */
    public PageOrientation getPageOrientation(Orientation orientation) {
        // The first layout whose orientation matches wins; later layouts with the same orientation
        // are never returned.
        for (PageOrientation pageOrientation : mPageOrientations) {
            if (pageOrientation.getOrientation() == orientation) {
                return pageOrientation;
            }
        }
        // With no match, the first layout stands in whatever its orientation; an empty list gives
        // null.
        return mPageOrientations.isEmpty() ? null : mPageOrientations.get(0);
    }

    public Issue getIssue() {
        return mIssue;
    }

    void setIssue(Issue issue) {
        mIssue = issue;
    }

    public Spread getSpread() {
        return mSpread;
    }

    void setSpread(Spread spread) {
        mSpread = spread;
    }

    /**
     * The largest size worth rendering: the page size scaled by the zoom factor, kept within the
     * issue's maximum zoom.
     */
    public IntSize maximumZoomedRenderSizeForOrientation(Orientation orientation, float zoomFactor) {
        PageOrientation pageOrientation = getPageOrientation(orientation);
        Size size = pageOrientation.getOriginalPageSize() != null ? pageOrientation.getOriginalPageSize() : pageOrientation.getPageSize();
        // Without an issue the zoom factor is used uncapped. Example: a 1000x1400 page with zoom 3
        // and an issue maximum of 2 gives zoom 2 and 2000x2800.
        float zoom = Math.min(zoomFactor, mIssue != null ? mIssue.getMaximumZoomFactor() : zoomFactor);
        return new IntSize(Math.round(size.width * zoom), Math.round(size.height * zoom));
    }

    @Override public String toString() {
        return "Page{" + mIndexInIssue + ", " + mGuid + "}";
    }
}
