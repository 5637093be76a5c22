package fi.selbenix.editions.reader;

/**
 * Contains information relevant to preparing an Issue for reading.
 */
@SuppressWarnings("unused")
public class LoadState {
    /**
     * Stages of preparing an issue. The state stays null until setState is first called.
     */
    public enum State {
        INVALID,
        INITIALIZED,
        DOWNLOADING,
        PROCESSING,
        PROCESSED
    }

    private State mState;
    private int mMetadataVersion;
    private int mArchiveVersion;

    private boolean mIsDoneDownloading;
    private boolean mIsDoneExtracting;
    private boolean mIsDoneProcessing;
    /**
     * Progress is stored as given and this class enforces no range on it.
     */
    private float mProcessingProgress;

    private boolean mHasDownloadBegun;

    /**
     * Kept apart from the running total, so a resumed download can tell earlier bytes from those
     * fetched in this session.
     */
    private long mBytesDownloadedBeforeResume;
    private long mTotalBytesDownloaded;
    private long mExpectedTotalBytes;
    /**
     * The archive and metadata sizes are stored separately from the expected total, and this class
     * never derives one from the others.
     */
    private long mArchiveDownloadSize;
    private long mMetadataDownloadSize;

    /**
     * Mandatory-page and ad-page processing are tracked independently of mIsDoneProcessing.
     */
    private boolean mAreMandatoryPagesProcessed;
    private boolean mHasUnprocessedAdPages;

    private float mCurrentDownloadSpeed;

    /**
     * Every field starts at Java's default (zero, false or null) until its setter is called.
     */
    public LoadState() {
    }

    public boolean areMandatoryPagesProcessed() {
        return mAreMandatoryPagesProcessed;
    }

    /**
     * Builds a new instance by copying fields instead of calling super.clone, so the class need
     * not implement Cloneable. Every field is a primitive or an enum constant, so the copy shares
     * no mutable state with the original. A new field must be copied here and also added to
     * toString.
     */
    @Override public Object clone() {
        LoadState copy = new LoadState();
        copy.mState = mState;
        copy.mMetadataVersion = mMetadataVersion;
        copy.mArchiveVersion = mArchiveVersion;
        copy.mIsDoneDownloading = mIsDoneDownloading;
        copy.mIsDoneExtracting = mIsDoneExtracting;
        copy.mIsDoneProcessing = mIsDoneProcessing;
        copy.mProcessingProgress = mProcessingProgress;
        copy.mHasDownloadBegun = mHasDownloadBegun;
        copy.mBytesDownloadedBeforeResume = mBytesDownloadedBeforeResume;
        copy.mTotalBytesDownloaded = mTotalBytesDownloaded;
        copy.mExpectedTotalBytes = mExpectedTotalBytes;
        copy.mArchiveDownloadSize = mArchiveDownloadSize;
        copy.mMetadataDownloadSize = mMetadataDownloadSize;
        copy.mAreMandatoryPagesProcessed = mAreMandatoryPagesProcessed;
        copy.mHasUnprocessedAdPages = mHasUnprocessedAdPages;
        copy.mCurrentDownloadSpeed = mCurrentDownloadSpeed;
        return copy;
    }

    /**
     * @return download size in bytes for the archive file.
     */
    public long getArchiveDownloadSize() {
        return mArchiveDownloadSize;
    }

    /**
     * @return the version of the issue archive.
     */
    public int getArchiveVersion() {
        return mArchiveVersion;
    }

    public long getBytesDownloadedBeforeResume() {
        return mBytesDownloadedBeforeResume;
    }

    public float getCurrentDownloadSpeed() {
        return mCurrentDownloadSpeed;
    }

    public long getExpectedTotalBytes() {
        return mExpectedTotalBytes;
    }

    /**
     * @return download size in bytes for the metadata file.
     */
    public long getMetadataDownloadSize() {
        return mMetadataDownloadSize;
    }

    /**
     * @return the version of the issue metadata.
     */
    public int getMetadataVersion() {
        return mMetadataVersion;
    }

    public float getProcessingProgress() {
        return mProcessingProgress;
    }

    public State getState() {
        return mState;
    }

    public long getTotalBytesDownloaded() {
        return mTotalBytesDownloaded;
    }

    public boolean hasDownloadBegun() {
        return mHasDownloadBegun;
    }

    /**
     * @return `true` if there are pages whose ads have not been processed yet
     */
    public boolean hasUnprocessedAdPages() {
        return mHasUnprocessedAdPages;
    }

    public boolean isDoneDownloading() {
        return mIsDoneDownloading;
    }

    public boolean isDoneExtracting() {
        return mIsDoneExtracting;
    }

    public boolean isDoneProcessing() {
        return mIsDoneProcessing;
    }

    public void setArchiveDownloadSize(long archiveDownloadSize) {
        mArchiveDownloadSize = archiveDownloadSize;
    }

    public void setArchiveVersion(int archiveVersion) {
        mArchiveVersion = archiveVersion;
    }

    public void setBytesDownloadedBeforeResume(long bytesDownloadedBeforeResume) {
        mBytesDownloadedBeforeResume = bytesDownloadedBeforeResume;
    }

    public void setCurrentDownloadSpeed(float currentDownloadSpeed) {
        mCurrentDownloadSpeed = currentDownloadSpeed;
    }

    public void setDoneDownloading(boolean isDoneDownloading) {
        mIsDoneDownloading = isDoneDownloading;
    }

    public void setDoneExtracting(boolean isDoneExtracting) {
        mIsDoneExtracting = isDoneExtracting;
    }

    public void setDoneProcessing(boolean isDoneProcessing) {
        mIsDoneProcessing = isDoneProcessing;
    }

    public void setExpectedTotalBytes(long expectedTotalBytes) {
        mExpectedTotalBytes = expectedTotalBytes;
    }

    public void setHasDownloadBegun(boolean hasDownloadBegun) {
        mHasDownloadBegun = hasDownloadBegun;
    }

    public void setHasUnprocessedAdPages(boolean hasUnprocessedAdPages) {
        mHasUnprocessedAdPages = hasUnprocessedAdPages;
    }

    public void setMandatoryPagesProcessed(boolean areMandatoryPagesProcessed) {
        mAreMandatoryPagesProcessed = areMandatoryPagesProcessed;
    }

    public void setMetadataDownloadSize(long metadataDownloadSize) {
        mMetadataDownloadSize = metadataDownloadSize;
    }

    public void setMetadataVersion(int metadataVersion) {
        mMetadataVersion = metadataVersion;
    }

    public void setProcessingProgress(float processingProgress) {
        mProcessingProgress = processingProgress;
    }

    public void setState(State state) {
        mState = state;
    }

    public void setTotalBytesDownloaded(long totalBytesDownloaded) {
        mTotalBytesDownloaded = totalBytesDownloaded;
    }

    /**
     * Lists every field for logging, in declaration order.
     */
    @Override public String toString() {
        return "LoadState{" +
               "mState=" + mState +
               ", mMetadataVersion=" + mMetadataVersion +
               ", mArchiveVersion=" + mArchiveVersion +
               ", mIsDoneDownloading=" + mIsDoneDownloading +
               ", mIsDoneExtracting=" + mIsDoneExtracting +
               ", mIsDoneProcessing=" + mIsDoneProcessing +
               ", mProcessingProgress=" + mProcessingProgress +
               ", mHasDownloadBegun=" + mHasDownloadBegun +
               ", mBytesDownloadedBeforeResume=" + mBytesDownloadedBeforeResume +
               ", mTotalBytesDownloaded=" + mTotalBytesDownloaded +
               ", mExpectedTotalBytes=" + mExpectedTotalBytes +
               ", mArchiveDownloadSize=" + mArchiveDownloadSize +
               ", mMetadataDownloadSize=" + mMetadataDownloadSize +
               ", mAreMandatoryPagesProcessed=" + mAreMandatoryPagesProcessed +
               ", mHasUnprocessedAdPages=" + mHasUnprocessedAdPages +
               ", mCurrentDownloadSpeed=" + mCurrentDownloadSpeed +
               '}';
    }
}
