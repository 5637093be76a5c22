package fi.selbenix.editions.reader.model;

/**
 * A smaller rendering of one page orientation, stored as a file of the issue.
 */
public class Thumbnail {
    private PageFileReference mFileReference;
    private Size mSize;

    public PageFileReference getFileReference() {
        return mFileReference;
    }

    public void setFileReference(PageFileReference fileReference) {
        mFileReference = fileReference;
    }

    public Size getSize() {
        return mSize;
    }

    public void setSize(Size size) {
        mSize = size;
    }
}
