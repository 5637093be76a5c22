/*
 * Loads a stored page image and decodes it into a bitmap for the reader. getBitmap joins the issue
 * base directory and the page file reference's relative path, opens that file through a wrapped
 * stream and decodes it at reduced size. getScaledSize hands back the requested size unchanged.
 */
package fi.selbenix.maggio.reader.rendering.bitmaps;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;

import com.blueconic.impl.c;

import fi.selbenix.common.Log;
import fi.selbenix.maggio.reader.model.PageOrientation;
import fi.selbenix.maggio.reader.model.Size;

import io.sentry.instrumentation.file.SentryFileInputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class PageBitmapProvider implements BitmapProvider {
    private final @NonNull PageOrientation mPageOrientation;

    public PageBitmapProvider(@NonNull PageOrientation pageOrientation) {
        mPageOrientation = pageOrientation;
    }

    @Override
    public Bitmap getBitmap() {
        String pagePath = mPageOrientation.getPage().getIssue().getIssueBasePath().getAbsolutePath() +
                File.separator +
                mPageOrientation.getPageFileReference().getFilePath();

        Log.info("Getting bitmap for '" + pagePath +"'.");
        SentryFileInputStream is = null;
        BufferedInputStream bufferedInputStream = null;
        try {
            is = c.create(new FileInputStream(pagePath), pagePath);
            bufferedInputStream = new BufferedInputStream(is);
            // Decode at half resolution in a compact pixel format
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 2 halves each side, so a 2000x3000 page decodes to 1000x1500, a
            // quarter of the pixels. RGB_565 stores two bytes per pixel and has no alpha.
            options.inSampleSize = 2;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap bitmap = BitmapFactory.decodeStream(bufferedInputStream, null, options);
            return bitmap;
        } catch (FileNotFoundException e) {
            Log.error(e);
            return null;
        } finally {
            try {
                // Close failures are logged rather than thrown, so they do not replace the
                // returned bitmap.
                if (bufferedInputStream != null) bufferedInputStream.close();
                if (is != null) is.close();
            } catch (IOException e) {
                Log.error(e);
            }
        }
    }

    @Override
    public Size getScaledSize(Bitmap bitmap, @NonNull Size size) {
        return size;
    }
}
