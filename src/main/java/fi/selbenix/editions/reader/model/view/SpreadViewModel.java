package fi.selbenix.editions.reader.model.view;

import fi.selbenix.editions.reader.model.Spread;

import java.util.List;

/**
 * The pages shown together, or one slot ad spread.
 */
public class SpreadViewModel {
    private final Spread mSpread;
    private final List<PageViewModel> mPages;
    private final boolean mCover;
    int mIndexInIssue;
    int mIndexOfPageBeforeSlotAd;

    SpreadViewModel(Spread spread, List<PageViewModel> pages, boolean cover) {
        mSpread = spread;
        mPages = pages;
        mCover = cover;
        for (PageViewModel page : pages) {
            page.mSpread = this;
        }
    }

    public Spread getSpread() {
        return mSpread;
    }

    public List<PageViewModel> getPages() {
        return mPages;
    }

    public PageViewModel getFirstPage() {
        return mPages.get(0);
    }

    public PageViewModel getLastPage() {
        return mPages.get(mPages.size() - 1);
    }

    /**
     * The left page: the first of two, or a lone page other than the cover.
     */
    public PageViewModel getLeftPage() {
        return (mPages.size() == 2 || !mCover) ? mPages.get(0) : null;
    }

    /**
     * The right page: the second of two, or the cover alone.
     */
    public PageViewModel getRightPage() {
        if (mPages.size() == 2) {
            return mPages.get(1);
        }
        return mCover ? mPages.get(0) : null;
    }

    public int getIndexInIssue() {
        return mIndexInIssue;
    }

    int getIndexOfPageBeforeSlotAd() {
        return mIndexOfPageBeforeSlotAd;
    }

    public boolean isSlotAdSpread() {
        return mSpread == null;
    }

    public boolean getShouldUseLandscapeLayoutForThumbnails() {
        return mSpread != null && mSpread.getShouldUseLandscapeLayoutForThumbnails();
    }

    /**
     * True when the publisher wants no ad after this spread.
     */
    public boolean noAdsAfter() {
        return isSlotAdSpread() || getLastPage().getPage().isNoAdsAfter();
    }

    @Override public String toString() {
        return "SpreadViewModel{" + mIndexInIssue + ", " + mPages + "}";
    }
}
