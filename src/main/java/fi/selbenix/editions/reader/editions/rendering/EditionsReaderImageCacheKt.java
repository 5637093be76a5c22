package fi.selbenix.editions.reader.editions.rendering;

import kotlin.NoWhenBranchMatchedException;

public final class EditionsReaderImageCacheKt {
    /**
     * Bytes held by a page bitmap. Any PageBitmap subtype other than Image or TiledImage throws.
     */
    static final int imageMemory(PageBitmap pageBitmap) {
        if (pageBitmap instanceof PageBitmap.Image) {
            return ((PageBitmap.Image)pageBitmap).getBitmap().getByteCount();
        } else if (pageBitmap instanceof PageBitmap.TiledImage) {
            return ((PageBitmap.TiledImage)pageBitmap).getTiledBitmap().sizeOf();
        } else {
            throw new NoWhenBranchMatchedException();
        }
    }
}
