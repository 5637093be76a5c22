package fi.selbenix.editions.reader.model;

import fi.selbenix.common.Orientation;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages shown side by side in landscape: the cover and the back page alone, the others in
 * pairs.
 */
public class Spread {
    /**
     * Width of the thumbnail made of each page, in pixels.
     */
    public static final int THUMBNAIL_WIDTH = 240;

    private final List<Page> mPages;
    private final int mIndexInIssue;

    public Spread(List<Page> pages, int indexInIssue) {
        mPages = pages;
        mIndexInIssue = indexInIssue;
        for (Page page : pages) {
            page.setSpread(this);
        }
    }

    public List<Page> getPages() {
        return mPages;
    }

    public int getIndexInIssue() {
        return mIndexInIssue;
    }

    /**
     * A spread of one page wider than it is tall is shown in the grid as a landscape spread.
     */
    public boolean getShouldUseLandscapeLayoutForThumbnails() {
        if (mPages.size() != 1) {
            return false;
        }
        PageOrientation pageOrientation = mPages.get(0).getPageOrientation(Orientation.PORTRAIT);
        return pageOrientation != null && pageOrientation.getPageSize().width > pageOrientation.getPageSize().height;
    }

    /**
     * The sizes of the images of the page: first the full page, then its thumbnails.
     */
    public ArrayList<Size> allImageSizes(Page page, Orientation orientation) {
        PageOrientation pageOrientation = page.getPageOrientation(orientation);
        if (pageOrientation == null) {
            return null;
        }
        Size pageSize = pageOrientation.getPageSize();
        ArrayList<Size> sizes = new ArrayList<>();
        sizes.add(pageSize);
        sizes.add(new Size(THUMBNAIL_WIDTH, Math.round(THUMBNAIL_WIDTH * pageSize.height / pageSize.width)));
        return sizes;
    }
}
