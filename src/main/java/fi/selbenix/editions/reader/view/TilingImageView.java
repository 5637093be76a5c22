/*
 * Draws a base image through the parent image view and paints bitmap tiles over it, each placed by
 * a rectangle in full-size source coordinates. Callers set the full size with setFullSize, add
 * tiles with addTile and report the visible area in view coordinates with setVisibleRect. onDraw
 * scales each tile rectangle to the view's current size and draws only the tiles that meet that
 * area. setTilesEnabled and clearTiles hide or drop the overlay without touching the base image.
 */
package fi.selbenix.editions.reader.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;



import fi.selbenix.common.Log;

import java.util.ArrayList;

public class TilingImageView extends AppCompatImageView {
    /**
     * The rect is stored as passed, so a caller that changes it later also moves the tile.
     */
    private static class Tile {
        private Tile() {}
        private Bitmap bitmap;
        private Rect rect;
    }

    private int mFullSizeWidth;
    private int mFullSizeHeight;

    /**
     * Scratch rect that is overwritten for each tile in onDraw, so drawing allocates nothing per
     * tile.
     */
    private final Rect mReusableRect = new Rect();
    private Rect mViewRect = new Rect();
    private ArrayList<Tile> mTiles;

    /**
     * addTile sets this back to true, so adding a tile turns drawing back on after
     * setTilesEnabled(false).
     */
    private boolean mTilesEnabled = true;
    /**
     * Stays empty until setVisibleRect runs, and an empty rect meets no tile, so nothing is
     * overlaid before then.
     */
    private final Rect mVisibleRect = new Rect();

    private Paint mPaint;

    public TilingImageView(Context context) {
        super(context, null);
        init();
    }

    public TilingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TilingImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            setForceDarkAllowed(false);
        }
        mPaint = new Paint();
        mPaint.setFilterBitmap(true);
    }

    // Scales a rect given in full-size source coordinates to view coordinates.
    private Rect sourceToViewRect(Rect source, Rect target) {
        // For example, a 2000x3000 source in a 1000x1500 view gives 0.5, so source
        // (400,600,800,1200) maps to (200,300,400,600). Before setFullSize the float division
        // yields Infinity or NaN instead of throwing.
        float scaleX = (float)getWidth() / mFullSizeWidth;
        float scaleY = (float)getHeight() / mFullSizeHeight;
        int sourceLeft = source.left;
        int sourceTop = source.top;
        int sourceRight = source.right;
        int sourceBottom = source.bottom;
        target.left = (int)(sourceLeft * scaleX);
        target.top = (int)(sourceTop * scaleY);
        target.bottom = (int)(sourceBottom * scaleY);
        target.right = (int)(sourceRight * scaleX);
        return target;
    }

    public void setVisibleRect(int left, int top, int right, int bottom) {
        mVisibleRect.left = left;
        mVisibleRect.top = top;
        mVisibleRect.right = right;
        mVisibleRect.bottom = bottom;
        invalidate();
    }

    /**
     * Does not invalidate, so the tile shows on the next redraw.
     */
    public void addTile(Rect rect, Bitmap bitmap) {
        Log.debug("adding tile, rect: " + rect);
        mTilesEnabled = true;
        if (mTiles == null) {
            mTiles = new ArrayList<>();
        }
        Tile tile = new Tile();
        tile.bitmap = bitmap;
        tile.rect = rect;
        mTiles.add(tile);
    }

    /**
     * Invalidates only if tiles were removed; an empty or never-created list is left alone.
     */
    public void clearTiles(boolean invalidate) {
        if (mTiles != null && !mTiles.isEmpty()) {
            mTiles.clear();
            if (invalidate) {
                invalidate();
            }
        }
    }

    public boolean isTilesEnabled() {
        return mTilesEnabled;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mTilesEnabled) {
            if (mTiles != null && !mTiles.isEmpty()) {
                int count = 0;
                for (Tile tile : mTiles) {
                    Rect tileViewRect = sourceToViewRect(tile.rect, mReusableRect);
                    if (tileViewRect.intersects(mVisibleRect.left, mVisibleRect.top, mVisibleRect.right, mVisibleRect.bottom)) {
                        // A null source rect stretches the whole bitmap into the scaled rectangle.
                        canvas.drawBitmap(tile.bitmap, null, tileViewRect, mPaint);
                        count++;
                    }
                }
                if (Log.isVerbose()) {
                    Log.verbose("visible tile count: " + count);
                }
            }
        }
    }

    public void setFullSize(int fullSizeWidth, int fullSizeHeight) {
        mFullSizeWidth = fullSizeWidth;
        mFullSizeHeight = fullSizeHeight;
    }

    public void setTilesEnabled(boolean tilesEnabled) {
        if (tilesEnabled != mTilesEnabled) {
            mTilesEnabled = tilesEnabled;
            invalidate();
        }
    }
}
