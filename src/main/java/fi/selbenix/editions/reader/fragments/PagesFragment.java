/*
 * Shows an issue's pages in a SpreadPager through a PagesPagerAdapter, and saves and restores the
 * reader's place. onCreate resolves the issue from the presentation id that newInstance stored,
 * then picks the stored page as mPendingCurrentPage. onCreateView builds the root view and the
 * adapter once and hands the pending page to the adapter. Root view and adapter outlive view
 * destruction: onDestroyView detaches the root and stashes the current page. getCurrentPage and
 * setCurrentPage go through the adapter when it exists and otherwise through the pending field;
 * onPause writes the page index to ReadingProgressStore.
 */
package fi.selbenix.editions.reader.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;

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
import fi.selbenix.editions.reader.editions.ReadingProgressStore;
import fi.selbenix.editions.reader.model.view.IssueViewModel;
import fi.selbenix.editions.reader.model.view.PageViewModel;
import fi.selbenix.editions.reader.rendering.RuleEngine;
import fi.selbenix.editions.reader.view.SpreadPager;

import java.util.UUID;

public class PagesFragment extends Fragment {

    public static final int NAVIGATION_BAR_THICKNESS = 60;

    private SpreadPager mSpreadPager;
    private PagesPagerAdapter mPagesPagerAdapter;
    private View mRootView;
    /**
     * Stays null when onCreate returns early because the activity is finishing or no presentation
     * info is found.
     */
    private IssueViewModel mIssue;
    private RuleEngine mRuleEngine;
    private GridButtonListener mGridButtonListener;

    public static final String ENABLE_CROSSWORDS =
            "enable_crosswords";

    private ReadingProgressStore mReadingProgressStore;
    /**
     * Page to show once the adapter exists; it is cleared when handed over.
     */
    private PageViewModel mPendingCurrentPage;

    /**
     * Reached only through updateOrientation, which needs the adapter, and the adapter is built in
     * onCreateView after onCreate has set mIssue.
     */
    private Orientation orientationForIssue() {
        if (mIssue == null) {
            throw new IllegalStateException("Must have issue");
        }

        Display display = AndroidVersionUtils.display(getActivity());
        Configuration configuration = getActivity().getResources().getConfiguration();
        return PagesPagerAdapter.orientationForIssue(display, configuration, mIssue);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.info("onConfigurationChanged currentOrientation " +
                getResources().getConfiguration().orientation);
        // A rotation changes the display and configuration, so the adapter's orientation is
        // recomputed here.
        updateOrientation();
        updateLayout();
    }

    /**
     * Does nothing until onCreateView has created the adapter.
     */
    private void updateOrientation() {
        if (mPagesPagerAdapter != null) {
            Orientation orientation = orientationForIssue();
            mPagesPagerAdapter.onOrientationChange(orientation);
        }
    }

    /**
     * The id and flag go into the arguments Bundle, which the framework keeps when it recreates
     * the fragment.
     */
    public static PagesFragment newInstance(String presentationIdentifier,
                                            boolean enableCrosswords) {
        PagesFragment fragment = new PagesFragment();
        Bundle args = new Bundle();
        args.putString(
                "MaggioReaderIssuePresentationIdentifier",
                presentationIdentifier);
        args.putBoolean(ENABLE_CROSSWORDS, enableCrosswords);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Return if the activity is finishing.
        if (getActivity().isFinishing()) {
            return;
        }

        String presentationId =
                getArguments().getString("MaggioReaderIssuePresentationIdentifier");
        EditionsReader.IssuePresentationInfo presentationInfo = EditionsReader.getInstance()
                .getPresentationInfo(presentationId);
        // An unknown presentation id ends the activity.
        if (presentationInfo == null) {
            Log.error("No presentation info.");
            getActivity().finish();
            return;
        }
        mIssue = presentationInfo.getIssue();
        mRuleEngine = EditionsReader.getInstance().getRuleEngine();
        mReadingProgressStore = new ReadingProgressStore(getActivity());

        // Clamps the stored index to the last page; for example, stored index 12 in a 10-page
        // issue gives min(9, 12) = 9.
        int latestpage = Math.min(mIssue.pageCount() - 1,
                mReadingProgressStore.currentPageIndex(UUID.fromString(mIssue.getGuid())));
        mPendingCurrentPage = mIssue.getPage(latestpage);
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Return if the activity is finishing.
        if (getActivity().isFinishing()) {
            return null;
        }

        // The root view is inflated only once; later calls reuse it after onDestroyView has
        // detached it from its old parent.
        if (mRootView == null) {
            // No parent is passed because the fragment framework attaches the returned view
            // itself.
            mRootView = inflater.inflate(R.layout.fragment_pages, null);

            if (mSpreadPager == null) {
                mSpreadPager =
                        (SpreadPager) mRootView.findViewById(R.id.maggioReaderSpreadsPager);
                mSpreadPager.setPageMargin(50);
                // Keeps one neighbouring spread built on each side of the visible one.
                mSpreadPager.setOffscreenPageLimit(1);
            }

            if (IssueReadingActivity.DEBUG_COLOR_VIEWS) {
                mSpreadPager.setBackgroundColor(Color.BLUE);
            }

            if (mPagesPagerAdapter == null) {
                mPagesPagerAdapter = new PagesPagerAdapter(
                        getActivity(),
                        getChildFragmentManager(),
                        mRuleEngine,
                        getArguments().getString(
                                "MaggioReaderIssuePresentationIdentifier"),
                        mIssue,
                        mSpreadPager,
                        () -> {
                                // Hide soft input
                                if (getActivity() != null) {
                                    View view = getActivity().getCurrentFocus();
                                    if (view != null) {
                                        InputMethodManager imm = (InputMethodManager)getActivity()
                                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                                        if (imm != null) {
                                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                        }
                                    }
                                }
                            },
                        getArguments().getBoolean(ENABLE_CROSSWORDS));
            }

            // Applies the current orientation to the new adapter, then hands over the pending
            // page; clearing the field makes getCurrentPage read the adapter from then on.
            updateOrientation();

            if (mPendingCurrentPage != null) {
                mPagesPagerAdapter.setCurrentPage(mPendingCurrentPage, null);
                mPendingCurrentPage = null;
            }

            View gridTocButton = mRootView.findViewById(R.id.show_thumbnail_grid_button);
            gridTocButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mGridButtonListener != null) {
                        mGridButtonListener.onShowGridToc(v);
                    }
                }
            });

            // Moves the grid button below the system bars by setting its top margin to their top
            // inset; returning CONSUMED stops the insets from being passed on.
            ViewCompat.setOnApplyWindowInsetsListener(gridTocButton, (v, insets) -> {
                Insets insetsSystemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                ViewGroup.MarginLayoutParams mlp =
                        (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                mlp.topMargin = insetsSystemBars.top;
                v.setLayoutParams(mlp);
                return WindowInsetsCompat.CONSUMED;
            });

        } else {
            // Reused view: only orientation needs refreshing, since the adapter already holds the
            // current page.
            updateOrientation();
            updateLayout();
        }

        return mRootView;
    }

    private void updateLayout() {
        // No layout update necessary for PagesFragment
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mPagesPagerAdapter != null) {
            mPagesPagerAdapter.onDestroy();
        }
    }

    @Override
    public void onDestroyView() {
        if (mPagesPagerAdapter != null) {
            // Remembers the current page before the adapter is told its view left the window.
            mPendingCurrentPage = mPagesPagerAdapter.getCurrentPage();
            mPagesPagerAdapter.viewRemovedFromWindow();
        }
        if (mRootView != null) {
            // Android refuses to add a view that already has a parent, so the root is detached
            // here and can be returned again by the next onCreateView.
            ViewParent rootViewParent = mRootView.getParent();
            if (rootViewParent instanceof ViewGroup) {
                ((ViewGroup) rootViewParent).removeView(mRootView);
            }
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stores the page's index within the issue under the issue's GUID, which onCreate reads
        // back on the next start.
        int pageIndex = mPagesPagerAdapter.getCurrentPage().getIndexInIssue();
        if (mReadingProgressStore != null) {
            mReadingProgressStore
                    .storeCurrentIndex(UUID.fromString(mIssue.getGuid()), pageIndex);
        }
    }

    @Override
    public void onStart() {
        // Orientation is refreshed before the fragment starts, then the rule engine switches to
        // page mode and the adapter is told it is visible.
        updateOrientation();
        updateLayout();

        super.onStart();
        if (mRuleEngine != null) {
            mRuleEngine.setViewMode(RuleEngine.ViewMode.PAGES);
        }
        if (mPagesPagerAdapter != null) {
            mPagesPagerAdapter.onAppear();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (mPagesPagerAdapter != null) {
            mPagesPagerAdapter.onStop();
            // When the activity is finishing, the adapter is torn down here as well as in
            // onDestroy.
            if (getActivity().isFinishing()) {
                mPagesPagerAdapter.onDestroy();
            }
        }
    }

    public PageViewModel getCurrentPage() {
        if (mPagesPagerAdapter != null) {
            return mPagesPagerAdapter.getCurrentPage();
        } else {
            return mPendingCurrentPage;
        }
    }

    /**
     * If the adapter doesn't exist yet, the page is kept for onCreateView and the reason is
     * dropped.
     */
    public void setCurrentPage(PageViewModel page, String reason) {
        if (mPagesPagerAdapter != null) {
            mPagesPagerAdapter.setCurrentPage(page, reason);
        } else {
            mPendingCurrentPage = page;
        }
    }

    public void setGridButtonListener(GridButtonListener listener) {
        mGridButtonListener = listener;
    }

    /**
     * Receives clicks on the thumbnail grid button; with no listener set, clicks do nothing.
     */
    public interface GridButtonListener {
        void onShowGridToc(View view);
    }
}
