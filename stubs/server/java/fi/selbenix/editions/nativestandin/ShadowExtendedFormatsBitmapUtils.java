// Stand-in for the native AVIF decoder of the page renderer library (libmaggio_native.so): under Robolectric it gives plain placeholder images.
package fi.selbenix.editions.nativestandin;

import android.graphics.Bitmap;

import fi.selbenix.common.IntSize;
import fi.selbenix.editions.reader.util.ExtendedFormatsBitmapUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.InputStream;

/**
 * AVIF thumbnails decode to images of the requested size in their page's colour (as the page
 * renderer stand-in draws the page).
 */
@Implements(value = ExtendedFormatsBitmapUtils.class, isInAndroidSdk = false)
public class ShadowExtendedFormatsBitmapUtils {
    private static final int SIZE = 256;

    @Implementation
    protected static IntSize decodeAVIFSize(InputStream stream) {
        return new IntSize(SIZE, SIZE);
    }

    @Implementation
    protected static Bitmap decodeAVIF(InputStream stream, int reqWidth, int reqHeight, int bitmapConfigOrdinal) {
        Bitmap bitmap = Bitmap.createBitmap(reqWidth > 0 ? reqWidth : SIZE, reqHeight > 0 ? reqHeight : SIZE, Bitmap.Config.RGB_565);
        bitmap.eraseColor(ShadowMDFPageRenderer.pageColor(stream));
        return bitmap;
    }
}
