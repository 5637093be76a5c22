/*
 * Drives the spread pager for one issue presentation. onOrientationChange builds mItems, one list
 * of pages per pager item, and rebinds the pager; setCurrentPage, swipes and onAppear then move
 * mCurrentPage, after which updateVisiblePages hands the item's page indexes to the rule engine
 * and pageDidChange reports the page to the presentation's analytics listener. Reports go out only
 * between onAppear and onStop, and the adapter stays a page-change listener until onDestroy.
 */
package fi.selbenix.editions.reader.fragments;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;
import fi.selbenix.editions.reader.AnalyticsListener;
import fi.selbenix.editions.reader.EditionsReader;
import fi.selbenix.editions.reader.model.view.IssueViewModel;
import fi.selbenix.editions.reader.model.view.PageViewModel;
import fi.selbenix.editions.reader.model.view.SpreadViewModel;
import fi.selbenix.editions.reader.rendering.RuleEngine;
import fi.selbenix.editions.reader.view.SpreadPager;
import fi.selbenix.editions.reader.view.SpreadView;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Feeds the spread pager: in landscape one item per spread, in portrait one per page. It keeps
 * track of the page being read, tells the rule engine which pages are visible and reports each
 * page turn to the issue's analytics listener.
 */
public class PagesPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener, SpreadView.Listener {
    private final FragmentActivity mActivity;
    private final RuleEngine mRuleEngine;
    private final String mPresentationId;
    private final IssueViewModel mIssue;
    private final SpreadPager mPager;
    private final Runnable mHideKeyboard;
    private final boolean mEnableCrosswords;
    /**
     * Each entry is one pager item: a whole spread in spread-layout landscape, otherwise a single
     * page; empty until the first valid onOrientationChange.
     */
    private final List<List<PageViewModel>> mItems = new ArrayList<>();
    /**
     * INVALID until a layout is built and again after viewRemovedFromWindow, so the next
     * orientation change rebuilds even if the orientation is the same.
     */
    private Orientation mOrientation = Orientation.INVALID;
    private PageViewModel mCurrentPage;
    /**
     * The reason setCurrentPage hands over to onPageSelected; every pageDidChange clears it.
     */
    private String mPendingReason;
    /**
     * Set around each setCurrentItem so the onPageSelected it triggers is not counted as a swipe.
     */
    private boolean mMovingProgrammatically;
    private boolean mAppeared;

    public PagesPagerAdapter(FragmentActivity activity, FragmentManager fragmentManager, RuleEngine ruleEngine, String presentationId,
                             IssueViewModel issue, SpreadPager pager, Runnable hideKeyboard, boolean enableCrosswords) {
        mActivity = activity;
        mRuleEngine = ruleEngine;
        mPresentationId = presentationId;
        mIssue = issue;
        mPager = pager;
        mHideKeyboard = hideKeyboard;
        mEnableCrosswords = enableCrosswords;
        // Starts on the first page before any layout exists; itemOf falls back to item 0 if it is
        // not found.
        mCurrentPage = issue.getPage(0);
        pager.addOnPageChangeListener(this);
    }

    /**
     * The orientation the issue is shown in on this screen, or INVALID when the issue has no
     * layout for the screen's orientation.
     */
    public static Orientation orientationForIssue(Display display, Configuration configuration, IssueViewModel issue) {
        boolean landscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (landscape) {
            // An issue with a spread layout shows in landscape even without landscape support;
            // portrait needs portrait support.
            return issue.supportsLandscape() || issue.usesSpreadLayout() ? Orientation.LANDSCAPE : Orientation.INVALID;
        }
        return issue.supportsPortrait() ? Orientation.PORTRAIT : Orientation.INVALID;
    }

    public void onOrientationChange(Orientation orientation) {
        if (orientation == mOrientation || orientation == Orientation.INVALID) {
            return;
        }
        mOrientation = orientation;
        mItems.clear();
        // Example: spreads [p0], [p1, p2], [p3, p4] give three items in spread landscape and five
        // single-page items otherwise; with p2 current the pager lands on item 1 or item 2.
        // Landscape without a spread layout also uses single pages.
        if (orientation == Orientation.LANDSCAPE && mIssue.usesSpreadLayout()) {
            for (SpreadViewModel spread : mIssue.getSpreads()) {
                mItems.add(spread.getPages());
            }
        } else {
            for (SpreadViewModel spread : mIssue.getSpreads()) {
                for (PageViewModel page : spread.getPages()) {
                    List<PageViewModel> item = new ArrayList<>();
                    item.add(page);
                    mItems.add(item);
                }
            }
        }
        // Detaching and reattaching the adapter, together with getItemPosition returning
        // POSITION_NONE, makes the pager drop its old item views and build views for the new list.
        mPager.setAdapter(null);
        mPager.setAdapter(this);
        mMovingProgrammatically = true;
        mPager.setCurrentItem(itemOf(mCurrentPage), false);
        mMovingProgrammatically = false;
        updateVisiblePages();
    }

    /**
     * Linear search by contains; a page in no item, or an empty list, gives 0.
     */
    private int itemOf(PageViewModel page) {
        for (int i = 0; i < mItems.size(); i++) {
            if (mItems.get(i).contains(page)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Turns to the page; reason ("tap") goes to the analytics, null when the reader itself moves.
     */
    public void setCurrentPage(PageViewModel page, String reason) {
        if (page == null) {
            return;
        }
        // Stored before the move because ViewPager calls onPageSelected from setCurrentItem when
        // the item changes, and that call reports with this reason.
        mPendingReason = reason;
        int item = itemOf(page);
        // Set before the move so onPageSelected finds it inside the new item and keeps it instead
        // of the item's first page.
        mCurrentPage = page;
        if (!mItems.isEmpty() && mPager.getCurrentItem() != item) {
            mMovingProgrammatically = true;
            mPager.setCurrentItem(item, false);
            mMovingProgrammatically = false;
        } else {
            // When the pager is already on the item, or nothing is laid out, no selection fires,
            // so the change is reported here.
            pageDidChange(reason);
        }
    }

    public PageViewModel getCurrentPage() {
        return mCurrentPage;
    }

    public void onAppear() {
        mAppeared = true;
        updateVisiblePages();
        // Reports the current page with no reason, which the listener receives as "none".
        pageDidChange(null);
    }

    public void onStop() {
        mAppeared = false;
    }

    public void onDestroy() {
        mPager.removeOnPageChangeListener(this);
    }

    public void viewRemovedFromWindow() {
        mPager.setAdapter(null);
        mOrientation = Orientation.INVALID;
    }

    @Override public int getCount() {
        return mItems.size();
    }

    @Override public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull @Override public Object instantiateItem(@NonNull ViewGroup container, int position) {
        SpreadView spreadView = new SpreadView(mActivity, SpreadView.MODE_PAGES, 0,
                EditionsReader.getInstance().getBookmarksGateway(), this, mEnableCrosswords);
        List<PageViewModel> pages = mItems.get(position);
        // A single-page item shows only that page; a multi-page item shows the spread of its first
        // page.
        if (pages.size() == 1) {
            spreadView.setPage(pages.get(0), mOrientation);
        } else {
            spreadView.set(pages.get(0).getSpread(), mOrientation, false);
        }
        spreadView.setTag(position);
        container.addView(spreadView);
        return spreadView;
    }

    @Override public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }

    @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override public void onPageSelected(int position) {
        if (position < 0 || position >= mItems.size()) {
            return;
        }
        // A page chosen by setCurrentPage stays current; a swipe makes the item's first page
        // current.
        if (!mItems.get(position).contains(mCurrentPage)) {
            mCurrentPage = mItems.get(position).get(0);
        }
        mHideKeyboard.run();
        updateVisiblePages();
        // A swipe has neither a pending reason nor the programmatic flag and is reported as
        // "swipe"; a programmatic move without a reason passes null, sent as "none".
        pageDidChange(mPendingReason != null || mMovingProgrammatically ? mPendingReason : "swipe");
    }

    @Override public void onPageScrollStateChanged(int state) {
    }

    private void updateVisiblePages() {
        List<PageViewModel> pages = mItems.isEmpty() ? null : mItems.get(itemOf(mCurrentPage));
        // Nothing is sent before a layout exists or without a rule engine.
        if (pages == null || mRuleEngine == null) {
            return;
        }
        int[] indexes = new int[pages.size()];
        for (int i = 0; i < pages.size(); i++) {
            indexes[i] = pages.get(i).getIndexInIssue();
        }
        mRuleEngine.setVisiblePages(indexes);
    }

    private void pageDidChange(String reason) {
        // Cleared first so a stale reason cannot attach to a later swipe, even when this report is
        // skipped.
        mPendingReason = null;
        // Skips while hidden, and when the current item has no underlying page.
        if (!mAppeared || mCurrentPage == null || mCurrentPage.getPage() == null) {
            return;
        }
        EditionsReader.IssuePresentationInfo info = EditionsReader.getInstance().getPresentationInfo(mPresentationId);
        if (info == null) {
            return;
        }
        AnalyticsListener listener = info.getAnalyticsListener();
        // Sends the spread and page indexes, the issue's page count, the page's identifiers, and
        // the reason and orientation as text.
        listener.onNavigatedToPage(mActivity, analyticsInfo(), mCurrentPage.getSpread().getIndexInIssue(), mCurrentPage.getIndexInIssue(),
                mIssue.pageCount(), mCurrentPage.getGuid(), mCurrentPage.getTitle(), mCurrentPage.getKicker(),
                mCurrentPage.getAnalyticsID(), reason != null ? reason : "none", mOrientation == Orientation.LANDSCAPE ? "landscape" : "portrait");
    }

    @Override public void onLinkClicked(PageViewModel page, URL url) {
        EditionsReader.IssuePresentationInfo info = EditionsReader.getInstance().getPresentationInfo(mPresentationId);
        if (info != null) {
            info.getAnalyticsListener().onLinkClicked(analyticsInfo(), "page", url.toString());
        }
        try {
            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url.toString())));
        } catch (RuntimeException e) {
            Log.warn("Cannot open link " + url, e);
        }
    }

    @Override public void onDidStartFillingCrossword(PageViewModel page) {
        EditionsReader.IssuePresentationInfo info = EditionsReader.getInstance().getPresentationInfo(mPresentationId);
        // Reported only while the presentation is still registered and the page has an underlying
        // page.
        if (info != null && page.getPage() != null) {
            info.getAnalyticsListener().onDidStartFillingCrossword(analyticsInfo(), page.getSpread().getIndexInIssue(), page.getIndexInIssue(),
                    page.getTitle(), page.getKicker(), page.getAnalyticsID(), mOrientation == Orientation.LANDSCAPE ? "landscape" : "portrait");
        }
    }

    private AnalyticsListener.AnalyticsInfo analyticsInfo() {
        return new AnalyticsListener.AnalyticsInfo() {
            @Override public String getIssueID() {
                return mIssue.getID();
            }

            @Override public String getIssueTitle() {
                return mIssue.getTitle();
            }

            @Override public String getProductName() {
                return mIssue.getProductName();
            }

            @Override public String getProductTag() {
                return mIssue.getProductTag();
            }
        };
    }
}
