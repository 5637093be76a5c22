/*
 * Displays one page orientation of a page. When attached with a non-zero size it asks the render
 * queue once per size for an image, retains the reference-counted result delivered to
 * onRenderImage and hands its tiles to a TilingImageView. Detaching cancels pending renderings and
 * releases the image. Touches are mapped into page coordinates and matched against the
 * orientation's links.
 */
package fi.selbenix.editions.reader.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import fi.selbenix.common.IntSize;
import fi.selbenix.common.Orientation;
import fi.selbenix.editions.reader.EditionsReader;
import fi.selbenix.editions.reader.cache.ReferenceCount;
import fi.selbenix.editions.reader.model.ContentDataLink;
import fi.selbenix.editions.reader.model.PageOrientation;
import fi.selbenix.editions.reader.model.view.PageViewModel;
import fi.selbenix.editions.reader.rendering.ImageRenderQueue;
import fi.selbenix.editions.reader.rendering.TiledBitmap;
import fi.selbenix.editions.reader.util.ImagePurpose;

import java.net.URL;
import java.util.List;

/**
 * Shows one page: asks the render queue for the page image at the view's size (a thumbnail in
 * the grid) and draws its tiles. A tap on one of the page's links is passed to the listener.
 */
@SuppressLint("ViewConstructor")
public class PageView extends FrameLayout implements ImageRenderQueue.RenderListener {
    public interface LinkListener {
        void onLinkClicked(PageViewModel page, URL url);
    }

    private final PageViewModel mPage;
    /**
     * True asks for THUMBNAIL renderings, false for PAGE.
     */
    private final boolean mThumbnail;
    private final TilingImageView mImageView;
    private Orientation mOrientation;
    private LinkListener mLinkListener;
    /**
     * Retained while shown and released before it is replaced or on detach, so its count covers
     * this view's use.
     */
    private ReferenceCount<TiledBitmap> mImage;
    /**
     * Size of the last request; zero means none, letting the next requestRender ask again.
     */
    private int mRequestedWidth;
    private int mRequestedHeight;

    public PageView(Context context, PageViewModel page, Orientation orientation, boolean thumbnail) {
        super(context);
        mPage = page;
        mOrientation = orientation;
        mThumbnail = thumbnail;
        setBackgroundColor(page.isAdPage() ? Color.LTGRAY : Color.WHITE);
        mImageView = new TilingImageView(context);
        addView(mImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public PageViewModel getPage() {
        return mPage;
    }

    public void setLinkListener(LinkListener linkListener) {
        mLinkListener = linkListener;
    }

    public void setOrientation(Orientation orientation) {
        if (orientation != mOrientation) {
            mOrientation = orientation;
            // Clearing the width makes requestRender ask for the new orientation even at the same
            // size.
            mRequestedWidth = 0;
            requestRender();
        }
    }

    /**
     * Whether the page image is drawn; false while it is being rendered.
     */
    public boolean hasImage() {
        return mImage != null;
    }

    private PageOrientation pageOrientation() {
        return mPage.getPageOrientation(mOrientation);
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        requestRender();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        requestRender();
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Skipped when the reader instance is not configured.
        if (EditionsReader.isInstanceConfigured()) {
            EditionsReader.getInstance().getImageRenderQueue().cancelRenderings(this);
        }
        releaseImage();
        // Resetting the requested size lets a re-attach request the image again.
        mRequestedWidth = 0;
        mRequestedHeight = 0;
    }

    private void requestRender() {
        PageOrientation pageOrientation = pageOrientation();
        int width = getWidth();
        int height = getHeight();
        // Nothing is requested in any of these cases: no orientation, an ad page with an ad ID,
        // before layout or attachment, a size already requested, or no configured reader.
        if (pageOrientation == null || mPage.getAdID() != null || width <= 0 || height <= 0 || !isAttachedToWindow()
                || (width == mRequestedWidth && height == mRequestedHeight) || !EditionsReader.isInstanceConfigured()) {
            return;
        }
        mRequestedWidth = width;
        mRequestedHeight = height;
        EditionsReader.getInstance().getImageRenderQueue().renderImage(this, pageOrientation, new IntSize(width, height),
                mThumbnail ? ImagePurpose.THUMBNAIL : ImagePurpose.PAGE);
    }

    @Override public void onRenderImage(PageOrientation pageOrientation, int width, int height, ReferenceCount<TiledBitmap> image, int imagePurpose, boolean cacheHit) {
        // Compared by identity with the current orientation, so a late result for an orientation
        // since changed is dropped.
        if (image == null || pageOrientation != pageOrientation() || !isAttachedToWindow()) {
            return;
        }
        releaseImage();
        // The previous image is released first, then this one is retained for as long as it is
        // shown.
        mImage = image.retain();
        TiledBitmap tiled = image.get();
        mImageView.clearTiles(false);
        mImageView.setFullSize(tiled.width, tiled.height);
        // Tiles are divider per row; the last column and row take the remainder, e.g. width 1003
        // with divider 8 gives columns 125 wide and a last one from 875 to 1003.
        int tileWidth = tiled.width / tiled.divider;
        int tileHeight = tiled.height / tiled.divider;
        for (int i = 0; i < tiled.bitmaps.length; i++) {
            int row = i / tiled.divider;
            int column = i % tiled.divider;
            int right = column == tiled.divider - 1 ? tiled.width : (column + 1) * tileWidth;
            int bottom = row == tiled.divider - 1 ? tiled.height : (row + 1) * tileHeight;
            mImageView.addTile(new Rect(column * tileWidth, row * tileHeight, right, bottom), tiled.bitmaps[i]);
        }
        mImageView.setVisibleRect(0, 0, getWidth(), getHeight());
    }

    private void releaseImage() {
        mImageView.clearTiles(true);
        if (mImage != null) {
            mImage.release();
            mImage = null;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override public boolean onTouchEvent(MotionEvent event) {
        PageOrientation pageOrientation = pageOrientation();
        List<ContentDataLink> links = pageOrientation == null ? null : pageOrientation.getLinks();
        if (links == null || mLinkListener == null || getWidth() == 0) {
            return super.onTouchEvent(event);
        }
        // View pixels are scaled into page coordinates, the space link areas are in: a 600-wide
        // page shown 300 wide makes scale 2, so a tap at x 100 tests x 200.
        float scaleX = pageOrientation.getPageSize().width / getWidth();
        float scaleY = pageOrientation.getPageSize().height / getHeight();
        float x = event.getX() * scaleX;
        float y = event.getY() * scaleY;
        for (ContentDataLink link : links) {
            RectF area = link.getArea();
            // The first link containing the point wins.
            if (area.contains(x, y)) {
                // Every event inside a link is consumed so the gesture's later events, including
                // ACTION_UP, reach this view; only the up reports the click.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    mLinkListener.onLinkClicked(mPage, link.getUrl());
                }
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
