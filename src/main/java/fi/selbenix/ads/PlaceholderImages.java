/*
 * Loads a fallback bitmap stored in an ad's own directory and computes where to draw it so that it
 * fully covers a target rectangle. getPlaceholderImage first asks getPlaceholderImageFile for a
 * file named default-portrait or default-landscape with a png, jpg or jpeg extension, then decodes
 * it. getRectForDrawingPlaceholderImage is independent of file access: it takes the decoded bitmap
 * and the bounds it must fill. The class holds no state.
 */
package fi.selbenix.ads;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;


import fi.selbenix.common.Log;


import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

class PlaceholderImages
{
    public PlaceholderImages()
    {

    }

    /**
     * Returns null when no matching file is found or it cannot be opened. RGB_565 stores 2 bytes
     * per pixel with no alpha channel, half the memory of ARGB_8888, so transparency in the file
     * is not kept.
     */
    public static Bitmap getPlaceholderImage(String adIdentifier, File adDirectory, boolean portraitMode)
    {
        File file = getPlaceholderImageFile(adIdentifier, adDirectory, portraitMode);
        if(file == null)
        {
            Log.warn("No placeholder image file found.");
            return null;
        }
        Log.info("Getting bitmap for '" + file.getAbsolutePath() + "'.");
        FileInputStream fileInputStream = null;
        BufferedInputStream bufferedInputStream = null;
        try
        {
            // Opened in its own try so that a missing file returns null before the decode block,
            // whose finally only deals with closing.
            fileInputStream = new FileInputStream(file.getAbsolutePath());
        }
        catch(FileNotFoundException e)
        {
            Log.error(e);
            return null;
        }

        try
        {
            bufferedInputStream = new BufferedInputStream(fileInputStream);
            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;

            return BitmapFactory.decodeStream(bufferedInputStream, null, bitmapOptions);
        }
        finally
        {
            // An IOException while closing is only logged and does not replace the bitmap already
            // chosen as the return value.
            try
            {
                if(bufferedInputStream != null)
                {
                    bufferedInputStream.close();
                }
                if(fileInputStream != null)
                {
                    fileInputStream.close();
                }
            }
            catch(IOException e)
            {
                Log.error(e);
            }
        }
    }

    /**
     * Searches baseDirectory/adIdentifier. Names are lowercased with Locale.US before comparing,
     * so "Default-Portrait.PNG" matches, while the returned File keeps the name's original casing.
     * The first match in listing order wins.
     */
    private static File getPlaceholderImageFile(String adIdentifier, File baseDirectory, boolean portraitMode)
    {
        String baseFileName = portraitMode ? "default-portrait" : "default-landscape";
        String[] allowedExtensions = new String[] { "png", "jpg", "jpeg" };

        File adDirectory = new File(baseDirectory, adIdentifier);
        if (!adDirectory.exists()) {
            Log.warn("Ad directory does not exist: " + adDirectory.getAbsolutePath());
            return null;
        }
        File[] files = adDirectory.listFiles();

        String fileName = null;
        for (File file : files) {
            String name = file.getName().toLowerCase(Locale.US);
            for (String extension : allowedExtensions) {
                if (name.equals(baseFileName + "." + extension)) {
                    fileName = file.getName();
                    break;
                }
            }
            if (fileName != null) {
                break;
            }
        }
        // No matching name means the caller logs a warning and returns no bitmap.
        if (fileName == null) return null;
        return new File(adDirectory, fileName);
    }

    /**
     * Scales the bitmap by the larger of the two width and height ratios so it covers the bounds
     * while keeping its aspect ratio, then centres it, splitting the overflow evenly on both
     * sides. For a 200x100 bitmap in bounds (0,0,300,300): scaleX 1.5, scaleY 3, scale 3, so width
     * 600 and height 300, left = (300-600)/2 = -150, giving Rect(-150,0,450,300).
     */
    public static Rect getRectForDrawingPlaceholderImage(Bitmap bitmap, Rect boundingRect)
    {
        double scaleX = (double)boundingRect.width() / bitmap.getWidth();
        double scaleY = (double)boundingRect.height() / bitmap.getHeight();
        double scale = Math.max(scaleX, scaleY);

        double drawingWidth, drawingHeight;
        // The side with the larger ratio is copied exactly from the bounds, so rounding cannot
        // leave a gap on that side. Equal ratios take the else branch.
        if(scaleX > scaleY)
        {
            drawingWidth = boundingRect.width();
            drawingHeight = scale * bitmap.getHeight();
        }
        else
        {
            drawingWidth = scale * bitmap.getWidth();
            drawingHeight = boundingRect.height();
        }

        // The int casts truncate toward zero, so the result can differ from the exact position by
        // less than one pixel.
        int drawingLeft = (int)(boundingRect.left + (boundingRect.width() - drawingWidth) / 2.0D);
        int drawingTop = (int)(boundingRect.top + (boundingRect.height() - drawingHeight) / 2.0D);
        return new Rect(drawingLeft, drawingTop, (int)(drawingLeft + drawingWidth), (int)(drawingTop + drawingHeight));
    }
}
