/*
 * Lays out the PageViews of one spread, or of a single page, side by side at one common height,
 * scaled to fit and centred. When selected it draws a frame around them. Each page may get a
 * PageViewPuzzlesManager, kept in a list parallel to the page views. In page mode with a bookmarks
 * gateway, an inflated button bar toggles a bookmark for the first page shown. Auxiliary views are
 * kept beside the pages and given their original scale on each layout. Calling set or setPage
 * rebuilds the pages, puzzles and bookmark bar from scratch.
 */
package fi.selbenix.editions.reader.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import fi.selbenix.common.Orientation;
import fi.selbenix.editions.R;
import fi.selbenix.editions.databinding.SpreadButtonsBinding;
import fi.selbenix.editions.reader.bookmarks.BookmarksGateway;
import fi.selbenix.editions.reader.crosswords.PageViewPuzzlesManager;
import fi.selbenix.editions.reader.model.PageOrientation;
import fi.selbenix.editions.reader.model.Size;
import fi.selbenix.editions.reader.model.view.PageViewModel;
import fi.selbenix.editions.reader.model.view.SpreadViewModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Shows the pages of a spread side by side, fitted into the view and centred; in the thumbnail
 * grid (mode {@link #MODE_THUMBNAIL}) from the thumbnails. In the reader a bookmark button for
 * the first page shows when the host keeps bookmarks. Auxiliary views, such as a page's puzzles,
 * are laid over the pages.
 */
@SuppressLint("ViewConstructor")
public class SpreadView extends ViewGroup {
    public static final int MODE_PAGES = 0;
    public static final int MODE_THUMBNAIL = 1;

    /**
     * Stroke width in pixels; half of it is used as the frame's inset when drawing.
     */
    private static final int SELECTION_FRAME_WIDTH = 6;

    private final int mMode;
    private final int mSelectionColor;
    private final BookmarksGateway mBookmarksGateway;
    private final Listener mListener;
    /**
     * Index i belongs to mPageViews' index i; entries are null where a page has no puzzles.
     */
    private final List<PageViewPuzzlesManager> mPuzzles = new ArrayList<>();
    private final boolean mEnableCrosswords;
    private final List<PageView> mPageViews = new ArrayList<>();
    private final List<AuxiliaryView> mAuxiliaryViews = new ArrayList<>();
    private final Paint mSelectionPaint = new Paint();
    /**
     * Non-null only while a bookmark bar is shown.
     */
    private SpreadButtonsBinding mButtons;
    private Orientation mOrientation = Orientation.PORTRAIT;
    /**
     * Read only by the next set or setPage, so it takes effect on the next rebuild.
     */
    private boolean mForceOnePageLayout;

    /**
     * Hears taps on the pages' links and the first answer typed in a page's puzzles.
     */
    public interface Listener extends PageView.LinkListener {
        void onDidStartFillingCrossword(PageViewModel page);
    }

    public SpreadView(Context context, int mode, int selectionColor, BookmarksGateway bookmarksGateway, Listener listener, boolean enableCrosswords) {
        super(context);
        mMode = mode;
        mSelectionColor = selectionColor;
        mBookmarksGateway = bookmarksGateway;
        mListener = listener;
        mEnableCrosswords = enableCrosswords;
        mSelectionPaint.setStyle(Paint.Style.STROKE);
        mSelectionPaint.setStrokeWidth(SELECTION_FRAME_WIDTH);
        mSelectionPaint.setColor(selectionColor);
        setWillNotDraw(false);
    }

    /**
     * Shows the pages of the spread; with animated false the change is immediate.
     */
    public void set(SpreadViewModel spread, Orientation orientation, boolean animated) {
        setPages(spread.getPages(), orientation);
    }

    /**
     * Shows one page alone, as the reader does in portrait.
     */
    public void setPage(PageViewModel page, Orientation orientation) {
        setPages(Collections.singletonList(page), orientation);
    }

    private void setPages(List<PageViewModel> pages, Orientation orientation) {
        // Old page views and their puzzles are dropped before the new ones are built; auxiliary
        // views are kept.
        for (PageView pageView : mPageViews) {
            removeView(pageView);
        }
        mPageViews.clear();
        for (PageViewPuzzlesManager puzzles : mPuzzles) {
            if (puzzles != null) {
                puzzles.invalidate();
            }
        }
        mPuzzles.clear();
        mOrientation = orientation;
        // With the one-page layout forced, a two-page spread shows only its first page; a single
        // page is unaffected.
        List<PageViewModel> shown = mForceOnePageLayout && pages.size() > 1 ? pages.subList(0, 1) : pages;
        for (PageViewModel page : shown) {
            PageView pageView = new PageView(getContext(), page, orientation, mMode == MODE_THUMBNAIL);
            pageView.setLinkListener(mListener);
            mPageViews.add(pageView);
            // Inserting at the page count keeps the page views ahead of other children, so
            // auxiliary views and buttons added later draw over them.
            addView(pageView, mPageViews.size() - 1);
        }
        // One entry per shown page, null included, so the indices line up with mPageViews.
        for (PageViewModel page : shown) {
            mPuzzles.add(createPuzzles(page, orientation));
        }
        // The bookmark refers to the first shown page; with no pages the bar is only removed.
        setUpBookmarkButton(shown.isEmpty() ? null : shown.get(0));
        requestLayout();
    }

    public void setForceOnePageLayout(boolean forceOnePageLayout) {
        mForceOnePageLayout = forceOnePageLayout;
    }

    public List<PageView> getPageViews() {
        return mPageViews;
    }

    public void addAuxiliaryView(AuxiliaryView auxiliaryView) {
        mAuxiliaryViews.add(auxiliaryView);
        // A null view is still recorded but adds no child.
        if (auxiliaryView.getView() != null) {
            addView(auxiliaryView.getView());
        }
    }

    public void removeAuxiliaryView(View view) {
        AuxiliaryView auxiliaryView = getAuxiliaryView(view);
        if (auxiliaryView != null) {
            mAuxiliaryViews.remove(auxiliaryView);
            removeView(view);
        }
    }

    public AuxiliaryView getAuxiliaryView(View view) {
        for (AuxiliaryView auxiliaryView : mAuxiliaryViews) {
            if (auxiliaryView.getView() == view) {
                return auxiliaryView;
            }
        }
        return null;
    }

    private PageViewPuzzlesManager createPuzzles(PageViewModel page, Orientation orientation) {
        PageOrientation pageOrientation = page.getPageOrientation(orientation);
        // Puzzles appear only in page mode, when enabled and when this orientation has crosswords.
        if (!mEnableCrosswords || mMode != MODE_PAGES || pageOrientation == null || pageOrientation.getCrosswords() == null) {
            return null;
        }
        // Each issue gets its own directory under the app's files directory; if it cannot be
        // created the page gets no puzzles.
        File storage = new File(getContext().getFilesDir(), "editions-puzzles/" + page.getPage().getIssue().getID());
        if (!storage.exists() && !storage.mkdirs()) {
            return null;
        }
        return new PageViewPuzzlesManager(this, page.getGuid(), pageOrientation.getCrosswords(), getResources().getDisplayMetrics().density,
                storage.getAbsolutePath(), () -> {
                    if (mListener != null) {
                        mListener.onDidStartFillingCrossword(page);
                    }
                    // The callback is a Kotlin function returning Unit, which Java must return
                    // explicitly.
                    return kotlin.Unit.INSTANCE;
                });
    }

    private void setUpBookmarkButton(PageViewModel page) {
        // The bar of the previous page is removed on every call, so at most one bar exists.
        if (mButtons != null) {
            removeView(mButtons.getRoot());
            mButtons = null;
        }
        if (mMode != MODE_PAGES || mBookmarksGateway == null || page == null || page.getGuid() == null) {
            return;
        }
        mButtons = SpreadButtonsBinding.inflate(LayoutInflater.from(getContext()), this, false);
        mButtons.shareButton.setVisibility(View.GONE);
        // Bookmarks use 1-based page numbers: index 0 in the issue is page 1.
        int pageNumber = page.getIndexInIssue() + 1;
        String issueId = page.getPage().getIssue().getID();
        mButtons.bookmarkButton.setSelected(mBookmarksGateway.isPageBookmarked(pageNumber, issueId));
        mButtons.bookmarkButton.setOnClickListener(v -> {
            // The selected state is the bookmarked state; it flips only after the gateway reports
            // success.
            final boolean bookmarked = v.isSelected();
            // The gateway answers on its network thread; the button and the message are the UI thread's.
            BookmarksGateway.BookmarksGatewayCallback completion = success -> ContextCompat.getMainExecutor(getContext()).execute(() -> {
                if (success) {
                    v.setSelected(!bookmarked);
                } else {
                    Toast.makeText(getContext(), bookmarked ? R.string.ui_error_removing_bookmark : R.string.ui_error_adding_bookmark, Toast.LENGTH_SHORT).show();
                }
            });
            if (bookmarked) {
                mBookmarksGateway.removeBookmark(pageNumber, issueId, completion);
            } else {
                mBookmarksGateway.addBookmark(pageNumber, page.getPage().getIssue().getTitle(), issueId, completion);
            }
        });
        addView(mButtons.getRoot());
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // The view takes whatever size it is given; page views are measured in onLayout, once
        // their fitted sizes are known.
        setMeasuredDimension(width, height);
        if (mButtons != null) {
            mButtons.getRoot().measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        }
    }

    /**
     * The pages get one common height and keep their aspect ratios; together they fit the view.
     */
    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        float totalAspect = 0;
        for (PageView pageView : mPageViews) {
            totalAspect += aspectRatio(pageView.getPage());
        }
        // No pages means nothing is laid out, the button bar included.
        if (totalAspect <= 0) {
            return;
        }
        // Height is limited by whichever side runs out first. Example: a 1000 x 700 view with two
        // pages of ratio 0.7 gives a total of 1.4 and 1000 / 1.4 = 714.3, so the height is 700. x
        // starts at (1000 - 980) / 2 = 10, and the pages take 10 to 500 and 500 to 990.
        float pageHeight = Math.min(height, width / totalAspect);
        float x = (width - pageHeight * totalAspect) / 2;
        int top = Math.round((height - pageHeight) / 2);
        for (PageView pageView : mPageViews) {
            // Widths are rounded per page and x advances by the rounded width, so pages abut
            // without gaps.
            int pageWidth = Math.round(pageHeight * aspectRatio(pageView.getPage()));
            int left = Math.round(x);
            pageView.measure(MeasureSpec.makeMeasureSpec(pageWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Math.round(pageHeight), MeasureSpec.EXACTLY));
            pageView.layout(left, top, left + pageWidth, top + Math.round(pageHeight));
            x += pageWidth;
        }
        for (int i = 0; i < mPageViews.size() && i < mPuzzles.size(); i++) {
            PageViewPuzzlesManager puzzles = mPuzzles.get(i);
            PageView pageView = mPageViews.get(i);
            PageOrientation pageOrientation = pageView.getPage().getPageOrientation(mOrientation);
            if (puzzles != null && pageOrientation != null) {
                // Each puzzles manager gets the page's own size and the bounds of its page view,
                // then is told it is showing.
                puzzles.updateLayout(pageOrientation.getPageSize(), pageView.getTop(), pageView.getLeft(), pageView.getWidth(), pageView.getHeight());
                puzzles.puzzlesDidAppear();
            }
        }
        for (AuxiliaryView auxiliaryView : mAuxiliaryViews) {
            View view = auxiliaryView.getView();
            if (view == null) {
                continue;
            }
            // Pivot at the top-left corner, so scaling keeps that corner in place.
            view.setPivotX(0);
            view.setPivotY(0);
            view.setScaleX(auxiliaryView.getOriginalScale());
            view.setScaleY(auxiliaryView.getOriginalScale());
        }
        if (mButtons != null) {
            View buttons = mButtons.getRoot();
            // The bar sits at the right edge of the view, level with the top of the pages.
            buttons.layout(width - buttons.getMeasuredWidth(), top, width, top + buttons.getMeasuredHeight());
        }
    }

    private float aspectRatio(PageViewModel page) {
        PageOrientation pageOrientation = page.getPageOrientation(mOrientation);
        if (pageOrientation == null) {
            // Falls back to a ratio of 0.7 when the orientation is missing or its height is not
            // positive.
            return 0.7f;
        }
        Size size = pageOrientation.getPageSize();
        return size.height > 0 ? size.width / size.height : 0.7f;
    }

    @Override protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (isSelected() && !mPageViews.isEmpty()) {
            View first = mPageViews.get(0);
            View last = mPageViews.get(mPageViews.size() - 1);
            // The stroke is centred on the rectangle's edges, so insetting by half its width keeps
            // the frame inside the pages, from the first page's left to the last page's right.
            float inset = SELECTION_FRAME_WIDTH / 2f;
            canvas.drawRect(first.getLeft() + inset, first.getTop() + inset, last.getRight() - inset, last.getBottom() - inset, mSelectionPaint);
        }
    }

}
