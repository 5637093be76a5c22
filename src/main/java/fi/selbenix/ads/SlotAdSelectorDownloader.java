/*
 * Fetches the ad selector JSON through a shared download queue using one reusable URLDownload, and
 * sends the last known eTag as If-None-Match. Only one request runs at a time. A 200 or 206
 * response with a body goes to the listener with the response eTag, which becomes the validator
 * for the next request. Any other outcome, such as 304 or a failed request, just clears the
 * in-flight flag.
 */
package fi.selbenix.ads;

import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.urldownload.URLDownload;

class SlotAdSelectorDownloader extends URLDownload.Listener implements ISlotAdSelectorDownloader {
    private IUrlDownloadQueue mDownloadQueue;
    private URLDownload mAdSelectorDownload;
    private String mEtag;
    private SlotAdSelectorDownloaderListener mListener;
    private boolean mIsDownloading = false;

    public SlotAdSelectorDownloader(IUrlDownloadQueue downloadQueue, URLDownload adSelectorDownload) {
        mDownloadQueue = downloadQueue;
        mAdSelectorDownload = adSelectorDownload;
        mAdSelectorDownload.setCanTryResume(false);
        mAdSelectorDownload.setListener(this);
        mAdSelectorDownload.setRequestHeader("Richie-SDK-Version", RichieConstants.SDK_VERSION);
    }

    @Override
    public void setListener(SlotAdSelectorDownloaderListener listener) {
        this.mListener = listener;
    }

    @Override
    public void setEtag(String eTag) {
        this.mEtag = eTag;
    }

    @Override
    public void download() {
        // Repeated calls while a request is queued are dropped rather than queued twice.
        if (mIsDownloading) {
            return;
        }
        if (mEtag != null) {
            mAdSelectorDownload.setRequestHeader("If-None-Match", mEtag);
        }
        mDownloadQueue.queueDownload(mAdSelectorDownload);
        mIsDownloading = true;
    }

    @Override
    public void onCompletion(URLDownload download, boolean succeeded, Exception error) {
        if (mListener == null) {
            // setListener must be called before the first completion arrives; otherwise this
            // throws.
            throw new IllegalStateException("Listener has not been set");
        }
        // Cleared before the status checks so that failed or unmodified responses still allow the
        // next download().
        mIsDownloading = false;
        boolean fullContent = 200 == download.getHttpStatusCode();
        boolean partialContent = 206 == download.getHttpStatusCode();
        if (succeeded && (fullContent || partialContent)) {
            String responseAsString = download.getResponseAsUTF8String();
            if (responseAsString != null) {
                String eTag = download.getEtag();
                mListener.onAdSelectorDownloaded(responseAsString, eTag);
                // Stored only after the listener has run, replacing the earlier eTag, null
                // included.
                setEtag(eTag);
            }
        }
    }
}
