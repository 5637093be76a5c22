package fi.selbenix.editions.reader.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;

import fi.selbenix.common.IntSize;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Static helpers for decoding bitmaps; the decode methods record each load in the destination
 * cache's stats.
 */
public class BitmapUtils {

    private BitmapUtils() {
    }

    /**
     * Same as the four-argument version with boundToReqSize false, so there is no cap on the pixel
     * count.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        return calculateInSampleSize(options, reqWidth, reqHeight, false);
    }

    /**
     * Calculate an inSampleSize for use in a {@link BitmapFactory.Options} object when decoding
     * bitmaps using the decode* methods from {@link BitmapFactory}. This implementation calculates
     * the closest inSampleSize that is a power of 2 and will result in the final decoded bitmap
     * having a width and height equal to or larger than the requested width and height. A value of
     * 2 will half the size of the final bitmap, 4 will result in one fourth of the size, and so on.
     *
     * @param options An options object with out* params already populated (run through a decode*
     *                method with inJustDecodeBounds==true.
     * @param reqWidth The requested width of the resulting bitmap.
     * @param reqHeight The requested height of the resulting bitmap.
     * @param boundToReqSize If true constraints the final size of the image to reqWidth *
     *                       reqHeight*2 to prevent OOM when decoding large images.
     * @return The value to be used for inSampleSize.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight, boolean boundToReqSize) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        // Stays 1 (full size) when the image already fits within reqWidth x reqHeight.
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // Half of the raw height and width
            final int heightRatio = height / 2;
            final int widthRatio = width / 2;

            // Choose the smallest ratio as inSampleSize value, this will guarantee
            // a final image with both dimensions larger than or equal to the
            // requested height and width.
            while (heightRatio / inSampleSize > reqHeight && widthRatio / inSampleSize > reqWidth) {
                // Example: a 4000x3000 image with a 1000x750 request has halves 2000x1500. Both
                // exceed the request, so the size becomes 2. Then 2000/2 is not above 1000, so it
                // stops at 2 and decodes to 2000x1500, still at least the request.
                inSampleSize *= 2;
            }

            // Optionally make sure the final pixel count is less than or equal to
            // reqWidth * reqHeight * 2
            if (boundToReqSize) {
                // Each doubling below also halves this estimate, and the loop stops once it is at
                // most twice the requested area. The result stays a power of 2.
                long pixelCount = width * height / inSampleSize;
                long maxPixelCount = reqWidth * reqHeight * 2;
                while (pixelCount > maxPixelCount) {
                    inSampleSize *= 2;
                    pixelCount /= 2;
                }
            }
        }

        return inSampleSize;
    }

    public static Bitmap decodeBitmapRegionFromFile(String file, Rect rect, ImageCache destCache)
            throws IOException {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 uses 2 bytes per pixel and has no alpha channel.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inSampleSize = 1;
        options.outWidth = rect.width();
        options.outHeight = rect.height();

        BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(file, false);
        Bitmap bitmap;
        try {
            bitmap = decoder.decodeRegion(rect, options);
        } finally {
            decoder.recycle();
        }
        // Stats record the region size, not the size of the returned bitmap.
        destCache.getStats().log(rect.width(), rect.height(), true, false, null, false);
        return bitmap;
    }

    /**
     * Decode and sample down a bitmap from a file input stream to the requested width and height.
     *
     * @param inputStream The input stream that holds the bitmap data.
     * @param reqWidth The requested width of the resulting bitmap
     * @param reqHeight The requested height of the resulting bitmap
     * @param destCache Cache where the loaded statistics are written.
     * @param options Bitmap options to use, or null for default
     * @return A bitmap sampled down from the original with the same aspect ratio and dimensions
     * that are equal to or greater than the requested width and height
     */
    public static Bitmap decodeSampledBitmapFromFile(InputStream inputStream, int reqWidth,
            int reqHeight, ImageCache destCache, BitmapFactory.Options options) {

        // Caller-supplied options are modified: inJustDecodeBounds and inSampleSize are
        // overwritten.
        if (options == null) {
            options = new BitmapFactory.Options();
        }

        // The bounds pass reads the image header, so the stream is rewound before the real decode.
        if (!inputStream.markSupported()) {
            inputStream = new BufferedInputStream(inputStream);
        }
        inputStream.mark(Integer.MAX_VALUE);
        // First decode with inJustDecodeBounds=true to check dimensions
        options.inJustDecodeBounds = true;
        // Bounds-only pass: it returns null and fills outWidth/outHeight without allocating
        // pixels.
        BitmapFactory.decodeStream(inputStream, null, options);
        try {
            inputStream.reset();
        } catch (IOException e) {
            return null;
        }

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
        // Stats record the requested size, not the decoded size.
        destCache.getStats().log(reqWidth, reqHeight, true, false, null, false);
        return bitmap;
    }

    /**
     * Decode a bitmaps dimensions.
     * @param bitmapStream The input stream that holds the bitmap data.
     * @return The bitmap dimensions
     * @throws IOException on failure to read the stream
     */
    public static IntSize decodeSizeFromBitmapStream(InputStream bitmapStream) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // No pixels are allocated. If the stream cannot be decoded, outWidth and outHeight are -1.
        BitmapFactory.decodeStream(bitmapStream, null, options);
        return new IntSize(options.outWidth, options.outHeight);
    }

}
