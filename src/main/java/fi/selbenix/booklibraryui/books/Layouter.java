/*
 * Runs every ReadingContext operation (layout, position conversion and page rendering) on a
 * background executor and delivers each result to its callback through the main-thread executor.
 * layoutBook builds a PagedViewLayout that holds this object as its page bitmap provider, so later
 * page renders come back through renderBitmap. destroy disposes the context on the background
 * executor and cancels both executors, and finalize calls it if that step was skipped.
 */
package fi.selbenix.booklibraryui.books;

import android.graphics.Bitmap;

import fi.selbenix.common.CancelableExecutor;
import fi.selbenix.common.Log;

import java.util.concurrent.Executor;

class Layouter implements PagedViewLayout.PageBitmapProvider, PositionConverter
{
    /**
     * Set to null inside destroy's background task; finalize treats a non-null value as a sign
     * that destroy was never called.
     */
    private ReadingContext mReadingContext;

    /**
     * Both executors are wrapped so that destroy can cancel them.
     */
    private CancelableExecutor mMainThreadExecutor;
    private CancelableExecutor mBackgroundThreadExecutor;

    /**
     * Passed unchanged to every layoutPages call.
     */
    private final float mPointSize;

    public interface Callback
    {
        void onBookLayout(PagedViewLayout layout);
    }

    public Layouter(
          final ReadingContext readingContext,
          final Executor mainThreadExecutor,
          final Executor backgroundThreadExecutor,
          final float pointSize
    )
    {
        mReadingContext = readingContext;
        mMainThreadExecutor = new CancelableExecutor(mainThreadExecutor);
        mBackgroundThreadExecutor = new CancelableExecutor(backgroundThreadExecutor);
        mPointSize = pointSize;
    }

    /**
     * Runs on the background executor through renderBitmap; only the theme's text and page colors
     * reach renderPage.
     */
    private Bitmap bitmapForPage(
          final int pageIndex,
          final Theme theme
    )
    {
        final Bitmap bitmap = mReadingContext.renderPage(
              pageIndex,
              theme.getTextColor(),
              theme.getPageColor()
        );
        return bitmap;
    }

    public void destroy()
    {
        // Disposal is queued on the same background executor that runs all other ReadingContext
        // calls, not on the caller's thread, and that executor is cancelled only after the context
        // has been disposed.
        mBackgroundThreadExecutor.execute(() ->
        {
            mReadingContext.dispose();
            mReadingContext = null;

            mBackgroundThreadExecutor.cancel();
        });

        // The main-thread executor is cancelled at once, without waiting for the queued disposal.
        mMainThreadExecutor.cancel();
    }

    @Override
    public void finalize() throws Throwable
    {
        try
        {
            // A non-null value here means destroy was never called, because only destroy's task
            // clears the field.
            if (mReadingContext != null)
            {
                Log.error("Call destroy() when disposing Layouter objects to immediately release resources.");
                destroy();
            }
        }
        finally
        {
            super.finalize();
        }
    }

    public void layoutBook(
           final BookLayoutSpec bookLayoutSpec,
           final Callback callback
    )
    {
        mBackgroundThreadExecutor.execute(() ->
        {
            // The page count and the page start markers are read in the same background task,
            // right after layoutPages.
            mReadingContext.layoutPages(bookLayoutSpec.getLayoutSize(), bookLayoutSpec.getFontScale(), mPointSize);

            final int numberOfPages = mReadingContext.getNumberOfPages();
            final PositionMarker[] pageStartPositions = mReadingContext.getPositionMarkerForStartOfAllPages();

            final PagedViewLayout viewLayout = new PagedViewLayout(
                  this,
                  pageStartPositions,
                  numberOfPages,
                  bookLayoutSpec.getLayoutSize());

            // The layout object is built off the main thread and handed to the callback only on
            // it.
            mMainThreadExecutor.execute(() -> callback.onBookLayout(viewLayout));
        });
    }

    @Override
    public void positionIndexForPositionMarker(
          final PositionMarker positionMarker,
          final PositionIndexCallback callback
    )
    {
        mBackgroundThreadExecutor.execute(() ->
        {
            final int positionIndex = mReadingContext.getPositionIndex(positionMarker);
            mMainThreadExecutor.execute(() -> callback.onConvertedToPositionIndex(positionIndex));
        });
    }

    @Override
    public void positionMarkerForPositionIndex(
          final int positionIndex,
          final PositionMarkerCallback callback
    )
    {
        mBackgroundThreadExecutor.execute(() ->
        {
            final PositionMarker positionMarker = mReadingContext.getPositionMarkerForPositionIndex(positionIndex);
            mMainThreadExecutor.execute(() -> callback.onConvertedToPositionMarker(positionMarker));
        });
    }

    @Override
    public void renderBitmap(
          final int pageIndex,
          final int widthPixels,
          final int heightPixels,
          final Theme theme,
          PagedViewLayout.PageBitmapProvider.Callback callback
    )
    {
        mBackgroundThreadExecutor.execute(() ->
        {
            final Bitmap bitmap = bitmapForPage(pageIndex, theme);
            mMainThreadExecutor.execute(() -> callback.onBitmapRendered(bitmap));
        });
    }
}
