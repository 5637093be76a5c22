/*
 * Shows one issue for reading. onCreate finds the presentation info registered under the intent's
 * identifier and takes its issue. It then locks the screen orientation to what that issue supports
 * and builds a drawer layout with a TOC list beside a content area. The content area holds the
 * pages fragment, and the grid button swaps a thumbnail grid in on the back stack. A TOC tap or a
 * grid tap pops that stack and then moves the pages to the chosen page. Analytics go to the
 * presentation info's listener, and a one-time cleanup, run from onPause or onDestroy, releases
 * the issue's resources and the external-event subscription.
 */
package fi.selbenix.editions.reader;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;
import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.common.utils.RichieErrorReporting;
import fi.selbenix.editions.R;
import fi.selbenix.editions.reader.fragments.PagesFragment;
import fi.selbenix.editions.reader.fragments.PagesPagerAdapter;
import fi.selbenix.editions.reader.fragments.ThumbnailGridFragment;
import fi.selbenix.editions.reader.model.Page;
import fi.selbenix.editions.reader.model.view.IssueViewModel;
import fi.selbenix.editions.reader.model.view.PageViewModel;
import fi.selbenix.editions.reader.rendering.RuleEngine;
import fi.selbenix.editions.reader.view.toc.TocViewManager;
import io.reactivex.disposables.CompositeDisposable;

import java.util.Set;
import java.util.UUID;

/**
 * Activity which is used for viewing an issue inside Issue Reading view.
 * Presentation info must be added to {@link EditionsReader} before starting this activity. This activity will automatically finish
 * if presentation info for the provided identifier is not found.
 */
public class IssueReadingActivity extends AppCompatActivity implements PagesFragment.GridButtonListener,
                                                                       ThumbnailGridFragment.Listener {
    public static boolean DEBUG_COLOR_VIEWS = false;
    /**
     * Tag used both to add the pages fragment and to look it up, so a fragment already in the
     * manager is found instead of being added a second time.
     */
    private static final String TAG_PAGES_FRAGMENT = "fragment_pages";
    /**
     * Intent extra with a message shown as a long toast when the activity gives up on the issue;
     * with no extra it finishes without a message.
     */
    static final String ERROR_MESSAGE_KEY = "errorMessage";
    /**
     * Boolean intent extra passed on to the pages fragment; when it is absent the value is false.
     */
    static final String ENABLE_CROSSWORDS = "enable_crosswords";

    private TocViewManager mTocViewManager;
    /**
     * Set on the first cleanUpOnFinish call so later calls return at once.
     */
    private boolean mDidCleanUpOnFinish = false;
    private RuleEngine mRuleEngine;
    private IssueViewModel mIssue;
    private Orientation mOrientation;
    private AnalyticsListener mAnalyticsListener;
    private PagesFragment mPagesFragment;
    private ThumbnailGridFragment mThumbnailGridFragment;
    /**
     * Read from the intent in onCreate and used in cleanup to delete the presentation info; stays
     * null if onCreate finished before reading it.
     */
    private String mIssuePresentationIdentifier;
    private ExternalEventReceiver mExternalEventReceiver;
    /**
     * Holds the external-event subscription made in onCreate; it is disposed in cleanup so no
     * close event reaches this activity after teardown.
     */
    private final CompositeDisposable mDisposeBag = new CompositeDisposable();

    /**
     * Adds the pages fragment only when the issue's orientation check passes and no fragment with
     * the tag exists. It is called from configureView, onStart and onConfigurationChanged, so a
     * rotation into a supported orientation can create the fragment later.
     */
    private void checkForCreatingFragment() {
        // While mIssue is null, orientationForIssue returns null, which is not INVALID, so this
        // check passes.
        if (!isInSupportedOrientation()) {
            return;
        }
        FragmentManager fragmentManager = IssueReadingActivity.this.getSupportFragmentManager();
        PagesFragment fragment = (PagesFragment) fragmentManager.findFragmentByTag(TAG_PAGES_FRAGMENT);
        if (fragment == null) {
            String identifier = getIntent().getStringExtra("MaggioReaderIssuePresentationIdentifier");
            boolean enableCrosswords = getIntent().getBooleanExtra(ENABLE_CROSSWORDS, false);
            fragment = PagesFragment.newInstance(identifier, enableCrosswords);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.maggioReaderIssueContentLayout, fragment, TAG_PAGES_FRAGMENT);
            transaction.commit();
            // Running the add at once attaches the fragment before the grid-button listener is set
            // and before other methods read mPagesFragment.
            fragmentManager.executePendingTransactions();
            mPagesFragment = fragment;
            mPagesFragment.setGridButtonListener(this);
        }
    }

    /**
     * Releases the resources held for the issue. Runs at most once; it is called both from {@link #onPause()}
     * when finishing and from {@link #onDestroy()}.
     */
    private void cleanUpOnFinish() {
        if (mDidCleanUpOnFinish) {
            return;
        }
        mDidCleanUpOnFinish = true;
        Log.debug("Performing cleanup.");

        // Local copies keep each null check and the call after it on the same reference.
        IssueViewModel issue = mIssue;
        if (issue != null) {
            issue.invalidateSlotAdFlights();
        }

        AnalyticsListener analytics = mAnalyticsListener;
        if (analytics != null) {
            analytics.onIssueReadingActivityDestroy(getAnalyticsInfo());
        }

        // EditionsReader may be unconfigured when onCreate finished early, so its instance is only
        // touched when it is configured.
        if (EditionsReader.isInstanceConfigured()) {
            EditionsReader.getInstance().deletePresentationInfo(mIssuePresentationIdentifier);
            EditionsReader.getInstance().getImageCacheManager().clearAllCaches();
        }

        if (mRuleEngine != null) {
            // Clears the currently-reading issue that onStart sets.
            mRuleEngine.setCurrentlyReadingIssue(null);
        }

        if (mExternalEventReceiver != null) {
            mExternalEventReceiver.onDestroy();
            mExternalEventReceiver = null;
        }

        // After dispose, this CompositeDisposable disposes anything added to it right away, so
        // cleanup leaves no live subscription.
        mDisposeBag.dispose();
    }

    /**
     * The lint suppression covers the Gravity.LEFT placed on the TOC list below.
     */
    @SuppressLint("RtlHardcoded")
    private void configureView(@NonNull final IssueViewModel issue) {
        setContentView(R.layout.activity_issue_reading);

        DrawerLayout drawerLayout = findViewById(R.id.maggioReaderIssueReadingActivityDrawerLayout);
        ListView articleListView = findViewById(R.id.maggioReaderIssueTocListView);

        if ((drawerLayout == null) || (articleListView == null)) {
            throw new IllegalStateException("Views could not be fetched from XML");
        }

        // Set width of the drawer appropriately. By default it will be 320dp, unless special tag in resources is overridden
        boolean useFullWidthTocView = getResources().getBoolean(R.bool.fullWidthTocView);
        // With the boolean resource true the list fills the drawer; otherwise it is 320dp
        // converted to pixels for this screen.
        int tocViewWidth = useFullWidthTocView ? ViewGroup.LayoutParams.MATCH_PARENT : (int) Helpers.convertDpToPixels(this, 320f);
        DrawerLayout.LayoutParams tocViewLayoutParams = new DrawerLayout.LayoutParams(tocViewWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        tocViewLayoutParams.gravity = Gravity.LEFT;
        articleListView.setLayoutParams(tocViewLayoutParams);

        // The open and close callbacks report analytics only when a listener is found for this
        // activity's identifier at that moment.
        mTocViewManager = new TocViewManager(articleListView, drawerLayout, new TocViewManager.Listener() {
            @Override public void onTocClosed() {
                AnalyticsListener analyticsListener = getAnalyticsListener();
                if (analyticsListener != null) {
                    analyticsListener.onClosedTOC(getAnalyticsInfo(), getAnalyticsOrientation());
                }
            }

            @Override public void onTocItemClicked(Page page) {
                // Popping the back stack removes the thumbnail grid if it is showing, which
                // returns to the pages; the page is set after that, as the pager of the reused
                // pages view restores its saved position when it comes back.
                getSupportFragmentManager().popBackStackImmediate();
                // issue.getPage maps the TOC entry's Page to the page view model the pages
                // fragment expects.
                mPagesFragment.setCurrentPage(issue.getPage(page), "tap");
            }

            @Override public void onTocOpened() {
                AnalyticsListener analyticsListener = getAnalyticsListener();
                if (analyticsListener != null) {
                    analyticsListener.onOpenedTOC(getAnalyticsInfo(), getAnalyticsOrientation());
                }
            }
        });

        // The TOC list holds the issue's articles for the TOC.
        mTocViewManager.setTocList(issue.getArticlesForToc());

        checkForCreatingFragment();
    }

    /**
     * Finishes in every case; the toast appears only when the error-message extra is present.
     */
    private void displayCustomErrorToastAndFinish() {
        String toastMsg = getIntent().getStringExtra(ERROR_MESSAGE_KEY);
        if (toastMsg != null) {
            Toast.makeText(IssueReadingActivity.this, toastMsg, Toast.LENGTH_LONG).show();
        }
        finish();
    }

    /**
     * Each getter reads mIssue when it is called, not when the object is built, and gives an empty
     * string while mIssue is null.
     */
    private AnalyticsListener.AnalyticsInfo getAnalyticsInfo() {
        return new AnalyticsListener.AnalyticsInfo() {
            @Override public String getIssueID() {
                return mIssue == null ? "" : mIssue.getID();
            }

            @Override public String getIssueTitle() {
                return mIssue == null ? "" : mIssue.getTitle();
            }

            @Override public String getProductName() {
                return mIssue == null ? "" : mIssue.getProductName();
            }

            @SuppressWarnings("deprecation") @Nullable @Override public String getProductTag() {
                return mIssue == null ? "" : mIssue.getProductTag();
            }
        };
    }

    /**
     * Looks the listener up again on every call through the intent's identifier instead of using
     * mAnalyticsListener, and returns null when no presentation info is registered under it.
     */
    private AnalyticsListener getAnalyticsListener() {
        EditionsReader.IssuePresentationInfo presentationInfo = EditionsReader.getInstance().getPresentationInfo(getIntent().getStringExtra("MaggioReaderIssuePresentationIdentifier"));
        return (presentationInfo != null) ? presentationInfo.getAnalyticsListener() : null;
    }

    /**
     * Null and INVALID both map to "unknown".
     */
    private String getAnalyticsOrientation() {
        String orientation = "unknown";
        if (mOrientation == Orientation.PORTRAIT) {
            orientation = "portrait";
        } else if (mOrientation == Orientation.LANDSCAPE) {
            orientation = "landscape";
        }
        return orientation;
    }

    private boolean isInSupportedOrientation() {
        Orientation orientation = orientationForIssue();
        return (orientation != Orientation.INVALID);
    }

    /**
     * Null when no issue is set; otherwise the orientation PagesPagerAdapter derives from the
     * display, the current configuration and the issue.
     */
    private Orientation orientationForIssue() {
        Orientation result = null;
        if (mIssue != null) {
            result = PagesPagerAdapter.orientationForIssue(AndroidVersionUtils.display(this), getResources().getConfiguration(), mIssue);
        }
        return result;
    }

    /**
     * Stores the new orientation and reports a rotation only when the value changed from a
     * non-null one; for example, the first call from onCreate goes from null to PORTRAIT and
     * reports nothing.
     */
    private void updateOrientation() {
        Orientation oldOrientation = mOrientation;
        Orientation newOrientation = orientationForIssue();
        if (oldOrientation != newOrientation) {
            mOrientation = newOrientation;

            // Analytics:
            // don't report the initial orientation being set in onCreate
            if (oldOrientation != null) {
                if (getAnalyticsListener() != null) {
                    getAnalyticsListener().onRotated(getAnalyticsInfo(), getAnalyticsOrientation());
                }
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Activity overrides
    // ---------------------------------------------------------------------------------------------

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.info("onConfigurationChanged to orientation " + newConfig.orientation);
        super.onConfigurationChanged(newConfig);
        // During teardown nothing is created, cleared or reported.
        if (isFinishing()) {
            return;
        }
        // A rotation into an orientation the issue supports can add the pages fragment here if it
        // was not created before.
        checkForCreatingFragment();

        EditionsReader.getInstance().getImageCacheManager().clearAllCaches();

        // Runs last, so the rotation event is reported after the fragment check and the cache
        // clearing.
        updateOrientation();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // finish() is called before super.onCreate, so the isFinishing check below is already true
        // and setup stops there, leaving the fields null for cleanup's null checks.
        if ((savedInstanceState != null) || !EditionsReader.isInstanceConfigured()) {
            Log.debug("restored from previous instance (not yet supported) or Maggio not configured, finishing");
            finish();
        }

        super.onCreate(savedInstanceState);

        if (isFinishing()) {
            return;
        }


        mIssuePresentationIdentifier = getIntent().getStringExtra("MaggioReaderIssuePresentationIdentifier");
        if (mIssuePresentationIdentifier == null) {
            Log.error("Presentation info identifier is null.");
            displayCustomErrorToastAndFinish();
            return;
        }

        EditionsReader.IssuePresentationInfo presentationInfo = EditionsReader.getInstance().getPresentationInfo(mIssuePresentationIdentifier);
        if (presentationInfo == null) {
            Log.error("Cannot find presentation info for identifier '" + mIssuePresentationIdentifier + "'.");
            displayCustomErrorToastAndFinish();
            return;
        }

        // The issue is checked for null only after the breadcrumbs, rule engine, listener and
        // product tag are set.
        IssueViewModel issue = presentationInfo.getIssue();

        //keep some issue info on error reporting hub.
        if (issue != null) {
            RichieErrorReporting.INSTANCE.addBreadcrumb("Issue id: " + issue.getGuid());
            RichieErrorReporting.INSTANCE.addBreadcrumb("Issue title: " + issue.getTitle());
            RichieErrorReporting.INSTANCE.addBreadcrumb("Issue product name: " + issue.getProductName());
        }

        mIssue = issue;
        mRuleEngine = EditionsReader.getInstance().getRuleEngine();
        mAnalyticsListener = presentationInfo.getAnalyticsListener();
        // The ProductTag extra is stored on the presentation info even when it is absent.
        presentationInfo.setProductTag(getIntent().getStringExtra("ProductTag"));

        if (mIssue == null) {
            Log.error("Issue is null");
            displayCustomErrorToastAndFinish();
            return;
        }

        int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        // Portrait plus landscape, or portrait with a spread layout, leaves rotation free.
        // Portrait alone locks to sensor portrait, and landscape alone locks to sensor landscape.
        // An issue with neither finishes the activity.
        if ((mIssue.supportsPortrait() && mIssue.supportsLandscape()) || (mIssue.supportsPortrait() && mIssue.usesSpreadLayout())) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        } else if (mIssue.supportsPortrait()) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        } else if (mIssue.supportsLandscape()) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        } else {
            Log.error("Issue doesn't seem to support any orientation '" + mIssue + "'.");
            displayCustomErrorToastAndFinish();
            return;
        }

        setRequestedOrientation(orientation);

        // configureView comes before updateOrientation, so the view and fragment exist when the
        // first orientation is stored.
        configureView(mIssue);

        updateOrientation();

        if (mAnalyticsListener != null) {
            // Reported once per successful onCreate, after the view is built.
            mAnalyticsListener.onDidStartReading(getAnalyticsInfo());
        }

        mExternalEventReceiver = new ExternalEventReceiver(this);
        // The guid must be in UUID form; UUID.fromString throws IllegalArgumentException
        // otherwise.
        UUID issueUid = UUID.fromString(mIssue.getGuid());
        mDisposeBag.add(mExternalEventReceiver.getEvents().subscribe(event -> {
            if (event instanceof ExternalEvent.CloseEdition) {
                ExternalEvent.CloseEdition closeEdition = (ExternalEvent.CloseEdition) event;
                Set<UUID> uuids = closeEdition.getUuids();
                // A CloseEdition with a null or empty UUID set closes this edition. Otherwise it
                // closes only when the set contains this issue's guid.
                if (uuids == null || uuids.isEmpty() || uuids.contains(issueUid)) {
                    finish();
                }
            }
        }));
    }

    @Override
    public void onDestroy() {
        // Fragment references are dropped before cleanup runs.
        mPagesFragment = null;
        mThumbnailGridFragment = null;
        cleanUpOnFinish();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.warn("onLowMemory");
    }

    @Override
    public void onPause() {
        super.onPause();

        // Caches are cleared on every pause, but cleanup runs only when finishing, since a paused
        // activity that is not finishing can resume.
        EditionsReader.getInstance().getImageCacheManager().clearAllCaches();

        if (isFinishing()) {
            cleanUpOnFinish();
        }
    }

    @Override
    public void onShowGridToc(View view) {
        Log.info("Tapped '" + view + "'.");

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Opening the grid while it is already the content fragment is treated as an error rather
        // than ignored.
        if (fragmentManager.findFragmentById(R.id.maggioReaderIssueContentLayout) instanceof ThumbnailGridFragment) {
            throw new IllegalStateException("Thumbnail grid fragment already exists");
        }

        // One grid fragment instance is reused for every opening; its arguments and listener are
        // set again each time.
        if (mThumbnailGridFragment == null) {
            mThumbnailGridFragment = new ThumbnailGridFragment();
        }

        // When the pages fragment has no current page, the grid opens at page 0 of the issue. With
        // no page at all, no index is passed.
        PageViewModel currentPage = mPagesFragment.getCurrentPage();
        if (currentPage == null && mIssue != null) {
            currentPage = mIssue.getPage(0);
        }

        Bundle fragmentArguments = new Bundle();
        fragmentArguments.putString("MaggioReaderIssuePresentationIdentifier", getIntent().getStringExtra("MaggioReaderIssuePresentationIdentifier"));
        // The selection color comes from the intent extra, or from the default color resource when
        // the extra is absent.
        fragmentArguments.putInt("MaggioSpreadSelectionColor", getIntent().getIntExtra("MaggioSpreadSelectionColor",
                ContextCompat.getColor(this, R.color.maggio_default_spread_selection_color)));
        if (currentPage != null) {
            fragmentArguments.putInt("currentPageIndex", currentPage.getIndexInIssue());
        }

        mThumbnailGridFragment.setArguments(fragmentArguments);
        mThumbnailGridFragment.setListener(this);
        mThumbnailGridFragment.setBookmarksGateway(EditionsReader.getInstance().getBookmarksGateway());

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.maggioReaderIssueContentLayout, mThumbnailGridFragment, "thumbnails");
        // The back-stack entry is what back navigation, a TOC tap and a grid tap pop to return to
        // the pages.
        transaction.addToBackStack("Thumbnails");
        transaction.commit();

        // Executed at once so the grid is on screen before the analytics event is sent.
        fragmentManager.executePendingTransactions();

        if (getAnalyticsListener() != null) {
            getAnalyticsListener().onNavigatedToThumbnailGrid(getAnalyticsInfo(), "tap", getAnalyticsOrientation());
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Set on every start and cleared in cleanup.
        if ((mRuleEngine != null) && (mIssue != null)) {
            mRuleEngine.setCurrentlyReadingIssue(mIssue.getID());
        }

        checkForCreatingFragment();
    }

    /**
     * Opens or closes the TOC drawer.
     */
    @Override
    public void onToggleToc(View view) {
        // Acts only when the drawer can open; it opens at the index of the pages fragment's
        // current page.
        if ((mTocViewManager != null) && mTocViewManager.canDrawerOpen()) {
            if (!mTocViewManager.isDrawerOpen()) {
                mTocViewManager.openDrawer(mPagesFragment.getCurrentPage().getIndexInIssue());
            } else {
                mTocViewManager.closeDrawer();
            }
        }
    }

    @Override
    public void onTrimMemory(int level) {
        Log.warn("onTrimMemory, level: " + level);
        super.onTrimMemory(level);

        // Every trim level clears the image caches, not only the severe ones.
        EditionsReader.getInstance().getImageCacheManager().clearAllCaches();
    }

    @Override public void thumbnailGridFragmentOnTap(@NonNull ThumbnailGridFragment fragment, @NonNull PageViewModel selectedPage) {
        // Pops the grid off the back stack so the pages are visible again, then sets the page
        // (over the position that the returning pager restores).
        getSupportFragmentManager().popBackStackImmediate();
        mPagesFragment.setCurrentPage(selectedPage, "tap");
    }
}
