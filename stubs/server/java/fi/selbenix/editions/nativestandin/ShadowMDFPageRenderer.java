// Stand-in for the native e-paper page renderer (libmaggio_native.so, not in the repo): under Robolectric it draws a plain placeholder page.
package fi.selbenix.editions.nativestandin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import fi.selbenix.editions.reader.rendering.MDFPageRenderer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.InputStream;

/**
 * The native methods of MDFPageRenderer: each page is light grey with a dark frame, drawn whole or
 * tile by tile; the library load is skipped.
 */
@Implements(value = MDFPageRenderer.class, isInAndroidSdk = false)
public class ShadowMDFPageRenderer {
    private static final int PAGE_COLOR = 0xFFE0E0E0;
    private static final int FRAME_COLOR = 0xFF404040;

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static boolean renderPage(Bitmap bitmap, InputStream baseLayerStream, InputStream upperLayerStream, InputStream stencilStream,
                                        String cacheID, int width, int height, int bitmapConfig, boolean useGammaCorrection) {
        draw(bitmap, 0, 0, width, height);
        return true;
    }

    @Implementation
    protected static boolean renderTiledPage(Bitmap[] bitmaps, InputStream baseLayerStream, InputStream upperLayerStream, InputStream stencilStream,
                                             String cacheID, int width, int height, int bitmapConfig, int tileCount, boolean useGammaCorrection) {
        return renderTiledPage2(bitmaps, baseLayerStream, upperLayerStream, stencilStream, cacheID, width, height, bitmapConfig, tileCount, useGammaCorrection);
    }

    /**
     * Tiles are stored row by row, as the Java side of the renderer allocates them.
     */
    @Implementation
    protected static boolean renderTiledPage2(Bitmap[] bitmaps, InputStream baseLayerStream, InputStream upperLayerStream, InputStream stencilStream,
                                              String cacheID, int width, int height, int bitmapConfig, int tileCount, boolean useGammaCorrection) {
        int tileWidth = width / tileCount;
        int tileHeight = height / tileCount;
        for (int i = 0; i < bitmaps.length; i++) {
            draw(bitmaps[i], (i % tileCount) * tileWidth, (i / tileCount) * tileHeight, width, height);
        }
        return true;
    }

    /** Draws the part of the page that starts at (left, top) of a width x height page. */
    private static void draw(Bitmap bitmap, int left, int top, int width, int height) {
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(PAGE_COLOR);
        Paint frame = new Paint();
        frame.setColor(FRAME_COLOR);
        frame.setStyle(Paint.Style.STROKE);
        frame.setStrokeWidth(Math.max(2, width / 50f));
        canvas.translate(-left, -top);
        canvas.drawRect(0, 0, width, height, frame);
    }
}
