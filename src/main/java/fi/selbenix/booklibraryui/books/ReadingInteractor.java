/*
 * Drives a paged book reader: it keeps the current reading position, asks the Layouter for a page
 * layout for each layout spec, and feeds the finished PagedViewLayout to a page Swiper through a
 * wrapping AdDisplayingDataSource. Layout is asynchronous. setLayoutSpec drops the old layout, and
 * the callback installs the new one only if no newer spec has arrived in the meantime. Swiper page
 * appearances update the position marker, except while a new layout is being installed, when
 * mIsChangingLayout holds them back. Changes go to the ViewDelegate for view updates and to the
 * ReaderUiEventListener as events that carry the activity and book. A theme must be set before the
 * first layout spec, because the first spec reports the theme identifier.
 */
package fi.selbenix.booklibraryui.books;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import fi.selbenix.booklibraryui.bookscommon.BookPosition;
import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;
import fi.selbenix.swiper.AdDisplayingDataSource;
import fi.selbenix.swiper.Swiper;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is responsible of all core reader functionality (TOC navigation, reading position/page management, etc).
 * It talks to {@link fi.selbenix.booklibraryui.books.Layouter} to do page layouting when that's
 * needed.
 */
public class ReadingInteractor {
    private final Toc mToc;
    private Activity mActivity;
    private final Book mBook;
    private PositionMarker mCurrentPositionMarker;
    /**
     * Null until a layout finishes, and null again while a new spec is being laid out; the getters
     * then fall back to page 0, no pages, empty text or TOC entries without page numbers.
     */
    private PagedViewLayout mPagedViewLayout;
    private Theme mTheme;
    private final Layouter mLayouter;
    /**
     * The last spec passed to setLayoutSpec; the layout callback compares it by reference to drop
     * results for specs that have been replaced.
     */
    private BookLayoutSpec mLayoutSpec;
    /**
     * True only inside onLayoutFinished, so page appearances caused by reloading the swiper
     * neither overwrite the reading position nor get reported as user navigation.
     */
    private boolean mIsChangingLayout;

    /**
     * Interface by which this class's owner gets notified of events in this layer (e.g. loading state,
     * page number, TOC and reading position changes).
     */
    public interface ViewDelegate {
        void onStartLoading();
        void onEndLoading();
        void onTocChanged();
        void onPageNumberChanged();
        void onPositionChanged(PositionMarker positionMarker);
    }

    private final ViewDelegate mViewDelegate;
    private final ReaderUiEventListener mEventListener;
    private final AdDisplayingDataSource mAdDisplayingDataSource;
    /**
     * After setPageSwiper this holds the AdDisplayingDataSource wrapper, not the swiper that was
     * passed in, so all page moves go through the wrapper.
     */
    private Swiper mPageSwiper;

    public ReadingInteractor(Activity activity, Layouter layouter, Toc toc, Book book,
                             ReaderUiEventListener eventListener,
                             PositionMarker currentPositionMarker, ViewDelegate viewDelegate) {
        mActivity = activity;
        mLayouter = layouter;
        mToc = toc;
        mBook = book;
        mEventListener = eventListener;
        mCurrentPositionMarker = currentPositionMarker;
        mViewDelegate = viewDelegate;

        // The swiper talks only to this wrapper, which forwards to the origin data source and
        // delegate built below; getDataSource and getDelegate both hand out the wrapper.
        NoAdViewDisplayPolicy adPolicy = new NoAdViewDisplayPolicy();
        mAdDisplayingDataSource = new AdDisplayingDataSource(adPolicy);
        mAdDisplayingDataSource.setOriginDataSource(getOriginDataSource());
        mAdDisplayingDataSource.setOriginDelegate(getOriginDelegate());
    }

    /**
     * Clearing the activity makes postNavigatedToPage skip its event afterwards, while the other
     * event posts assert that the activity is non-null.
     */
    public void destroy() {
        mLayouter.destroy();
        mActivity = null;
    }

    /**
     * Returns 0 while no layout exists, so the first page and the not-yet-laid-out state look the
     * same.
     */
    public int getCurrentPageIndex() {
        return mPagedViewLayout != null ?
                mPagedViewLayout.getPageIndexForPositionMarker(mCurrentPositionMarker) :
                0;
    }

    public PositionMarker getCurrentPositionMarker() {
        return mCurrentPositionMarker;
    }


    public Swiper.DataSource getDataSource() {
        return mAdDisplayingDataSource;
    }

    public Swiper.Delegate getDelegate() {
        return mAdDisplayingDataSource;
    }

    public int getPageIndexForPositionMarker(final PositionMarker positionMarker) {
        return mPagedViewLayout != null ?
                mPagedViewLayout.getPageIndexForPositionMarker(positionMarker) : 0;
    }

    /**
     * One-based page over total pages: a marker on index 4 of a 120-page layout gives "5 / 120".
     * Returns empty text while no layout exists.
     */
    public String getPageNumberText() {
        if (mPagedViewLayout != null) {
            return String.valueOf(
                    mPagedViewLayout.getPageIndexForPositionMarker(mCurrentPositionMarker) + 1) +
                    " / " + String.valueOf(mPagedViewLayout.getPageCount());
        } else {
            return "";
        }
    }

    public List<TocViewEntry> getTocList() {
        List<TocViewEntry> ret = new ArrayList<>();
        // The TOC tree is flattened into display order, starting at depth 0.
        addTocEntries(ret, mToc.getTopLevelEntries(), 0);
        return ret;
    }

    public void onDismissed() {
        postDismissed();
    }

    /**
     * Set a new "reading position" and move the page swiper to the page containing it, if a layout
     * is available.
     */
    public void setCurrentPositionMarker(final PositionMarker positionMarker) {
        // The delegate hears of the new marker first. With no layout or swiper yet, only the
        // marker is stored, and the next finished layout opens on its page.
        mCurrentPositionMarker = positionMarker;
        postPositionChanged();

        if (mPagedViewLayout != null && mPageSwiper != null) {
            int pageIndex = mPagedViewLayout.getPageIndexForPositionMarker(positionMarker);
            mPageSwiper.setCurrentPageIndex(pageIndex, false);
        }
    }

    public void setLayoutSpec(final BookLayoutSpec layoutSpec) {
        // An equal spec is ignored, so a repeated call does not restart a layout that is running
        // or finished.
        if (mLayoutSpec != null && mLayoutSpec.equals(layoutSpec)) {
            return;
        }
        final BookLayoutSpec previousLayoutSpec = mLayoutSpec;
        // Only the very first spec reports onPresented, which needs both the activity and a theme
        // to be set already.
        if (previousLayoutSpec == null) {
            postPresented(layoutSpec);
        }
        mLayoutSpec = layoutSpec;

        Log.info("New layout spec " + String.valueOf(mLayoutSpec));
        mViewDelegate.onStartLoading();
        // With the layout dropped, the reloaded swiper sees zero pages, and the page number and
        // TOC listeners refresh to their empty state while the new layout runs.
        mPagedViewLayout = null;
        if (mPageSwiper != null) {
            mPageSwiper.reloadData();
        }
        postPageNumberChanged();
        postTocChanged();
        mLayouter.layoutBook(layoutSpec, new Layouter.Callback() {
            @Override
            public void onBookLayout(final PagedViewLayout pagedViewLayout) {
                // Reference check: if setLayoutSpec ran again before this callback, mLayoutSpec is
                // a newer object, so this stale result is discarded and onEndLoading is left to
                // the newer request.
                if (mLayoutSpec != layoutSpec) {
                    return;
                }
                mViewDelegate.onEndLoading();
                if (pagedViewLayout != null) {
                    Log.info("PagedViewLayout done with " + String.valueOf(layoutSpec));
                    // The page is picked from the saved marker, so the reader stays on the same
                    // text when the book is laid out again.
                    int pageIndex = pagedViewLayout.
                            getPageIndexForPositionMarker(mCurrentPositionMarker);
                    onLayoutFinished(pagedViewLayout, pageIndex);
                } else {
                    Log.error("Creating layout failed, layout spec " +
                                    String.valueOf(layoutSpec) + ".");
                    onLayoutFailed();
                }
            }
        });
    }

    public void setPageSwiper(final Swiper pageSwiper) {
        // The wrapper gets the real swiper, and from here on this class drives the wrapper
        // instead.
        mAdDisplayingDataSource.setSwiper(pageSwiper);
        mPageSwiper = mAdDisplayingDataSource;
    }

    public void setTheme(final Theme theme) {
        // The first theme is applied without an event; only later changes send onThemeChanged.
        final boolean shouldPostChange = mTheme != null;
        mTheme = theme;
        onThemeChanged();
        if (shouldPostChange) {
            postThemeChanged();
        }
    }

    private void onLayoutFailed() {
    }

    private void onLayoutFinished(final PagedViewLayout pagedViewLayout, final int pageIndex) {
        mPagedViewLayout = pagedViewLayout;
        // Set before reloading so the page-appear callbacks from reloadData and
        // setCurrentPageIndex keep the marker and send no navigation event; it is cleared right
        // after.
        mIsChangingLayout = true;
        // A swiper must be attached before any layout completes.
        Assertions.assertTrue(mPageSwiper != null);
        mPageSwiper.reloadData();
        mPageSwiper.setCurrentPageIndex(pageIndex, false);
        mIsChangingLayout = false;
        // Events carry one-based page numbers.
        postLayoutChanged(pageIndex);
        postTocChanged();
    }

    private void onThemeChanged() {
        // Reload the page swiper, so all views get updated with the new theme.
        if (mPageSwiper != null) {
            mPageSwiper.reloadData();
        }
    }

    private void postDismissed() {
        Assertions.assertTrue(mActivity != null);
        mEventListener.onDismissed(mActivity, mBook);
    }

    private void postLayoutChanged(final int pageIndex) {
        Assertions.assertTrue(mActivity != null);
        Assertions.assertTrue(mPagedViewLayout != null);

        mEventListener.onLayoutChanged(mActivity, mBook, orientation(),
                pageIndex + 1, mPagedViewLayout.getPageCount());
    }

    private void postNavigatedToPage(final int pageIndex) {
        Assertions.assertTrue(mPagedViewLayout != null);

        if (mActivity == null) {
            // The activity is cleared in destroy(), after which there is nothing to report to.
            Log.debug("Activity is being destroyed, ignoring.");
            return;
        }

        // One-based page number together with the total page count of the current layout.
        mEventListener.onNavigatedToPage(mActivity, mBook, pageIndex + 1,
                mPagedViewLayout.getPageCount());
    }

    private void postPageNumberChanged() {
        mViewDelegate.onPageNumberChanged();
    }

    private void postPositionChanged() {
        Assertions.assertTrue(mCurrentPositionMarker != null);
        mViewDelegate.onPositionChanged(mCurrentPositionMarker);
    }

    private void postPresented(final BookLayoutSpec layoutSpec) {
        Assertions.assertTrue(mActivity != null);
        Assertions.assertTrue(mTheme != null);
        mEventListener.onPresented(mActivity, mBook, mTheme.getIdentifier(),
                orientation(layoutSpec));
    }

    private void postThemeChanged() {
        Assertions.assertTrue(mActivity != null);
        Assertions.assertTrue(mTheme != null);
        mEventListener.onThemeChanged(mActivity, mBook, mTheme.getIdentifier());
    }

    private void postTocChanged() {
        mViewDelegate.onTocChanged();
    }

    /**
     * Adds existing TOC entries to given list. The entries will have depth level according to physical depth in
     * table of contents.
     */
    private void addTocEntries(final List<TocViewEntry> list, final List<TocEntry> tocEntries, final int depth) {
        // An Integer, so it can be null when no layout exists; otherwise it holds the one-based
        // page of the entry.
        Integer pageIndex;
        for (TocEntry tocEntry : tocEntries) {
            if (mPagedViewLayout != null) {
                pageIndex = mPagedViewLayout.getPageIndexForPositionMarker(tocEntry.getPositionMarker()) + 1;
            } else {
                pageIndex = null;
            }
            list.add(new TocViewEntry(tocEntry.getName(), depth, pageIndex, new BookPosition.Epub(tocEntry.getPositionMarker())));
            // Children are appended right after their parent, one level deeper (pre-order): a
            // chapter with two sections gives depths 0, 1, 1.
            addTocEntries(list, tocEntry.getChildren(), depth + 1);
        }
    }

    private Swiper.DataSource getOriginDataSource() {
        return new Swiper.DataSource() {
            @Override
            public View getContentForPage(int pageIndex, Context context) {
                // Pages are requested only once a layout is installed; a missing swiper view from
                // the wrapper fails with an exception instead of producing a page.
                Assertions.assertTrue(mPageSwiper != null);
                Assertions.assertTrue(mPagedViewLayout != null);

                View swiperView = mAdDisplayingDataSource.getSwiperView();
                if (swiperView == null) {
                    throw new IllegalStateException("No swiper view.");
                }
                return mPagedViewLayout.getViewForPage(mTheme, pageIndex, swiperView);
            }

            @Override
            public void onDidRemovePage(View page, int pageIndex) {
            }

            @Override
            public int getPageCount() {
                // Zero pages while laying out, which empties the swiper after setLayoutSpec
                // reloads it.
                return mPagedViewLayout != null ? mPagedViewLayout.getPageCount() : 0;
            }

            @Override
            public void setListener(Listener listener) {
            }
        };
    }

    private Swiper.Delegate getOriginDelegate() {
        // Update the information about current page index on book user is currently seeing.
        return new Swiper.Delegate() {
            @Override
            public void onPageDidAppear(int pageIndex) {
                Assertions.assertTrue(mPagedViewLayout != null);
                // Outside a layout install, the marker is replaced with the layout's marker for
                // the page now shown; the page number refreshes in both cases.
                if (!mIsChangingLayout) {
                    mCurrentPositionMarker = mPagedViewLayout.getPositionMarker(pageIndex);
                    postPositionChanged();
                }
                postPageNumberChanged();
                if (!mIsChangingLayout) {
                    postNavigatedToPage(pageIndex);
                }
            }

            @Override
            public void onPageDidDisappear(int pageIndex) {
            }

            @Override
            public void onPan(float offset, int fromPageIndex, int toPageIndex) {
            }
        };
    }

    private static ReaderUiEventListener.Orientation orientation(final BookLayoutSpec layoutSpec) {
        // Only a strictly wider size is landscape: 800x600 is landscape, while 600x600 and 600x800
        // are portrait.
        return layoutSpec.getLayoutSize().width > layoutSpec.getLayoutSize().height ?
                ReaderUiEventListener.Orientation.LANDSCAPE :
                ReaderUiEventListener.Orientation.PORTRAIT;
    }

    private ReaderUiEventListener.Orientation orientation() {
        // Requires that setLayoutSpec has already run.
        Assertions.assertTrue(mLayoutSpec != null);
        return orientation(mLayoutSpec);
    }
}
