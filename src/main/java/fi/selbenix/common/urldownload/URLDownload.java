package fi.selbenix.common.urldownload;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.Cancelable;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;

import java.io.File;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One HTTP request run by a URLDownloadQueue: what to send, and what came back (status, headers,
 * ETag, and the body in memory or in the destination file). The queue's Cronet callbacks fill in
 * the response and tell the listener; listener calls come on the request thread.
 *
 * "completed" in the listener means the HTTP exchange finished, whatever its status code; callers
 * look at httpStatusCode. A failure (network error, timeout after the retries) gives completed
 * false with the error.
 */
public class URLDownload implements Cancelable {
    public static final int DEFAULT_MAX_RETRY_COUNT = 2;
    public static final int DEFAULT_CALL_TIMEOUT_MILLISECONDS = 30000;

    public enum RequestMethod {
        GET,
        POST,
        PUT,
        DELETE
    }

    /** Override the calls of interest; all are optional. */
    public abstract static class Listener {
        public void onStart(@NonNull URLDownload download) {
        }

        public void onReceivedResponse(@NonNull URLDownload download) {
        }

        public void onDownloadProgress(@NonNull URLDownload download) {
        }

        public void onCompletion(@NonNull URLDownload download, boolean completed, @Nullable Exception error) {
        }
    }

    /** Downloads every body, whatever the status, so error responses can be read too. */
    private static final ResponseInterceptor DOWNLOAD_ALL_BODIES = (statusCode, httpMethod, headers) -> true;

    @NonNull
    public final java.net.URL URL;
    @Nullable
    private final File destinationFile;

    @Nullable
    private Listener listener;
    @NonNull
    private RequestMethod requestMethod = RequestMethod.GET;
    @NonNull
    private final Map<String, String> requestHeaders = new LinkedHashMap<>();
    @Nullable
    private byte[] bytesToUpload;
    @Nullable
    private String contentType;
    @NonNull
    private ResponseInterceptor responseInterceptor = DOWNLOAD_ALL_BODIES;
    private int maxRetryCount = DEFAULT_MAX_RETRY_COUNT;
    private int callTimeout = DEFAULT_CALL_TIMEOUT_MILLISECONDS;
    private boolean canTryResume = true;
    @Nullable
    private IUrlDownloadQueue queue;

    // State of the current run; reset() clears it.
    private volatile boolean canceled;
    private volatile boolean timedOut;
    private int retryCount;
    @Nullable
    private volatile Cancelable networkRequest;
    private int httpStatusCode;
    @Nullable
    private String etag;
    @Nullable
    private Map<String, String> responseHeaders;
    @Nullable
    private byte[] downloadedBytes;
    private long expectedContentLength;
    private long receivedTotalLength;
    private long rangeBeginValue;
    private boolean checkForFullFileInNextRetry;

    public URLDownload(@NonNull java.net.URL url, @Nullable File destinationFile) {
        this.URL = url;
        this.destinationFile = destinationFile;
    }

    /** Null when the string is no valid URL. */
    @Nullable
    public static java.net.URL getUrlFromString(@Nullable String urlString) {
        if (urlString == null) {
            return null;
        }
        try {
            return new java.net.URL(urlString);
        } catch (MalformedURLException e) {
            Log.warn("Invalid URL: " + urlString);
            return null;
        }
    }

    @NonNull
    public java.net.URL getURL() {
        return URL;
    }

    @Nullable
    public File getDestinationFile() {
        return destinationFile;
    }

    @Nullable
    public Listener getListener() {
        return listener;
    }

    public void setListener(@Nullable Listener listener) {
        this.listener = listener;
    }

    @NonNull
    public RequestMethod getRequestMethod() {
        return requestMethod;
    }

    public void setRequestMethod(@NonNull RequestMethod requestMethod) {
        this.requestMethod = requestMethod;
    }

    @NonNull
    public String requestMethodString() {
        return requestMethod.name();
    }

    @NonNull
    public Map<String, String> getRequestHeaders() {
        return requestHeaders;
    }

    /** A null value removes the header. */
    public void setRequestHeader(@NonNull String name, @Nullable String value) {
        if (value == null) {
            requestHeaders.remove(name);
        } else {
            requestHeaders.put(name, value);
        }
    }

    @Nullable
    public String getRequestHeader(@NonNull String name) {
        return requestHeaders.get(name);
    }

    @Nullable
    public String getBearerToken() {
        String authorization = requestHeaders.get("Authorization");
        return authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : null;
    }

    public void setBearerToken(@Nullable String token) {
        setRequestHeader("Authorization", token != null ? "Bearer " + token : null);
    }

    @Nullable
    public byte[] getBytesToUpload() {
        return bytesToUpload;
    }

    public void setBytesToUpload(@Nullable byte[] bytesToUpload) {
        this.bytesToUpload = bytesToUpload;
    }

    @Nullable
    public String getContentType() {
        return contentType;
    }

    public void setContentType(@Nullable String contentType) {
        this.contentType = contentType;
    }

    @NonNull
    public ResponseInterceptor getResponseInterceptor() {
        return responseInterceptor;
    }

    public void setResponseInterceptor(@NonNull ResponseInterceptor responseInterceptor) {
        this.responseInterceptor = responseInterceptor;
    }

    public int getMaxRetryCount() {
        return maxRetryCount;
    }

    public void setMaxRetryCount(int maxRetryCount) {
        this.maxRetryCount = maxRetryCount;
    }

    /** How long the request may wait for the server without any progress, in milliseconds. */
    public int getCallTimeout() {
        return callTimeout;
    }

    public void setCallTimeout(int callTimeoutMilliseconds) {
        this.callTimeout = callTimeoutMilliseconds;
    }

    public boolean canTryResume() {
        return canTryResume;
    }

    /** When true, a file download that finds part of the file on disk asks only for the rest. */
    public void setCanTryResume(boolean canTryResume) {
        this.canTryResume = canTryResume;
    }

    public void setQueue(@Nullable IUrlDownloadQueue queue) {
        this.queue = queue;
    }

    /** Stops the download; its listener hears nothing more. */
    @Override
    public void cancel() {
        canceled = true;
        Cancelable request = networkRequest;
        if (request != null) {
            request.cancel();
        }
        if (queue instanceof URLDownloadQueue) {
            ((URLDownloadQueue) queue).cancelDownload(this);
        }
    }

    public boolean isCanceled() {
        return canceled;
    }

    public boolean didTimeout() {
        return timedOut;
    }

    /** Called by the timeout handler: ends the running request as a failure that may be retried. */
    void timeout() {
        timedOut = true;
        Cancelable request = networkRequest;
        if (request != null) {
            request.cancel();
        }
    }

    /** Counts one retry; false once the retries are used up or the download was canceled. */
    boolean takeRetry() {
        if (canceled || retryCount >= maxRetryCount) {
            return false;
        }
        retryCount++;
        timedOut = false;
        return true;
    }

    @Nullable
    public Cancelable getNetworkRequest() {
        return networkRequest;
    }

    public void setNetworkRequest(@Nullable Cancelable networkRequest) {
        this.networkRequest = networkRequest;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    public void setHttpStatusCode(int httpStatusCode) {
        this.httpStatusCode = httpStatusCode;
    }

    @Nullable
    public String getEtag() {
        return etag;
    }

    public void setEtag(@Nullable String etag) {
        this.etag = etag;
    }

    @Nullable
    public Map<String, String> getResponseHeaders() {
        return responseHeaders;
    }

    public void setResponseHeaders(@Nullable Map<String, String> responseHeaders) {
        this.responseHeaders = responseHeaders;
    }

    /** The body of a download to memory; null for file downloads and before a body was read. */
    @Nullable
    public byte[] getDownloadedBytes() {
        return downloadedBytes;
    }

    public void setDownloadedBytes(@Nullable byte[] downloadedBytes) {
        this.downloadedBytes = downloadedBytes;
    }

    @Nullable
    public String getResponseAsUTF8String() {
        return downloadedBytes != null ? new String(downloadedBytes, StandardCharsets.UTF_8) : null;
    }

    /** The Content-Length of the current response (0 when unknown). */
    public long getExpectedContentLength() {
        return expectedContentLength;
    }

    public void setExpectedContentLength(long expectedContentLength) {
        this.expectedContentLength = expectedContentLength;
    }

    /** Bytes of the whole resource received so far, counting a resumed file's bytes on disk. */
    public long getReceivedTotalLength() {
        return receivedTotalLength;
    }

    /** The size of the whole resource, counting a resumed file's bytes on disk. */
    public long getExpectedTotalContentLength() {
        return rangeOffset() + expectedContentLength;
    }

    public long getRangeBeginValue() {
        return rangeBeginValue;
    }

    public void setRangeBeginValue(long rangeBeginValue) {
        this.rangeBeginValue = rangeBeginValue;
    }

    public boolean getCheckForFullFileInNextRetry() {
        return checkForFullFileInNextRetry;
    }

    public void setCheckForFullFileInNextRetry(boolean checkForFullFileInNextRetry) {
        this.checkForFullFileInNextRetry = checkForFullFileInNextRetry;
    }

    /** Clears the state of an earlier run, so the download can be queued again. */
    public void reset() {
        canceled = false;
        timedOut = false;
        retryCount = 0;
        networkRequest = null;
        httpStatusCode = 0;
        etag = null;
        responseHeaders = null;
        downloadedBytes = null;
        expectedContentLength = 0;
        receivedTotalLength = 0;
        rangeBeginValue = 0;
        checkForFullFileInNextRetry = false;
    }

    public void notifyListenerOnStart() {
        Listener current = listener;
        if (current != null) {
            current.onStart(this);
        }
    }

    public void notifyListenerOnReceivedResponse() {
        Listener current = listener;
        if (current != null) {
            current.onReceivedResponse(this);
        }
    }

    public void notifyListenerOnDownloadComplete(boolean completed, @Nullable Exception error) {
        Listener current = listener;
        if (current != null) {
            current.onCompletion(this, completed, error);
        }
    }

    /** received counts the bytes of the current response; total is its Content-Length. */
    public void onProgressUpdate(long received, long total) {
        receivedTotalLength = rangeOffset() + received;
        expectedContentLength = total;
        Listener current = listener;
        if (current != null) {
            current.onDownloadProgress(this);
        }
    }

    /** Bytes already on disk before a partial (206) response. */
    private long rangeOffset() {
        return httpStatusCode == 206 ? rangeBeginValue : 0;
    }

    @NonNull
    @Override
    public String toString() {
        return "URLDownload{" + requestMethod + " " + URL + (destinationFile != null ? " -> " + destinationFile : "") + "}";
    }
}
