package fi.selbenix.editions.reader.model.view;

import fi.selbenix.ads.SlotAdFlight;
import fi.selbenix.common.Orientation;
import fi.selbenix.editions.reader.model.Page;
import fi.selbenix.editions.reader.model.PageOrientation;

/**
 * A page as the reader shows it: a page of the issue, or a slot ad shown as a page of its own.
 */
public class PageViewModel {
    private final Page mPage;
    private final SlotAdFlight mSlotAdFlight;
    SpreadViewModel mSpread;

    PageViewModel(Page page, SlotAdFlight slotAdFlight) {
        mPage = page;
        mSlotAdFlight = slotAdFlight;
    }

    /**
     * The issue's page, or null for a slot ad.
     */
    public Page getPage() {
        return mPage;
    }

    public SlotAdFlight getSlotAdFlight() {
        return mSlotAdFlight;
    }

    public SpreadViewModel getSpread() {
        return mSpread;
    }

    /**
     * A slot ad counts as standing after the page before it.
     */
    public int getIndexInIssue() {
        if (mPage != null) {
            return mPage.getIndexInIssue();
        }
        return mSpread.getIndexOfPageBeforeSlotAd();
    }

    public String getGuid() {
        return mPage == null ? null : mPage.getGuid();
    }

    public String getTitle() {
        return mPage == null ? null : mPage.getTitle();
    }

    public String getKicker() {
        return mPage == null ? null : mPage.getKicker();
    }

    public String getAnalyticsID() {
        return mPage == null ? null : mPage.getAnalyticsID();
    }

    public String getAdID() {
        return mPage == null ? null : mPage.getAdID();
    }

    public boolean isAdPage() {
        return mSlotAdFlight != null || (mPage != null && mPage.isAdPage());
    }

    public PageOrientation getPageOrientation(Orientation orientation) {
        return mPage == null ? null : mPage.getPageOrientation(orientation);
    }

    @Override public String toString() {
        return "PageViewModel{" + (mPage != null ? mPage : mSlotAdFlight) + "}";
    }
}
