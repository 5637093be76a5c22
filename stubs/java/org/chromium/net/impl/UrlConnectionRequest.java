// Stand-in for the Cronet implementation (no Java Cronet is served): one UrlRequest run over HttpURLConnection.
package org.chromium.net.impl;

import org.chromium.net.CallbackException;
import org.chromium.net.CronetException;
import org.chromium.net.ExperimentalUrlRequest;
import org.chromium.net.NetworkException;
import org.chromium.net.UploadDataProvider;
import org.chromium.net.UploadDataSink;
import org.chromium.net.UrlRequest;
import org.chromium.net.UrlResponseInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Blocking work (connecting, uploading, reading) runs on the engine's IO threads; every callback
 * runs on the caller's executor, one at a time, in Cronet's order: redirects, response started,
 * reads, then exactly one of succeeded, failed or canceled.
 */
final class UrlConnectionRequest extends ExperimentalUrlRequest {
    private static final int TIMEOUT_MILLISECONDS = 60000;

    private final String method;
    private final List<String[]> headers;
    private final String userAgent;
    private final UploadDataProvider uploadDataProvider;
    private final Executor uploadExecutor;
    private final Callback callback;
    private final Executor executor;
    private final ExecutorService ioExecutor;

    private final List<String> urlChain = new ArrayList<>();
    private final AtomicBoolean started = new AtomicBoolean();
    private final AtomicBoolean done = new AtomicBoolean();
    private volatile boolean canceled;
    private volatile HttpURLConnection connection;
    private volatile InputStream body;
    private volatile ResponseInfo responseInfo;
    private String pendingRedirect;
    private long receivedBytes;

    UrlConnectionRequest(String url, String method, List<String[]> headers, String userAgent,
                         UploadDataProvider uploadDataProvider, Executor uploadExecutor,
                         Callback callback, Executor executor, ExecutorService ioExecutor) {
        this.urlChain.add(url);
        this.method = method;
        this.headers = headers;
        this.userAgent = userAgent;
        this.uploadDataProvider = uploadDataProvider;
        this.uploadExecutor = uploadExecutor;
        this.callback = callback;
        this.executor = executor;
        this.ioExecutor = ioExecutor;
    }

    @Override
    public void start() {
        if (!started.compareAndSet(false, true)) {
            throw new IllegalStateException("Request is already started");
        }
        ioExecutor.execute(() -> connect(urlChain.get(0), true));
    }

    @Override
    public void followRedirect() {
        final String location = pendingRedirect;
        if (location == null) {
            throw new IllegalStateException("No redirect to follow");
        }
        pendingRedirect = null;
        // A followed redirect keeps the method and drops the upload body. Cronet, as Chromium
        // does, switches POST to GET on 301, 302 and 303, and rewinds and resends the body on 307
        // and 308.
        ioExecutor.execute(() -> connect(location, false));
    }

    /**
     * The buffer is not checked. Cronet rejects a read into a full buffer, while here a buffer
     * with no room reads 0 bytes and still reports onReadCompleted with nothing added.
     */
    @Override
    public void read(final ByteBuffer buffer) {
        ioExecutor.execute(() -> {
            if (canceled) {
                return;
            }
            try {
                int count = 0;
                if (body != null) {
                    byte[] chunk = new byte[buffer.remaining()];
                    count = body.read(chunk);
                    if (count > 0) {
                        buffer.put(chunk, 0, count);
                    }
                } else {
                    count = -1;
                }
                if (count < 0) {
                    closeConnection();
                    finish(() -> callback.onSucceeded(this, responseInfo));
                } else {
                    receivedBytes += count;
                    // Only body bytes read here are counted. Cronet's received byte count also
                    // includes headers and the bytes of redirect responses.
                    responseInfo.receivedByteCount = receivedBytes;
                    post(() -> callback.onReadCompleted(this, responseInfo, buffer));
                }
            } catch (IOException e) {
                fail(networkException(e));
            }
        });
    }

    @Override
    public void cancel() {
        if (!started.get() || done.get()) {
            return;
        }
        canceled = true;
        ioExecutor.execute(this::closeConnection);
        finish(() -> callback.onCanceled(this, responseInfo));
    }

    @Override
    public boolean isDone() {
        return done.get();
    }

    @Override
    public void getStatus(StatusListener listener) {
        // This reports READING_RESPONSE in every state before done, even before start. Cronet
        // reports the actual phase of the request, such as connecting or waiting for the response.
        executor.execute(() -> listener.onStatus(done.get() ? Status.INVALID : Status.READING_RESPONSE));
    }

    private void connect(String url, boolean withUpload) {
        if (canceled) {
            return;
        }
        try {
            HttpURLConnection newConnection = (HttpURLConnection) new URL(url).openConnection();
            connection = newConnection;
            newConnection.setInstanceFollowRedirects(false);
            newConnection.setUseCaches(false);
            newConnection.setConnectTimeout(TIMEOUT_MILLISECONDS);
            newConnection.setReadTimeout(TIMEOUT_MILLISECONDS);
            newConnection.setRequestMethod(method);
            newConnection.setRequestProperty("User-Agent", userAgent);
            for (String[] header : headers) {
                newConnection.setRequestProperty(header[0], header[1]);
            }
            if (withUpload && uploadDataProvider != null) {
                upload(newConnection);
            }
            int status = newConnection.getResponseCode();
            ResponseInfo info = new ResponseInfo(new ArrayList<>(urlChain), status,
                    newConnection.getResponseMessage(), headers(newConnection), receivedBytes);
            responseInfo = info;

            String location = newConnection.getHeaderField("Location");
            if (status >= 300 && status < 400 && location != null) {
                String next = new URL(new URL(url), location).toString();
                closeConnection();
                pendingRedirect = next;
                urlChain.add(next);
                post(() -> callback.onRedirectReceived(this, info, next));
                return;
            }
            body = status >= 400 ? newConnection.getErrorStream() : newConnection.getInputStream();
            post(() -> callback.onResponseStarted(this, info));
        } catch (IOException e) {
            fail(networkException(e));
        }
    }

    /** Pulls the body out of the provider chunk by chunk on its executor and sends it. */
    private void upload(HttpURLConnection target) throws IOException {
        final LinkedBlockingQueue<Object> results = new LinkedBlockingQueue<>();
        UploadDataSink sink = new UploadDataSink() {
            @Override
            public void onReadSucceeded(boolean finalChunk) {
                results.add(finalChunk);
            }

            @Override
            public void onReadError(Exception exception) {
                results.add(exception);
            }

            @Override
            public void onRewindSucceeded() {
                results.add(Boolean.FALSE);
            }

            @Override
            public void onRewindError(Exception exception) {
                results.add(exception);
            }
        };
        long length = uploadDataProvider.getLength();
        target.setDoOutput(true);
        if (length >= 0) {
            target.setFixedLengthStreamingMode(length);
        } else {
            target.setChunkedStreamingMode(0);
        }
        final ByteBuffer buffer = ByteBuffer.allocate(16384);
        long sent = 0;
        try (OutputStream output = target.getOutputStream()) {
            while (length < 0 || sent < length) {
                buffer.clear();
                uploadExecutor.execute(() -> {
                    try {
                        uploadDataProvider.read(sink, buffer);
                    } catch (Exception e) {
                        sink.onReadError(e);
                    }
                });
                Object result = results.take();
                if (result instanceof Exception) {
                    throw new IOException("Upload failed", (Exception) result);
                }
                buffer.flip();
                sent += buffer.remaining();
                output.write(buffer.array(), 0, buffer.remaining());
                if (Boolean.TRUE.equals(result)) {
                    break;
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Upload interrupted", e);
        }
    }

    private static Map<String, List<String>> headers(HttpURLConnection connection) {
        Map<String, List<String>> result = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
            if (entry.getKey() != null) {
                result.put(entry.getKey(), Collections.unmodifiableList(new ArrayList<>(entry.getValue())));
            }
        }
        return Collections.unmodifiableMap(result);
    }

    private void closeConnection() {
        InputStream stream = body;
        body = null;
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ignored) {
                // Closing is best effort.
            }
        }
        HttpURLConnection current = connection;
        if (current != null) {
            current.disconnect();
        }
    }

    private void fail(CronetException exception) {
        if (canceled) {
            return;
        }
        closeConnection();
        finish(() -> callback.onFailed(this, responseInfo, exception));
    }

    /** Runs the final callback once; later outcomes are dropped. */
    private void finish(Runnable finalCallback) {
        if (done.compareAndSet(false, true)) {
            executor.execute(finalCallback);
        }
    }

    private interface CallbackCall {
        void run() throws Exception;
    }

    /** A callback that throws ends the request as failed, as Cronet does. */
    private void post(CallbackCall call) {
        executor.execute(() -> {
            if (canceled || done.get()) {
                return;
            }
            try {
                call.run();
            } catch (Exception e) {
                canceled = true;
                ioExecutor.execute(this::closeConnection);
                if (done.compareAndSet(false, true)) {
                    callback.onFailed(this, responseInfo, new CallbackExceptionImpl(e));
                }
            }
        });
    }

    private static NetworkException networkException(IOException e) {
        int code = NetworkException.ERROR_OTHER;
        if (e instanceof UnknownHostException) {
            code = NetworkException.ERROR_HOSTNAME_NOT_RESOLVED;
        } else if (e instanceof ConnectException) {
            code = NetworkException.ERROR_CONNECTION_REFUSED;
        } else if (e instanceof SocketTimeoutException) {
            code = NetworkException.ERROR_TIMED_OUT;
        }
        return new NetworkExceptionImpl(e, code);
    }

    private static final class NetworkExceptionImpl extends NetworkException {
        private final int errorCode;

        NetworkExceptionImpl(IOException cause, int errorCode) {
            super("Exception in request: " + cause, cause);
            this.errorCode = errorCode;
        }

        @Override
        public int getErrorCode() {
            return errorCode;
        }

        @Override
        public int getCronetInternalErrorCode() {
            // This is always 0 in this stub, whereas Cronet gives the underlying Chromium network
            // error code.
            return 0;
        }

        @Override
        public boolean immediatelyRetryable() {
            return errorCode == ERROR_CONNECTION_REFUSED || errorCode == ERROR_TIMED_OUT;
        }
    }

    private static final class CallbackExceptionImpl extends CallbackException {
        CallbackExceptionImpl(Exception cause) {
            super("Exception received from UrlRequest.Callback", cause);
        }
    }

    private static final class ResponseInfo extends UrlResponseInfo {
        private final List<String> urlChain;
        private final int statusCode;
        private final String statusText;
        private final Map<String, List<String>> headers;
        volatile long receivedByteCount;

        ResponseInfo(List<String> urlChain, int statusCode, String statusText,
                     Map<String, List<String>> headers, long receivedByteCount) {
            this.urlChain = Collections.unmodifiableList(urlChain);
            this.statusCode = statusCode;
            this.statusText = statusText != null ? statusText : "";
            this.headers = headers;
            this.receivedByteCount = receivedByteCount;
        }

        @Override
        public String getUrl() {
            return urlChain.get(urlChain.size() - 1);
        }

        @Override
        public List<String> getUrlChain() {
            return urlChain;
        }

        @Override
        public int getHttpStatusCode() {
            return statusCode;
        }

        @Override
        public String getHttpStatusText() {
            return statusText;
        }

        @Override
        public List<Map.Entry<String, String>> getAllHeadersAsList() {
            List<Map.Entry<String, String>> list = new ArrayList<>();
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                for (String value : entry.getValue()) {
                    list.add(new AbstractMap.SimpleImmutableEntry<>(entry.getKey(), value));
                }
            }
            return list;
        }

        @Override
        public Map<String, List<String>> getAllHeaders() {
            return headers;
        }

        @Override
        public boolean wasCached() {
            return false;
        }

        @Override
        public String getNegotiatedProtocol() {
            // This is always http/1.1 in this stub, whereas Cronet reports the protocol actually
            // negotiated, such as h2.
            return "http/1.1";
        }

        @Override
        public String getProxyServer() {
            return "";
        }

        @Override
        public long getReceivedByteCount() {
            return receivedByteCount;
        }

        @Override
        public String toString() {
            return "UrlResponseInfo{" + getUrl() + " " + statusCode + "}";
        }
    }
}
