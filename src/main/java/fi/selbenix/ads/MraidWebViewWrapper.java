/*
 * Builds a WebView for MRAID pages and routes everything that comes out of it. Script messages
 * reach the Bridge on a WebView thread, move to the main thread, and go first to the listener and
 * then to RichieMraidEventProcessor. The processor answers the page through evaluateJavascript and
 * reaches the app through AppEvents and the URL interceptor. Client and chrome events go to the
 * listener, which may be null or replaced at any time, so each forward checks it. After dispose,
 * scripts and messages still waiting on the main handler are dropped.
 */
package fi.selbenix.ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.common.KeyValueStore;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.webview.CustomWebViewUserAgentHolder;

/**
 * A WebView for MRAID content (ads, paywall and other HTML pages of the app): the page's scripts
 * (mraid.js from AdManager) post their messages to the bridge object, which hands each one to the
 * listener and to RichieMraidEventProcessor; the page's load, link and chrome events reach the
 * listener too.
 */
public class MraidWebViewWrapper {
    /** The name of the bridge object that mraid.js posts to. */
    public static final String BRIDGE_NAME = "RichieAndroidMraidJSI";

    public interface Listener {
        void onSetConsent(String consentJson);

        void onClose();

        /**
         * The WebView calls this on a background thread, unlike the other methods here. Returning
         * null lets the WebView load the request itself.
         */
        WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request);

        /** True when the app handles the URL itself, so the page doesn't load it. */
        boolean contentInterceptedByClient(String url);

        void onConsoleMessage(String message);

        void onEventReceived(String eventName, String eventData);

        void onHideCustomView(WebView webView);

        void onLinkClicked(String url);

        void onOpenSignIn();

        void onPageCommitVisible(WebView view, String url);

        void onProgressChanged(WebView view, int progress);

        void onSetSwipingEnabled(boolean enabled);

        void onShowCustomView(WebView webView, View view, WebChromeClient.CustomViewCallback callback);

        /**
         * Returning true means the listener has taken the callback and must answer it, even with
         * null when the choice is cancelled.
         */
        boolean onShowFileChooser(ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params);

        void onWebViewLoadFailed(int errorCode, String description, String failingUrl);

        void onWebViewLoaded(boolean success);

        /** True lets the WebView load the URL as it is, without any handling here. */
        boolean skipOverrideUrlLoading(View webView, String url);
    }

    private final Context mContext;
    private final WebView mWebView;
    private final RichieMraidEventProcessor mEventProcessor;
    /**
     * Bridge calls arrive on a WebView background thread, and WebView calls must run on the main
     * thread, so both go through this handler.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * This is null for pages that are not ads.
     */
    @Nullable
    private final String mAdIdentifier;
    @Nullable
    private Listener mListener;
    /**
     * It is reset at each page start, set by a main-frame error and read when the page finishes.
     */
    private boolean mLoadFailed;
    /**
     * Runnables posted before dispose may still run after it, so they check this flag before
     * touching the WebView.
     */
    private boolean mDisposed;

    public MraidWebViewWrapper(@NonNull Context context, @Nullable KeyValueStore globalKeyValueStore,
                               @Nullable IUrlDownloadQueue nativeRequestQueue) {
        // The defaults are no nested scrolling, no analytics logger and no ad identifier.
        this(context, globalKeyValueStore, nativeRequestQueue, false);
    }

    public MraidWebViewWrapper(@NonNull Context context, @Nullable KeyValueStore globalKeyValueStore,
                               @Nullable IUrlDownloadQueue nativeRequestQueue, boolean isNestedScrollView) {
        this(context, globalKeyValueStore, nativeRequestQueue, isNestedScrollView, null, null);
    }

    /** For ads: their analytics go to the logger, and their messages carry the ad's identifier. */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    MraidWebViewWrapper(@NonNull Context context, @Nullable KeyValueStore globalKeyValueStore,
                        @Nullable IUrlDownloadQueue nativeRequestQueue, boolean isNestedScrollView,
                        @Nullable IAnalyticsLogger analyticsLogger, @Nullable String adIdentifier) {
        mContext = context;
        mAdIdentifier = adIdentifier;
        mWebView = new WebView(context);
        mWebView.setNestedScrollingEnabled(isNestedScrollView);

        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        // Media on the page may start playing without a tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
        CustomWebViewUserAgentHolder.INSTANCE.apply(settings);

        mEventProcessor = new RichieMraidEventProcessor(analyticsLogger, globalKeyValueStore,
                nativeRequestQueue != null ? new MraidNativeRequest(nativeRequestQueue) : null);
        mEventProcessor.setToastPresenter(new RichieMraidEventProcessor.ToastPresenter(context));
        // The processor's answers go through evaluateJavascript, so they run on the main thread
        // and are dropped after dispose.
        mEventProcessor.setCallbackHandler(this::evaluateJavascript);
        // mListener is read at call time, so a listener set later is used, and no listener means
        // the URL is not intercepted.
        mEventProcessor.setUrlInterceptor(url -> mListener != null && mListener.contentInterceptedByClient(url));
        mEventProcessor.setAppEvents(new RichieMraidEventProcessor.AppEvents() {
            @Override
            public void onClose() {
                if (mListener != null) {
                    mListener.onClose();
                }
            }

            @Override
            public void onSetConsent(String consent) {
                if (mListener != null) {
                    mListener.onSetConsent(consent);
                }
            }

            @Override
            public void openSignIn() {
                if (mListener != null) {
                    mListener.onOpenSignIn();
                }
            }

            @Override
            public void setSwipingEnabled(boolean enabled) {
                if (mListener != null) {
                    mListener.onSetSwipingEnabled(enabled);
                }
            }
        });

        // A JavaScript interface applies to pages loaded after it is added, so it is registered
        // here before any loadUrl.
        mWebView.addJavascriptInterface(new Bridge(), BRIDGE_NAME);
        mWebView.setWebViewClient(new Client());
        mWebView.setWebChromeClient(new ChromeClient());
    }

    @NonNull
    public WebView getWebView() {
        return mWebView;
    }

    @Nullable
    public Listener getListener() {
        return mListener;
    }

    public void setListener(@Nullable Listener listener) {
        mListener = listener;
    }

    /** Runs the script in the page, on the main thread. */
    public void evaluateJavascript(@NonNull String javascript) {
        // The script is posted even when this is already the main thread, so it runs after the
        // current work. The disposed check happens when the runnable runs, because destroy may
        // come in between.
        mMainHandler.post(() -> {
            if (!mDisposed) {
                mWebView.evaluateJavascript(javascript, null);
            }
        });
    }

    /** Tells the page it is now on screen (e.g. its swiper page was shown). */
    public void didAppear() {
        evaluateJavascript("window.richie && richie.sdk.setViewable(true)");
    }

    public void didDisappear() {
        evaluateJavascript("window.richie && richie.sdk.setViewable(false)");
    }

    public void dispose() {
        // The flag is set first so that runnables already queued bail out, and the bridge is
        // removed before the WebView is destroyed.
        mDisposed = true;
        mListener = null;
        mWebView.removeJavascriptInterface(BRIDGE_NAME);
        mWebView.stopLoading();
        mWebView.destroy();
    }

    /** Called by the page's scripts, on a background thread of the WebView. */
    private final class Bridge {
        @JavascriptInterface
        public void postMessage(String base, String parameters, String callback) {
            // The listener sees each raw message before the processor acts on it.
            mMainHandler.post(() -> {
                if (mDisposed) {
                    return;
                }
                if (mListener != null) {
                    mListener.onEventReceived(base, parameters);
                }
                mEventProcessor.handleEventMessage(base, parameters, callback, mAdIdentifier, mContext);
            });
        }
    }

    private final class Client extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            // Returning false lets the WebView load the URL itself, so with no listener every
            // navigation loads in place.
            if (mListener == null || mListener.skipOverrideUrlLoading(view, url)) {
                return false;
            }
            if (mListener.contentInterceptedByClient(url)) {
                return true;
            }
            // Links the user follows to other sites leave the page; its own pages load in place.
            Uri current = view.getUrl() != null ? Uri.parse(view.getUrl()) : null;
            boolean sameSite = current != null && current.getHost() != null
                    && current.getHost().equals(request.getUrl().getHost());
            if (request.hasGesture() && !sameSite) {
                mListener.onLinkClicked(url);
                return true;
            }
            return false;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // The listener is copied once because this runs off the main thread and mListener may
            // change meanwhile.
            Listener listener = mListener;
            return listener != null ? listener.shouldInterceptRequest(view, request) : null;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            mLoadFailed = false;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only main-frame errors count as a failed load; an error on an image or script does
            // not.
            if (request.isForMainFrame()) {
                mLoadFailed = true;
                if (mListener != null) {
                    mListener.onWebViewLoadFailed(error.getErrorCode(), String.valueOf(error.getDescription()),
                            request.getUrl().toString());
                }
            }
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            if (mListener != null) {
                mListener.onPageCommitVisible(view, url);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The WebView still reports the page finished after a main-frame error, so success is
            // reported here as false in that case.
            if (mListener != null) {
                mListener.onWebViewLoaded(!mLoadFailed);
            }
        }
    }

    private final class ChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (mListener != null) {
                mListener.onProgressChanged(view, newProgress);
            }
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            if (mListener != null) {
                mListener.onConsoleMessage(consoleMessage.message());
            }
            // Returning true marks every console message as handled, whether or not a listener is
            // set.
            return true;
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            if (mListener != null) {
                mListener.onShowCustomView(mWebView, view, callback);
            }
        }

        @Override
        public void onHideCustomView() {
            if (mListener != null) {
                mListener.onHideCustomView(mWebView);
            }
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                         FileChooserParams fileChooserParams) {
            // With no listener this returns false, and the WebView cancels the file chooser.
            return mListener != null && mListener.onShowFileChooser(filePathCallback, fileChooserParams);
        }
    }
}
