/*
 * Fetches the metadata JSON into memory, then on the executor checks that it parses as an Issue,
 * records its metadata version and writes it atomically to the partial issue JSON path. Outcomes
 * reach the listener through main-thread posts that are dropped once cancelled. Success is posted
 * only after the file is complete.
 */
package fi.selbenix.editions.reader.loading;

import android.os.Handler;
import android.os.Looper;

import androidx.core.util.AtomicFile;

import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.urldownload.URLDownload;
import fi.selbenix.editions.reader.model.Issue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.concurrent.Executor;

import org.json.JSONObject;

/**
 * Downloads the issue metadata, the issue JSON with nothing processed yet (see {@link Issue}),
 * checks that it reads as an issue and writes it as the partial issue JSON. Listener calls come
 * on the main thread.
 */
public class MetadataDownload {
    public interface Listener {
        void metadataDownloadDidSucceed(MetadataDownload download);

        void metadataDownloadDidFail(MetadataDownload download, Exception error);
    }

    /**
     * The metadata version the downloaded JSON names, or -1 when it names none.
     */
    public int metadataTarVersion = -1;

    private final IUrlDownloadQueue mQueue;
    private final Executor mExecutor;
    private final File mPartialIssueJSONPath;
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    private Listener mListener;
    private URLDownload mDownload;
    private volatile boolean mCancelled;

    public MetadataDownload(IUrlDownloadQueue queue, Executor executor, File partialIssueJSONPath) {
        mQueue = queue;
        mExecutor = executor;
        mPartialIssueJSONPath = partialIssueJSONPath;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void startDownload(URL url, long size) {
        URLDownload download = mQueue.getUrlDownloadFactory().downloadToMemory(url);
        download.setListener(new URLDownload.Listener() {
            @Override public void onCompletion(URLDownload d, boolean completed, Exception error) {
                // A transport failure, a non-2xx status or a missing body all fail; a failure with
                // no exception gets one naming the status.
                if (!completed || d.getHttpStatusCode() / 100 != 2 || d.getDownloadedBytes() == null) {
                    fail(error != null ? error : new Exception("Metadata download failed with status " + d.getHttpStatusCode()));
                    return;
                }
                final byte[] bytes = d.getDownloadedBytes();
                // Parsing and writing run on the executor, off the download callback.
                mExecutor.execute(() -> store(bytes));
            }
        });
        mDownload = download;
        mQueue.queueDownload(download, true);
    }

    public void cancel() {
        mCancelled = true;
        if (mDownload != null) {
            mDownload.cancel();
        }
    }

    private void store(byte[] bytes) {
        AtomicFile file = new AtomicFile(mPartialIssueJSONPath);
        FileOutputStream stream = null;
        try {
            JSONObject json = new JSONObject(new String(bytes, "UTF-8"));
            // Built only to check the JSON; a JSONException here fails the download before
            // anything is written.
            new Issue(json);
            // Set on the executor thread before the success post, so the listener can read it in
            // metadataDownloadDidSucceed.
            metadataTarVersion = json.optInt("metadataVersion", -1);
            File parent = mPartialIssueJSONPath.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                throw new Exception("Cannot create " + parent);
            }
            // AtomicFile keeps the previous file recoverable until finishWrite, and failWrite
            // below restores it, so a failed write leaves no half-written JSON.
            stream = file.startWrite();
            stream.write(bytes);
            file.finishWrite(stream);
            post(() -> mListener.metadataDownloadDidSucceed(this));
        } catch (Exception e) {
            // A null stream means the failure came before writing began, so there is nothing to
            // roll back.
            if (stream != null) {
                file.failWrite(stream);
            }
            fail(e);
        }
    }

    private void fail(Exception error) {
        post(() -> mListener.metadataDownloadDidFail(this, error));
    }

    private void post(Runnable runnable) {
        mMainThreadHandler.post(() -> {
            if (!mCancelled && mListener != null) {
                runnable.run();
            }
        });
    }
}
