/*
 * Maps position markers to page indices for a laid-out book and builds one view per page, whose
 * bitmap a PageBitmapProvider fills in through a callback. mPositionMarkers holds one marker per
 * page, used as page starts: getPageIndexForPositionMarker scans them and getPositionMarker
 * returns one by index.
 */
package fi.selbenix.booklibraryui.books;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import fi.selbenix.common.IntSize;

/**
 * Turns laid-out pages into Android views showing the rendered page bitmaps.
 */
class PagedViewLayout {

    public interface PageBitmapProvider {

        public interface Callback {
            public void onBitmapRendered(Bitmap bitmap);
        }

        void renderBitmap(int pageIndex, int width, int height, Theme theme, Callback callback);
    }

    private int mPageCount;
    private final IntSize mLayoutSize;
    private final PageBitmapProvider mPageBitmapProvider;
    private final PositionMarker[] mPositionMarkers;

    public PagedViewLayout(
            PageBitmapProvider pageBitmapProvider,
            PositionMarker[] positionMarkers,
            int pageCount,
            IntSize layoutSize) {
        mPageBitmapProvider = pageBitmapProvider;
        mPositionMarkers = positionMarkers;
        mPageCount = pageCount;
        mLayoutSize = layoutSize;
    }

    public int getPageCount() {
        return mPageCount;
    }

    /**
     * A null marker gives page 0. The scan moves forward while the marker compares as 1 against a
     * page's marker. An exact match (0) returns that page, running past every page returns the
     * last one, and stopping early returns the page before, at least 0. Example: with page markers
     * A<B<C and a marker between B and C, the comparisons give 1, 1, then -1 at i=2, so j=2 and
     * the result is 1. With no pages, fi stays 0 and 0 is returned.
     */
    public int getPageIndexForPositionMarker(PositionMarker positionMarker) {
        if (positionMarker == null) {
            return 0;
        }

        int i = 0;
        int j = 0;
        int fi = 0;
        while (i < mPageCount) {
            fi = positionMarker.compareTo(mPositionMarkers[i]);
            if (fi != 1) {
                break;
            }
            // The marker lies past the start of this page
            j += 1;
            i += 1;
        }
        if (fi == 0) {
            return i;
        }
        if (fi == 1) {
            return mPageCount-1;
        }
        return Math.max(0, j-1);
    }

    /**
     * An index at or past the end of the array gives null instead of an exception.
     */
    public PositionMarker getPositionMarker(int pageIndex) {
        if (pageIndex >= mPositionMarkers.length) {
            return null;
        }
        return mPositionMarkers[pageIndex];
    }

    public View getViewForPage(Theme theme, int pageIndex, View resourceViewForContext) {
        final ImageView imageView = new ImageView(resourceViewForContext.getContext());
        int width = mLayoutSize.width;
        int height = mLayoutSize.height;
        // The callback ignores a null bitmap and any bitmap that arrives while the image view has
        // no parent.
        mPageBitmapProvider.renderBitmap(pageIndex, width, height, theme, new PageBitmapProvider.Callback() {
            @Override
            public void onBitmapRendered(Bitmap bitmap) {
                if (bitmap == null) {
                    return;
                }
                if (imageView.getParent() == null) {
                    return;
                }
                imageView.setImageBitmap(bitmap);
            }
        });
        // The ImageView is wrapped in a LinearLayout that fills its parent, and that LinearLayout
        // becomes the ImageView's parent.
        LinearLayout linearLayout = new LinearLayout(resourceViewForContext.getContext());
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));


        linearLayout.addView(imageView);
        return linearLayout;
    }
}
