/*
 * Shows an issue's spreads as a grid of thumbnails, leaves out slot-ad spreads, and tells the rule
 * engine which pages are on screen. onCreate finds the issue from the presentation identifier in
 * the arguments, builds the list of viewable spreads and picks the spread to highlight.
 * onCreateView sizes the cells through updateOrientation, wires the adapter and the scroll and
 * layout listeners, and scrolls to that spread. visibleSpreadsChanged runs after the first layout
 * and whenever scrolling stops; it sends the visible page indexes to the rule engine and writes
 * the first visible page back into the arguments. Page taps and the table-of-contents button go to
 * the host's Listener, and both are ignored while no Listener is set.
 */
package fi.selbenix.editions.reader.fragments;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;

import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;
import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.editions.R;
import fi.selbenix.editions.reader.EditionsReader;
import fi.selbenix.editions.reader.IssueReadingActivity;
import fi.selbenix.editions.reader.bookmarks.BookmarksGateway;
import fi.selbenix.editions.reader.model.Issue;
import fi.selbenix.editions.reader.model.Size;
import fi.selbenix.editions.reader.model.view.IssueViewModel;
import fi.selbenix.editions.reader.model.view.PageViewModel;
import fi.selbenix.editions.reader.model.view.SpreadViewModel;
import fi.selbenix.editions.reader.rendering.RuleEngine;
import fi.selbenix.editions.reader.view.PageView;
import fi.selbenix.editions.reader.view.SpreadView;

import java.util.ArrayList;
import java.util.List;

public class ThumbnailGridFragment extends Fragment
{
    /**
     * Argument key for a page index in the issue: onCreate reads it to choose the initial spread,
     * and visibleSpreadsChanged overwrites it with the first page of the first visible spread, so
     * the same arguments later reopen the grid at that position.
     */
    public static final String KEY_PAGE_INDEX = "currentPageIndex";

    private Orientation mOrientation;
    private Listener mListener;
    private IssueViewModel mIssue;
    /**
     * Cell size for the current orientation; updateOrientation recomputes it on view creation and
     * on each configuration change, and getView reads it for every cell's layout params.
     */
    private Size mItemSize;
    private GridView mGridView;
    /**
     * Spread highlighted as selected in every bound cell; it is fixed once in onCreate.
     */
    private SpreadViewModel mInitialSpread;
    /**
     * Starts equal to mInitialSpread, then follows the first visible spread after scrolling;
     * onCreateView scrolls to it, so a rebuilt view keeps the last scroll position.
     */
    private SpreadViewModel mCurrentSpread;
    /**
     * Stays 0 unless the arguments carry a selection color.
     */
    private int mSelectionColor;
    private BookmarksGateway mBookmarksGateway;
    /**
     * Spreads of the issue in issue order without slot-ad spreads; adapter positions index this
     * list, so after a skipped spread a position no longer equals the spread's index in the issue
     * (spreads 0, 1 (ad), 2 give positions 0 and 1 for spreads 0 and 2).
     */
    private List<SpreadViewModel> mViewableSpreads;
    private RuleEngine mRuleEngine;

    private int mGetViewCount;

    public interface Listener
    {
        void thumbnailGridFragmentOnTap(ThumbnailGridFragment thumbnailGridFragment, PageViewModel page);
        void onToggleToc(View v);
    }

    private boolean isActivityFinishing()
    {
        // Returns false while the fragment is detached, because getActivity() is then null and the
        // lifecycle methods go on.
        return getActivity() != null && getActivity().isFinishing();
    }

    @Override
    public void onConfigurationChanged(Configuration config)
    {
        super.onConfigurationChanged(config);
        // Recomputes the orientation and cell size before the cells are rebuilt, so invalidated
        // cells take the new size.
        updateOrientation();
        if (mGridView != null)
        {
            mGridView.invalidateViews();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // When returning here mIssue stays null; updateOrientation then only logs an error.
        if (isActivityFinishing())
        {
            return;
        }

        String identifier = getArguments().getString("MaggioReaderIssuePresentationIdentifier");

        if (getArguments().containsKey("MaggioSpreadSelectionColor"))
        {
            mSelectionColor = getArguments().getInt("MaggioSpreadSelectionColor");
        }

        EditionsReader.IssuePresentationInfo presentationInfo = EditionsReader.getInstance().getPresentationInfo(identifier);
        if (presentationInfo == null)
        {
            Log.error("No presentation info.");
            // Without presentation info there is no issue to show, so the hosting activity is
            // closed.
            getActivity().finish();
            return;
        }

        mIssue = presentationInfo.getIssue();

        mViewableSpreads = new ArrayList<>();

        for (SpreadViewModel spread : mIssue.getSpreads())
        {
            if (!spread.isSlotAdSpread())
            {
                mViewableSpreads.add(spread);
            }
        }

        // Walk back from the requested page until a spread without ads is found
        int initialPageIndex = getArguments().getInt(KEY_PAGE_INDEX);
        // Each step overwrites both spread fields, so if every spread back to page 0 has an ad,
        // both end on the spread of page 0; a spread picked here that is a slot-ad spread is not
        // in mViewableSpreads, and onCreateView then does not scroll.
        for (int index = initialPageIndex; index >= 0; index--)
        {
            final PageViewModel page = mIssue.getPage(index);
            SpreadViewModel spread = page.getSpread();
            mInitialSpread = mCurrentSpread = spread;

            PageViewModel leftPage = spread.getFirstPage();
            PageViewModel rightPage = spread.getLastPage();

            // A spread counts as having an ad when its first or its last page carries an ad ID.
            if (leftPage.getAdID() != null || rightPage.getAdID() != null)
            {
                continue;
            }

            break;
        }

        // Fetched last, so it stays null when onCreate returned early; onStart checks for that.
        mRuleEngine = EditionsReader.getInstance().getRuleEngine();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (isActivityFinishing())
        {
            return null;
        }

        updateOrientation();

        View layout = inflater.inflate(R.layout.thumbnail_grid_fragment, container, false);

        TextView textViewToolbarTitle = layout.findViewById(R.id.thumbnail_grid_toolbar_title);
        textViewToolbarTitle.setText(mIssue.getTitle());

        ImageButton buttonToc = layout.findViewById(R.id.thumbnail_grid_toc_button);
        buttonToc.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mListener != null)
                {
                    mListener.onToggleToc(v);
                }
            }
        });

        View toolbarView = layout.findViewById(R.id.toolbar);
        ViewCompat.setOnApplyWindowInsetsListener(toolbarView, new androidx.core.view.OnApplyWindowInsetsListener()
        {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets)
            {
                return applyTopInset(view, toolbarView, insets);
            }
        });

        // Without table-of-contents articles the button would have nothing to toggle.
        if (mIssue.getArticlesForToc().isEmpty())
        {
            buttonToc.setVisibility(View.GONE);
        }

        mGridView = layout.findViewById(R.id.thumbnail_grid_view);

        // The column count is the portrait constant in both orientations; orientation only changes
        // the cell size.
        mGridView.setNumColumns(Issue.GRID_PORTRAIT_COLUMNS);
        mGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        mGridView.setVerticalSpacing(Issue.GRID_CELL_SPACING);

        if (IssueReadingActivity.DEBUG_COLOR_VIEWS)
        {
            mGridView.setBackgroundColor(0x88FF0088);
        }
        else
        {
            mGridView.setBackgroundColor(Color.BLACK);
        }

        mGridView.setAdapter(new BaseAdapter()
        {
            @Override
            public int getCount()
            {
                return mViewableSpreads.size();
            }

            @Override
            public Object getItem(int position)
            {
                return mViewableSpreads.get(position);
            }

            @Override
            public long getItemId(int position)
            {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                SpreadViewModel spread = mViewableSpreads.get(position);

                // A fresh SpreadView is built on each call in thumbnail mode with the selection
                // color and bookmarks gateway; its size comes from mItemSize, so updateOrientation
                // must have run first.
                SpreadView spreadView = new SpreadView(getActivity(), SpreadView.MODE_THUMBNAIL, mSelectionColor, mBookmarksGateway, null, false);
                AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams((int)mItemSize.width, (int)mItemSize.height);
                spreadView.setLayoutParams(layoutParams);

                Orientation orientation = getOrientation();
                // Spreads flagged for landscape thumbnails use the landscape layout whatever the
                // device orientation.
                if (spread.getShouldUseLandscapeLayoutForThumbnails())
                {
                    orientation = Orientation.LANDSCAPE;
                }

                spreadView.setForceOnePageLayout(false);
                spreadView.set(spread, orientation, false);

                // A listener on each page, not on the whole spread, lets a tap report the exact
                // page that was touched.
                for (PageView pageView : spreadView.getPageViews())
                {
                    pageView.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v)
                        {
                            Log.info("Tapped on pageView " + v);

                            if (v instanceof PageView)
                            {
                                if (mListener != null)
                                {
                                    PageView pageView = (PageView)v;
                                    mListener.thumbnailGridFragmentOnTap(ThumbnailGridFragment.this, pageView.getPage());
                                }
                            }
                        }
                    });
                }

                // Comparing issue indexes keeps the highlight on the initial spread each time a
                // cell is bound again.
                spreadView.setSelected(spread.getIndexInIssue() == mInitialSpread.getIndexInIssue());

                return spreadView;
            }
        });

        mGridView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                // Visible pages are reported once scrolling stops, not on every frame.
                if (scrollState == SCROLL_STATE_IDLE)
                {
                    visibleSpreadsChanged();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
            }
        });

        // Reports the visible range once the grid has laid out, since the visible positions are
        // only known after layout, then removes itself so later layout passes do not report again.
        mGridView.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
        {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
            {
                visibleSpreadsChanged();
                mGridView.removeOnLayoutChangeListener(this);
            }
        });

        if (mCurrentSpread != null)
        {
            int position = mViewableSpreads.indexOf(mCurrentSpread);

            if (position != -1)
            {
                // In touch mode the grid jumps straight to the spread; otherwise it scrolls there,
                // leaving GRID_CELL_SPACING pixels above it, with a duration of 0.
                if (mGridView.isInTouchMode())
                {
                    mGridView.setSelection(position);
                }
                else
                {
                    mGridView.smoothScrollToPositionFromTop(position, Issue.GRID_CELL_SPACING, 0);
                }
            }
        }

        return layout;
    }

    /**
     * Sets the toolbar's top margin to the system bar inset and returns CONSUMED, so the insets
     * are not passed further down the toolbar's views.
     */
    static private WindowInsetsCompat applyTopInset(View view, View toolbarView, WindowInsetsCompat insets)
    {
        Insets systemBarInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        ViewGroup.MarginLayoutParams toolbarLayoutParams = (ViewGroup.MarginLayoutParams)toolbarView.getLayoutParams();
        toolbarLayoutParams.topMargin = systemBarInsets.top;
        toolbarView.setLayoutParams(toolbarLayoutParams);
        return WindowInsetsCompat.CONSUMED;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        if (mRuleEngine != null)
        {
            // Runs on every start, so the rule engine is back in grid mode each time this fragment
            // becomes visible again.
            mRuleEngine.setViewMode(RuleEngine.ViewMode.TOC_GRID);
        }
    }

    private void visibleSpreadsChanged()
    {
        int firstVisiblePosition = mGridView.getFirstVisiblePosition();
        int lastVisiblePosition = mGridView.getLastVisiblePosition();

        // The guards cover -1 positions before layout or with no items, and positions past the
        // list; for example, positions 2 to 4 holding two-page spreads give six page indexes.
        if (firstVisiblePosition >= 0 && firstVisiblePosition < mViewableSpreads.size())
        {
            if (lastVisiblePosition < mViewableSpreads.size() && lastVisiblePosition >= 0)
            {
                if (lastVisiblePosition - firstVisiblePosition >= 0)
                {
                    ArrayList<Integer> pageIndexes = new ArrayList<>();

                    for (int i = firstVisiblePosition; i <= lastVisiblePosition; i++)
                    {
                        SpreadViewModel spread = mViewableSpreads.get(i);
                        for (final PageViewModel page : spread.getPages())
                        {
                            pageIndexes.add(page.getIndexInIssue());
                        }
                    }

                    int[] pageIndexesIntArray = new int[pageIndexes.size()];
                    for (int i = 0; i < pageIndexesIntArray.length; i++)
                    {
                        pageIndexesIntArray[i] = pageIndexes.get(i);
                    }

                    // The rule engine receives page indexes in the issue, not grid positions.
                    mRuleEngine.setVisiblePages(pageIndexesIntArray);

                    mCurrentSpread = mViewableSpreads.get(firstVisiblePosition);

                    PageViewModel firstPage = mCurrentSpread.getFirstPage();

                    // Writing into the arguments makes KEY_PAGE_INDEX hold the first page of the
                    // first visible spread.
                    Bundle args = getArguments();
                    args.putInt(KEY_PAGE_INDEX, firstPage.getIndexInIssue());
                }
            }
        }
    }

    public void setListener(Listener listener)
    {
        mListener = listener;
    }

    public void setBookmarksGateway(BookmarksGateway gateway)
    {
        mBookmarksGateway = gateway;
    }

    /**
     * Public so the host can refresh the cell size; the orientation comes from the display, the
     * current configuration and the issue.
     */
    public void updateOrientation()
    {
        if (mIssue == null)
        {
            Log.error("Issue is not set.");
            return;
        }

        mOrientation = PagesPagerAdapter.orientationForIssue(
                AndroidVersionUtils.display(getActivity()),
                getActivity().getResources().getConfiguration(),
                mIssue
        );

        mItemSize = mIssue.sizeOfGridThumbnailInOrientation(mOrientation);
    }

    private Orientation getOrientation()
    {
        return mOrientation;
    }
}
