// Stand-in for the Cronet implementation (no Java Cronet is served): an engine that runs requests over HttpURLConnection.
package org.chromium.net.impl;

import org.chromium.net.BidirectionalStream;
import org.chromium.net.ExperimentalBidirectionalStream;
import org.chromium.net.ExperimentalCronetEngine;
import org.chromium.net.ExperimentalUrlRequest;
import org.chromium.net.UploadDataProvider;
import org.chromium.net.UrlRequest;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandlerFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Executor;

final class UrlConnectionCronetEngine extends ExperimentalCronetEngine {
    private final String userAgent;
    private final ExecutorService ioExecutor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "cronet-stand-in-io");
        thread.setDaemon(true);
        return thread;
    });

    UrlConnectionCronetEngine(String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public ExperimentalUrlRequest.Builder newUrlRequestBuilder(String url, UrlRequest.Callback callback, Executor executor) {
        return new RequestBuilder(url, callback, executor);
    }

    @Override
    public ExperimentalBidirectionalStream.Builder newBidirectionalStreamBuilder(String url, BidirectionalStream.Callback callback, Executor executor) {
        throw new UnsupportedOperationException("Bidirectional streams are not supported");
    }

    @Override
    public String getVersionString() {
        return "Cronet/113.5672.61@stand-in";
    }

    @Override
    public void shutdown() {
        ioExecutor.shutdown();
    }

    @Override
    public void startNetLogToFile(String fileName, boolean logAll) {
    }

    @Override
    public void stopNetLog() {
    }

    @Override
    public byte[] getGlobalMetricsDeltas() {
        return new byte[0];
    }

    @Override
    public URLConnection openConnection(URL url) throws IOException {
        URLConnection connection = url.openConnection();
        connection.setRequestProperty("User-Agent", userAgent);
        return connection;
    }

    @Override
    public URLStreamHandlerFactory createURLStreamHandlerFactory() {
        throw new UnsupportedOperationException("Not supported by the stand-in engine");
    }

    private final class RequestBuilder extends ExperimentalUrlRequest.Builder {
        private final String url;
        private final UrlRequest.Callback callback;
        private final Executor executor;
        private String method;
        private final List<String[]> headers = new ArrayList<>();
        private UploadDataProvider uploadDataProvider;
        private Executor uploadExecutor;

        RequestBuilder(String url, UrlRequest.Callback callback, Executor executor) {
            this.url = url;
            this.callback = callback;
            this.executor = executor;
        }

        @Override
        public ExperimentalUrlRequest.Builder setHttpMethod(String method) {
            this.method = method;
            return this;
        }

        @Override
        public ExperimentalUrlRequest.Builder addHeader(String name, String value) {
            headers.add(new String[] {name, value});
            return this;
        }

        @Override
        public ExperimentalUrlRequest.Builder disableCache() {
            return this;
        }

        @Override
        public ExperimentalUrlRequest.Builder setPriority(int priority) {
            return this;
        }

        @Override
        public ExperimentalUrlRequest.Builder setUploadDataProvider(UploadDataProvider provider, Executor executor) {
            this.uploadDataProvider = provider;
            this.uploadExecutor = executor;
            return this;
        }

        /**
         * This is accepted but has no effect, since this stub runs callbacks on whatever executor
         * it is given. Cronet, by contrast, fails a request whose executor runs callbacks inline
         * unless this was called.
         */
        @Override
        public ExperimentalUrlRequest.Builder allowDirectExecutor() {
            return this;
        }

        @Override
        public ExperimentalUrlRequest build() {
            // As in Cronet, a null method means POST when there is upload data and GET otherwise.
            // Unlike Cronet, which rejects a request that has upload data but no Content-Type
            // header, nothing here checks for that header.
            String requestMethod = method != null ? method : (uploadDataProvider != null ? "POST" : "GET");
            return new UrlConnectionRequest(url, requestMethod, headers, userAgent, uploadDataProvider, uploadExecutor,
                    callback, executor, ioExecutor);
        }
    }
}
