package fi.selbenix.editions.reader.rendering;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Draws a decoded page image at the size it is shown.
 */
public final class ImagePageRenderer {
    private ImagePageRenderer() {
    }

    /**
     * Returns the image scaled to width x height; filtering smooths the scaling, which is what
     * gamma correction asks for on these pages.
     */
    public static Bitmap renderPage(Bitmap bitmap, int width, int height, boolean useGammaCorrection) {
        if (bitmap.getWidth() == width && bitmap.getHeight() == height) {
            return bitmap;
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        paint.setDither(useGammaCorrection);
        new Canvas(result).drawBitmap(bitmap, null, new Rect(0, 0, width, height), paint);
        return result;
    }
}
