/*
 * Creates the thumbnail files of one page orientation from its full page image. It decodes the
 * image once, scales it to each Thumbnail's size and writes a JPEG at the path that thumbnail
 * names under the issue's contents directory. Afterwards it marks both the large image and the
 * thumbnails processed and returns the orientation. Ad pages, orientations without thumbnails and
 * references without a file path skip straight to that marking.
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
import fi.selbenix.editions.reader.model.Thumbnail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes the thumbnails of a page orientation that the issue did not bring: each is the page image
 * scaled to the thumbnail's size, written as JPEG in the issue's contents directory. Ad pages have
 * no page image and only get marked processed.
 */
public class PageOrientationProcessOperation extends Operation {
    /**
     * JPEG quality on the 0 to 100 scale Bitmap.compress takes.
     */
    private static final int JPEG_QUALITY = 85;

    private final PageOrientation mPageOrientation;

    public PageOrientationProcessOperation(PageOrientation pageOrientation) {
        // The flag is true only for pages of the spread at index 0 in the issue.
        super(pageOrientation.getPage().getSpread().getIndexInIssue() == 0);
        mPageOrientation = pageOrientation;
    }

    @Override public OperationResults doOperation() {
        PageFileReference reference = mPageOrientation.getPageFileReference();
        if (!mPageOrientation.getPage().isAdPage() && mPageOrientation.getThumbnails() != null && reference.getFilePath() != null) {
            IssueFileSource fileSource = getIssue().getIssueFileSource();
            Bitmap page;
            // A missing file gives a null stream, which try-with-resources does not close, and
            // ends in the decode error below.
            try (InputStream stream = fileSource.fileStream(reference.getFilePath())) {
                page = stream == null ? null : BitmapFactory.decodeStream(stream);
            } catch (IOException e) {
                return new OperationResults(e);
            }
            if (page == null) {
                return new OperationResults(new Exception("Cannot decode " + reference.getFilePath()));
            }
            for (Thumbnail thumbnail : mPageOrientation.getThumbnails()) {
                File file = fileSource.getIssueContentsDir().toPath().resolve(thumbnail.getFileReference().getFilePath()).toFile();
                // Thumbnail sizes are cut to whole pixels, e.g. 120.9 becomes 120; filtering
                // smooths the downscale.
                Bitmap scaled = Bitmap.createScaledBitmap(page, (int) thumbnail.getSize().width, (int) thumbnail.getSize().height, true);
                File parent = file.getParentFile();
                // Any error returns before the flags at the end are set, so the orientation stays
                // unprocessed.
                if (parent != null && !parent.exists() && !parent.mkdirs()) {
                    return new OperationResults(new IOException("Cannot create " + parent));
                }
                try (OutputStream out = new FileOutputStream(file)) {
                    scaled.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
                } catch (IOException e) {
                    return new OperationResults(e);
                }
                // createScaledBitmap can return the source when the size already matches; the page
                // must outlive the loop because later thumbnails scale it too.
                if (scaled != page) {
                    scaled.recycle();
                }
            }
            page.recycle();
        }
        mPageOrientation.setLargeImageProcessed(true);
        mPageOrientation.setThumbnailsProcessed(true);
        return new OperationResults(mPageOrientation);
    }

    @Override public int getIntraPagePriority() {
        return 0;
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
