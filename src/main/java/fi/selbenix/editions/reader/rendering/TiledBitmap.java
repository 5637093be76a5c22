package fi.selbenix.editions.reader.rendering;

import android.graphics.Bitmap;

/**
 * A rendered page image of width x height pixels, in divider x divider tiles stored row by row
 * (one tile when divider is 1). The last row and column take the remainder of the size.
 */
public class TiledBitmap {
    public final Bitmap[] bitmaps;
    public final int width;
    public final int height;
    public final int divider;

    public TiledBitmap(Bitmap[] bitmaps, int width, int height, int divider) {
        this.bitmaps = bitmaps;
        this.width = width;
        this.height = height;
        this.divider = divider;
    }

    /**
     * Bytes held by the tiles.
     */
    public long sizeOf() {
        long size = 0;
        for (Bitmap bitmap : bitmaps) {
            if (bitmap != null && !bitmap.isRecycled()) {
                size += bitmap.getAllocationByteCount();
            }
        }
        return size;
    }
}
