// Stand-in for the native e-paper page renderer (libmaggio_native.so, not in the repo): under Robolectric it draws a plain placeholder page.
package fi.selbenix.editions.nativestandin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import fi.selbenix.editions.reader.rendering.MDFPageRenderer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The native methods of MDFPageRenderer: each page is one colour of its own, from the page number
 * that its MDF file names, with a dark frame, drawn whole or tile by tile; the library load is skipped.
 */
@Implements(value = MDFPageRenderer.class, isInAndroidSdk = false)
public class ShadowMDFPageRenderer {
    private static final int FRAME_COLOR = 0xFF404040;

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static boolean renderPage(Bitmap bitmap, InputStream baseLayerStream, InputStream upperLayerStream, InputStream stencilStream,
                                        String cacheID, int width, int height, int bitmapConfig, boolean useGammaCorrection) {
        draw(bitmap, pageColor(baseLayerStream), 0, 0, width, height);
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
        int color = pageColor(baseLayerStream);
        for (int i = 0; i < bitmaps.length; i++) {
            draw(bitmaps[i], color, (i % tileCount) * tileWidth, (i / tileCount) * tileHeight, width, height);
        }
        return true;
    }

    /**
     * The colour of a page: its number (the first number in the file, "page 3 mdf" as the stand-in
     * server writes it) turns the hue, so that pages next to each other differ.
     */
    static int pageColor(InputStream stream) {
        int number = 0;
        try {
            Matcher digits = Pattern.compile("\\d+").matcher(new String(stream.readNBytes(64), StandardCharsets.UTF_8));
            if (digits.find()) {
                number = Integer.parseInt(digits.group());
            }
        } catch (IOException e) {
            // An unreadable page keeps the colour of number 0.
        }
        return java.awt.Color.HSBtoRGB(number * 0.29f, 0.55f, 0.85f);
    }

    /** Draws the part of the page that starts at (left, top) of a width x height page. */
    private static void draw(Bitmap bitmap, int color, int left, int top, int width, int height) {
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(color);
        Paint frame = new Paint();
        frame.setColor(FRAME_COLOR);
        frame.setStyle(Paint.Style.STROKE);
        frame.setStrokeWidth(Math.max(2, width / 50f));
        canvas.translate(-left, -top);
        canvas.drawRect(0, 0, width, height, frame);
    }
}
