/*
 * Produces a TiledBitmap of one page orientation at exactly mWidth x mHeight. Full-size requests
 * for an MDF reference go to MDFPageRenderer, along with the page's three stores and the contents
 * directory, and the tiles it returns are wrapped with TILE_COUNT as the divider. Every other
 * request resolves an image file through ImageRenderQueue, decodes it sampled to the size, scales
 * it with ImagePageRenderer and wraps it as one tile. Failures come back as OperationResults
 * holding an Exception rather than being thrown.
 */
package fi.selbenix.editions.reader.rendering;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import fi.selbenix.common.Orientation;
import fi.selbenix.editions.reader.model.Issue;
import fi.selbenix.editions.reader.model.IssueFileSource;
import fi.selbenix.editions.reader.model.Page;
import fi.selbenix.editions.reader.model.PageFileReference;
import fi.selbenix.editions.reader.model.PageOrientation;
import fi.selbenix.editions.reader.util.ExtendedFormatsBitmapUtils;
import fi.selbenix.editions.reader.util.ImagePurpose;

import java.io.InputStream;

/**
 * Renders one page orientation at width x height: a thumbnail from the thumbnail files, a full
 * page from its image file or, for the native-rendered variant, with the page renderer. The result
 * is a {@link TiledBitmap}.
 */
public class ImageRenderOperation extends Operation {
    /**
     * The same value goes to the MDF renderer and becomes the TiledBitmap divider, which PageView
     * reads as the tiles per row, so the two must agree.
     */
    private static final int TILE_COUNT = 8;

    private final PageOrientation mPageOrientation;
    private final int mWidth;
    private final int mHeight;
    private final int mImagePurpose;
    private final boolean mUseGammaCorrection;

    public ImageRenderOperation(PageOrientation pageOrientation, int width, int height, int imagePurpose, boolean useGammaCorrection) {
        super(false);
        mPageOrientation = pageOrientation;
        mWidth = width;
        mHeight = height;
        mImagePurpose = imagePurpose;
        mUseGammaCorrection = useGammaCorrection;
    }

    @Override public OperationResults doOperation() {
        IssueFileSource fileSource = getIssue().getIssueFileSource();
        // Thumbnail purposes never take the MDF path, even for an MDF page.
        boolean thumbnail = ImagePurpose.isSizeThumbnail(mImagePurpose);
        PageFileReference reference = mPageOrientation.getPageFileReference();
        if (!thumbnail && reference.getType() == PageFileReference.PageFileReferenceType.MDF) {
            Bitmap[] tiles = MDFPageRenderer.renderTiledPage2(fileSource.fileStream(reference.getMdfPath()),
                    fileSource.fileStream(reference.getBitmapStorePath()), fileSource.fileStream(reference.getTextStorePath()),
                    fileSource.getIssueContentsDir().getAbsolutePath(), mWidth, mHeight, mUseGammaCorrection, TILE_COUNT);
            if (tiles == null) {
                return new OperationResults(new Exception("Rendering page " + getPageIndex() + " failed"));
            }
            return new OperationResults(new TiledBitmap(tiles, mWidth, mHeight, TILE_COUNT));
        }

        // A null path and a missing file end in the same error result.
        String path = ImageRenderQueue.resolveRelativeImageFilename(mPageOrientation, mWidth, mHeight, thumbnail);
        InputStream stream = path == null ? null : fileSource.fileStream(path);
        if (stream == null) {
            return new OperationResults(new Exception("No image file for page " + getPageIndex()));
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 keeps two bytes per pixel and no alpha, the same config ImagePageRenderer scales
        // into.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap decoded;
        try {
            decoded = ExtendedFormatsBitmapUtils.decodeSampledBitmapFromStream(path, stream, mWidth, mHeight,
                    ImageRenderQueue.resolveImageCache(mImagePurpose), options);
        } finally {
            try {
                stream.close();
            } catch (java.io.IOException ignored) {
            }
        }
        if (decoded == null) {
            return new OperationResults(new Exception("Decoding " + path + " failed"));
        }
        Bitmap rendered = ImagePageRenderer.renderPage(decoded, mWidth, mHeight, mUseGammaCorrection);
        // renderPage hands back its input when the size already matches, so recycling it then
        // would destroy the result.
        if (rendered != decoded) {
            decoded.recycle();
        }
        return new OperationResults(new TiledBitmap(new Bitmap[]{rendered}, mWidth, mHeight, 1));
    }

    @Override public int getIntraPagePriority() {
        // Within one RuleEngine priority, lower values run first, so thumbnails (0) go ahead of
        // full pages (1).
        return ImagePurpose.isSizeThumbnail(mImagePurpose) ? 0 : 1;
    }

    @Override public Issue getIssue() {
        return mPageOrientation.getPage().getIssue();
    }

    @Override public String getIssueID() {
        return getIssue().getID();
    }

    @Override public Orientation getOrientation() {
        return mPageOrientation.getOrientation();
    }

    @Override public Page getPage() {
        return mPageOrientation.getPage();
    }

    @Override public int getPageIndex() {
        return mPageOrientation.getPage().getIndexInIssue();
    }
}
