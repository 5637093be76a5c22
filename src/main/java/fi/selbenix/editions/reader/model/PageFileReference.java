package fi.selbenix.editions.reader.model;

/**
 * Where the content of one page orientation is in the files. An image page has filePath;
 * an MDF page has the MDF, bitmap store and text store paths. contentDataPath points to the JSON
 * with the page's links and crosswords.
 */
public class PageFileReference {
    public enum PageFileReferenceType {
        JPEG("jpg"),
        PNG("png"),
        AVIF("avif"),
        MDF("mdf"),
        UNKNOWN("");

        private final String mFileExtension;

        PageFileReferenceType(String fileExtension) {
            mFileExtension = fileExtension;
        }

        public String getFileExtension() {
            return mFileExtension;
        }

        public static PageFileReferenceType fromName(String name) {
            for (PageFileReferenceType type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return UNKNOWN;
        }
    }

    private String mFilePath;
    private PageFileReferenceType mType = PageFileReferenceType.UNKNOWN;
    private String mContentDataPath;
    private String mMdfPath;
    private String mBitmapStorePath;
    private String mTextStorePath;

    public String getFilePath() {
        return mFilePath;
    }

    public void setFilePath(String filePath) {
        mFilePath = filePath;
    }

    public PageFileReferenceType getType() {
        return mType;
    }

    public void setType(PageFileReferenceType type) {
        mType = type;
    }

    public String getContentDataPath() {
        return mContentDataPath;
    }

    public void setContentDataPath(String contentDataPath) {
        mContentDataPath = contentDataPath;
    }

    public String getMdfPath() {
        return mMdfPath;
    }

    public void setMdfPath(String mdfPath) {
        mMdfPath = mdfPath;
    }

    public String getBitmapStorePath() {
        return mBitmapStorePath;
    }

    public void setBitmapStorePath(String bitmapStorePath) {
        mBitmapStorePath = bitmapStorePath;
    }

    public String getTextStorePath() {
        return mTextStorePath;
    }

    public void setTextStorePath(String textStorePath) {
        mTextStorePath = textStorePath;
    }
}
