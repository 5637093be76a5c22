/*
 * Wraps one native book rendering context, held as an address. initialize builds it from the three
 * book buffers and the asset provider, layoutPages lays out pages for a size and records the page
 * count, renderPage draws one page into a new ARGB_8888 bitmap, and dispose frees the context. The
 * remaining accessors pass the address to native functions for book info, the table of contents
 * and position markers. These calls rely on initialize having succeeded, and renderPage also needs
 * layoutPages to have run first.
 */
package fi.selbenix.booklibraryui.books;

import android.graphics.Bitmap;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.IntSize;
import fi.selbenix.common.Log;

/**
 * Can read the book from disk into native code data structures for rendering text, and also can generate bitmaps
 * for a given page.
 */
/*pkg*/ class ReadingContext {

    /**
     * The native entry points are static and take the context address explicitly; the instance
     * methods below supply it from the field.
     */
    public static native void disposeBook(long nativeRenderingContextAddress);
    public static native BookInfo getBookInfo(long nativeRenderingContextAddress);
    public static native String getTocEntriesJson(long nativeRenderingContextAddress);
    public static native long initializeNativeBookReadingContext(FileDataProviderBasedAssetProvider fileDataProviderBasedAssetProvider, byte[] jsonData, byte[] textData, byte[] bitmapData, float displayDpiScale);
    public static native int layoutPages(long nativeRenderingContextAddress, int width, int height, double horizontalScale, float displayScale);
    public static native boolean renderPageIntoBitmap(long nativeRenderingContextAddress, Bitmap bitmap, int pageIndex, int bitmapWidth, int bitmapHeight, long currentTheme, long thumbThemeOrNull);
    public static native int getPositionIndexForPositionMarker(long nativeRenderingContextAddress, PositionMarker positionMarker);
    public static native PositionMarker getPositionMarkerForPositionIndex(long nativeRenderingContextAddress, int positionIndex);
    public static native PositionMarker[] getPositionMarkersForStartOfAllPages(long nativeRenderingContextAddress);

    private int mNumPages = 0;
    private IntSize mPageSize;

    /**
     * Zero means there is no native context: before initialize, after a failed initialize, and
     * after dispose.
     */
    private long nativeRenderingContextAddress = 0;

    public ReadingContext() {
        loadNativeLibraries();
    }

    /**
     * Called by every constructor. A load failure is only logged, so it shows up later as an error
     * when a native method is called.
     */
    private static void loadNativeLibraries() {
        try {
            System.loadLibrary("maggio_native");
        }
        catch (UnsatisfiedLinkError error) {
            Log.error(error);
        }
    }

    /**
     * A second call does nothing, because the address is zeroed after the context is freed.
     */
    public void dispose() {
        if (nativeRenderingContextAddress != 0) {
            disposeBook(nativeRenderingContextAddress);
        }
        nativeRenderingContextAddress = 0;
    }

    public BookInfo getBookInfo() {
        return getBookInfo(nativeRenderingContextAddress);
    }

    public int getNumberOfPages() {
        return mNumPages;
    }

    public int getPositionIndex(PositionMarker positionMarker) {
        return getPositionIndexForPositionMarker(nativeRenderingContextAddress, positionMarker);
    }

    public PositionMarker getPositionMarkerForPositionIndex(int positionIndex) {
        return getPositionMarkerForPositionIndex(nativeRenderingContextAddress, positionIndex);
    }

    public PositionMarker[] getPositionMarkerForStartOfAllPages() {
        return getPositionMarkersForStartOfAllPages(nativeRenderingContextAddress);
    }

    /**
     * The native side returns the table of contents as JSON, which TocParser turns into a Toc.
     */
    public Toc getToc() {
        return TocParser.parseTocFromJSONString(getTocEntriesJson(nativeRenderingContextAddress));
    }

    /**
     * Reports success only when the native side returns a non-zero address; a failed call also
     * leaves the field at 0.
     */
    public boolean initialize(FileDataProviderBasedAssetProvider fileDataProviderBasedAssetProvider, byte[] jsonData, byte[] textData, byte[] bitmapData, float displayDpiScale) {
        nativeRenderingContextAddress = initializeNativeBookReadingContext(fileDataProviderBasedAssetProvider, jsonData, textData, bitmapData, displayDpiScale);
        if (nativeRenderingContextAddress != 0) {
            return true;
        }

        return false;
    }

    /**
     * Stores the page size for renderPage and replaces the page count with the number that native
     * layout returns.
     */
    public void layoutPages(IntSize pageSize, double horizontalScale, float displayDpiScale) {
        mPageSize = pageSize;
        mNumPages = layoutPages(nativeRenderingContextAddress, pageSize.width, pageSize.height, horizontalScale, displayDpiScale);
    }

    /**
     * Needs layoutPages to have run so the page size is known. The int theme values widen to the
     * native long parameters, and the bitmap is returned whatever the native render reports.
     */
    public Bitmap renderPage(int pageIndex, int currentTheme, int nullableThumbTheme) {
        Assertions.assertTrue(mPageSize != null);
        Bitmap bitmap = Bitmap.createBitmap(mPageSize.width, mPageSize.height, Bitmap.Config.ARGB_8888);
        renderPageIntoBitmap(nativeRenderingContextAddress, bitmap, pageIndex, mPageSize.width, mPageSize.height, currentTheme, nullableThumbTheme);
        return bitmap;
    }
}
