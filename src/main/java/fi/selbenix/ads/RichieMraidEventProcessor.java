/*
 * Receives messages from ad web content, each made of a base name and a JSON parameters string,
 * and dispatches them in handleEventMessage. Depending on the message, handlers forward events to
 * analytics, open URLs or video, read or write a key-value store, or call the host through
 * optional listener interfaces. The listeners are installed with setters after construction, and
 * when one is null its handler quietly returns. Replies to the web content are built as
 * richie.sdk.executeCallback calls carrying the request identifier and handed to the
 * CallbackHandler. postMraidOpenUrl lets native code inject an open-URL message through the same
 * path.
 */
package fi.selbenix.ads;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.Nullable;

import fi.selbenix.ads.interfaces.OpenAdLinkDelegate;
import fi.selbenix.common.CommonIntentLauncher;
import fi.selbenix.common.KeyValueStore;
import fi.selbenix.common.Log;

import org.json.JSONException;
import org.json.JSONObject;

class RichieMraidEventProcessor
{

    /**
     * Serves both as a base name in the dispatch switch and as the default notificationType
     * stamped on analytics events.
     */
    static final String RICHIE_ANALYTICS_EVENT = "richie.analyticsevent";

    static final String NOTIFICATION_TYPE_KEY = "notificationType";

    static final String IMPRESSION_KEY = "impression";
    static final String URL_KEY = "url";
    static final String TARGET_KEY = "target";
    static final String DURATION_KEY = "duration";

    private static final String DATA_KEY = "data";
    static final String SUBMIT_FORM_EVENT_KEY = "form";

    /**
     * Stamped as notificationType on open-URL events before they reach analytics.
     */
    static final String RICHIE_OPEN_URL = "fi.selbenix.openUrlNotification";

    static final String PAYLOAD_KEY = "payload";

    /**
     * Shows each message as a long toast using the Context given at construction.
     */
    public static class ToastPresenter
    {
        private final Context context;

        public ToastPresenter(Context context)
        {
            this.context = context;
        }

        public void showToast(String message)
        {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Host callbacks. Each one is invoked only when an AppEvents instance has been set.
     */
    public interface AppEvents
    {
        void onClose();

        void onSetConsent(String consent);

        void openSignIn();

        void setSwipingEnabled(boolean enabled);
    }

    /**
     * Receives JavaScript source meant to run in the ad's web content, such as executeCallback
     * replies.
     */
    public interface CallbackHandler
    {
        void onCallback(String js);
    }

    /**
     * Returning true stops handleOpenUrl before any analytics event or navigation. It is not
     * consulted when the target is "browser".
     */
    public interface UrlInterceptor
    {
        boolean shouldSkipOpeningUrl(String url);
    }

    @Nullable
    private AppEvents mAppEvents;

    @Nullable
    private final AnalyticsMraidEventProcessor mAnalyticsMraidEventProcessor;

    @Nullable
    private OpenAdLinkDelegate mOpenAdLinkDelegate;

    @Nullable
    private ToastPresenter mToastPresenter;

    @Nullable
    private final KeyValueStore mGlobalParametersStore;

    @Nullable
    private final MraidNativeRequest mMraidNativeRequest;

    @Nullable
    private CallbackHandler mCallbackHandler;

    @Nullable
    private UrlInterceptor mUrlInterceptor;

    /**
     * Analytics handling exists only when a logger is given. These three dependencies are fixed
     * here, and all the others come from setters.
     */
    public RichieMraidEventProcessor(@Nullable IAnalyticsLogger analyticsLogger, @Nullable KeyValueStore globalParametersStore,
                                     @Nullable MraidNativeRequest mraidNativeRequest)
    {
        if (analyticsLogger != null) {
            this.mAnalyticsMraidEventProcessor = new AnalyticsMraidEventProcessor(analyticsLogger);
        } else {
            this.mAnalyticsMraidEventProcessor = null;
        }
        this.mGlobalParametersStore = globalParametersStore;
        this.mMraidNativeRequest = mraidNativeRequest;
    }

    /**
     * An existing notificationType is kept and only a missing one is filled in. Failures are
     * logged as warnings.
     */
    private void handleAnalyticsEvent(JSONObject eventJsonObject)
    {
        try
        {
            if(!eventJsonObject.has(NOTIFICATION_TYPE_KEY))
            {
                eventJsonObject.put(NOTIFICATION_TYPE_KEY, RICHIE_ANALYTICS_EVENT);
            }
            sendEventToAnalytics(eventJsonObject);
        }
        catch(Exception e)
        {
            Log.warn(e.toString());
        }
    }

    private void handleClose()
    {
        if (mAppEvents != null)
        {
            mAppEvents.onClose();
        }
    }

    private void handleEnableSwipingInContainer(boolean enabled)
    {
        if (mAppEvents != null)
        {
            mAppEvents.setSwipingEnabled(enabled);
        }
    }

    /**
     * Needs a payload and a callback handler. A missing "key" or "requestIdentifier" is logged and
     * no reply is sent. A missing store behaves like a missing value. For value abc and id 7 the
     * script is richie.sdk.executeCallback(7, "{\"value\":\"abc\"}"), and with no value it carries
     * {"value":null}.
     */
    private void handleGetGlobalPersistedParameter(JSONObject eventJsonObject, @Nullable JSONObject payloadJsonObject)
    {
        if(payloadJsonObject == null || mCallbackHandler == null)
        {
            return;
        }

        String key;
        int requestIdentifier;
        try
        {
            key = payloadJsonObject.getString("key");
            requestIdentifier = eventJsonObject.getInt("requestIdentifier");
        }
        catch(JSONException e)
        {
            Log.error(e);
            return;
        }
        String value = mGlobalParametersStore != null ? mGlobalParametersStore.get(key) : null;
        // The stored value is escaped as JSON, and the JSON text is passed as an escaped JS string literal
        String valueJson = value != null ? JSONObject.quote(value) : "null";
        String parameterJs = "richie.sdk.executeCallback(" + requestIdentifier + ", " + JSONObject.quote("{\"value\":" + valueJson + "}") + ")";
        mCallbackHandler.onCallback(parameterJs);
    }

    /**
     * The response is inserted into the script unquoted, unlike the get-parameter reply, so it
     * must already be a valid JavaScript expression. The reply is sent whenever the request
     * invokes the lambda.
     */
    private void handleNativeRequest(JSONObject eventJsonObject, @Nullable JSONObject payloadJsonObject)
    {
        if(payloadJsonObject == null || mCallbackHandler == null || mMraidNativeRequest == null)
        {
            return;
        }

        int requestIdentifier;
        try
        {
            requestIdentifier = eventJsonObject.getInt("requestIdentifier");
        }
        catch(JSONException e)
        {
            Log.error(e);
            return;
        }
        mMraidNativeRequest.handleNativeRequest(payloadJsonObject, response ->
        {
            String js = "richie.sdk.executeCallback(" + requestIdentifier + ", " + response + ")";
            mCallbackHandler.onCallback(js);
        });
    }

    /**
     * The interceptor check runs before the type is stamped, so an intercepted URL produces no
     * analytics event. A payload without "url" throws, and the exception is logged. With no
     * delegate the event is sent and the URL is opened along with its target. With a delegate, its
     * returned Action decides the outcome: Ignore sends no analytics, and an action of any other
     * type does nothing.
     */
    private void handleOpenUrl(Context context, JSONObject eventObj, @Nullable JSONObject payloadJsonObject)
    {
        try
        {
            String url = "";
            String target = null;

            if(payloadJsonObject != null)
            {
                url = payloadJsonObject.getString(URL_KEY);
                if(payloadJsonObject.has(TARGET_KEY))
                {
                    target = payloadJsonObject.getString(TARGET_KEY);
                }

                if(mUrlInterceptor != null && !"browser".equals(target) && mUrlInterceptor.shouldSkipOpeningUrl(url))
                {
                    return;
                }
            }

            // The type is stamped even without a payload, but the method returns on the next check
            // without sending anything.
            eventObj.put(NOTIFICATION_TYPE_KEY, RICHIE_OPEN_URL);
            if(payloadJsonObject == null)
            {
                return;
            }

            if(mOpenAdLinkDelegate == null)
            {
                sendOpenUrlAnalytics(eventObj, url);
                MraidSystemEvents.openUrl(url, target, context);
                return;
            }

            OpenAdLinkDelegate.Action action = mOpenAdLinkDelegate.onOpenAdLink(url);
            if(action instanceof OpenAdLinkDelegate.Action.InAppBrowser)
            {
                Log.debug("Opening link in in-app browser: " + url);
                sendOpenUrlAnalytics(eventObj, url);
                CommonIntentLauncher.openUrl(url, context);
            }
            else if(action instanceof OpenAdLinkDelegate.Action.ExternalBrowser)
            {
                Log.debug("Opening link in external browser: " + url);
                sendOpenUrlAnalytics(eventObj, url);
                CommonIntentLauncher.openUrlInExternalBrowser(url, context);
            }
            else if(action instanceof OpenAdLinkDelegate.Action.HandledByHost)
            {
                Log.debug("Letting host handle link: " + url);
                sendOpenUrlAnalytics(eventObj, url);
            }
            else if(action instanceof OpenAdLinkDelegate.Action.Ignore)
            {
                Log.debug("Link ignored by host: " + url);
            }
        }
        catch(Exception e)
        {
            Log.error(e.toString());
        }
    }

    /**
     * The analytics event is sent before the video opens, and also when there is no payload. The
     * video URL is read from the payload's "data" field.
     */
    private void handlePlayVideo(Context context, JSONObject eventObj, @Nullable JSONObject payloadJsonObject)
    {
        try
        {
            eventObj.put(NOTIFICATION_TYPE_KEY, "playvideo");
            sendEventToAnalytics(eventObj);
            if(payloadJsonObject != null)
            {
                String url = payloadJsonObject.getString(DATA_KEY);
                MraidSystemEvents.playVideo(url, context);
            }
        }
        catch(Exception e)
        {
            Log.error(e.toString());
        }
    }

    private void handleSetConsent(String message)
    {
        if (mAppEvents != null)
        {
            mAppEvents.onSetConsent(message);
        }
    }

    /**
     * A JSON null value calls set with null instead of a value. When "max-age" is present it is
     * passed as a TTL in seconds, otherwise the value is stored without one.
     */
    private void handleSetGlobalPersistedParameter(@Nullable JSONObject payloadJsonObject)
    {
        if(payloadJsonObject == null || mGlobalParametersStore == null)
        {
            return;
        }

        try
        {
            String key = payloadJsonObject.getString("key");
            if(payloadJsonObject.isNull("value"))
            {
                mGlobalParametersStore.set(key, null);
                return;
            }
            String value = payloadJsonObject.getString("value");
            if(payloadJsonObject.has("max-age"))
            {
                double ttlSeconds = payloadJsonObject.getDouble("max-age");
                mGlobalParametersStore.set(key, value, ttlSeconds);
            }
            else
            {
                mGlobalParametersStore.set(key, value);
            }
        }
        catch(JSONException e)
        {
            Log.error(e);
        }
    }

    private void handleSignIn()
    {
        if (mAppEvents != null)
        {
            mAppEvents.openSignIn();
        }
    }

    /**
     * Always overwrites notificationType with "form", unlike handleAnalyticsEvent, which keeps an
     * existing type.
     */
    private void handleSubmitForm(JSONObject eventJsonObject)
    {
        try
        {
            eventJsonObject.put(NOTIFICATION_TYPE_KEY, SUBMIT_FORM_EVENT_KEY);
            sendEventToAnalytics(eventJsonObject);
        }
        catch(Exception e)
        {
            Log.warn(e.toString());
        }
    }

    /**
     * Nothing is shown for empty text or when no presenter is set. Any exception, including one
     * caused by a null payload, is caught and logged.
     */
    private void handleToast(@Nullable JSONObject payloadJsonObject)
    {
        try
        {
            String text = payloadJsonObject.getString("text");
            if(!TextUtils.isEmpty(text) && mToastPresenter != null)
            {
                mToastPresenter.showToast(text);
            }
        }
        catch(Exception e)
        {
            Log.error(e);
        }
    }

    private void sendEventToAnalytics(JSONObject eventJsonObject)
    {
        if(mAnalyticsMraidEventProcessor == null)
        {
            return;
        }

        mAnalyticsMraidEventProcessor.processAnalyticsEvent(eventJsonObject);
    }

    /**
     * Adds the URL to the event object itself before sending it.
     */
    private void sendOpenUrlAnalytics(JSONObject eventObj, String url) throws JSONException
    {
        eventObj.put(URL_KEY, url);
        sendEventToAnalytics(eventObj);
    }

    /**
     * The parameters must parse as a JSON object whose "payload", if present, is an object.
     * Otherwise the message is logged and dropped. adIdentifier is added to the event so analytics
     * carry it. The callback argument is only logged, and unknown base names are ignored.
     */
    public void handleEventMessage(String base, String parameters, String callback, String adIdentifier, Context context)
    {
        Log.debug("Base: " + base);
        Log.debug("Parameters: " + parameters);
        Log.debug("Callback: " + callback);

        JSONObject jsonObject;
        JSONObject payloadJsonObject;
        try
        {
            jsonObject = new JSONObject(parameters);
            if(adIdentifier != null)
            {
                jsonObject.put("adIdentifier", adIdentifier);
            }

            if(jsonObject.has(PAYLOAD_KEY))
            {
                payloadJsonObject = jsonObject.getJSONObject(PAYLOAD_KEY);
            }
            else
            {
                payloadJsonObject = null;
            }
        }
        catch(Exception e)
        {
            Log.error(e.toString());
            return;
        }

        switch(base)
        {
            case "mraid.open":
                handleOpenUrl(context, jsonObject, payloadJsonObject);
                break;
            case "mraid.playVideo":
                handlePlayVideo(context, jsonObject, payloadJsonObject);
                break;
            case RICHIE_ANALYTICS_EVENT:
                handleAnalyticsEvent(jsonObject);
                break;
            case "richie.submitForm":
                handleSubmitForm(jsonObject);
                break;
            case "richie.enableSwipingInContainer":
                handleEnableSwipingInContainer(true);
                break;
            case "richie.disableSwipingInContainer":
                handleEnableSwipingInContainer(false);
                break;
            case "richie.close":
                handleClose();
                break;
            case "richie.setConsent":
                // The host receives the whole payload as JSON text.
                if(payloadJsonObject != null)
                {
                    handleSetConsent(payloadJsonObject.toString());
                }
                break;
            case "richie.openSignIn":
                handleSignIn();
                break;
            case "richie.setGlobalPersistedParameter":
                handleSetGlobalPersistedParameter(payloadJsonObject);
                break;
            case "richie.getGlobalPersistedParameter":
                handleGetGlobalPersistedParameter(jsonObject, payloadJsonObject);
                break;
            case "richie.nativeRequest":
                handleNativeRequest(jsonObject, payloadJsonObject);
                break;
            case "richie.showToast":
                handleToast(payloadJsonObject);
                break;
            default:
                break;
        }
    }

    /**
     * JSONObject.quote escapes the URL into a JSON string. A null URL becomes the text "null"
     * through String.valueOf. The message passes through the interceptor and delegate like one
     * from the web content.
     */
    public void postMraidOpenUrl(@Nullable String url, String adIdentifier, Context context)
    {
        String message = "{\"payload\":{\"url\":" + JSONObject.quote(String.valueOf(url)) + "}}";
        handleEventMessage("mraid.open", message, "", adIdentifier, context);
    }

    /**
     * Goes straight to analytics, bypassing message parsing. It is dropped when no logger was
     * given.
     */
    public void postNativePageChange(int index, String name)
    {
        if(mAnalyticsMraidEventProcessor == null)
        {
            return;
        }
        mAnalyticsMraidEventProcessor.processNativePageChangeEvent(index, name);
    }

    public void setAppEvents(@Nullable AppEvents appEvents)
    {
        mAppEvents = appEvents;
    }

    public void setCallbackHandler(@Nullable CallbackHandler handler)
    {
        mCallbackHandler = handler;
    }

    public void setOpenAdLinkDelegate(@Nullable OpenAdLinkDelegate delegate)
    {
        this.mOpenAdLinkDelegate = delegate;
    }

    public void setToastPresenter(@Nullable ToastPresenter toastPresenter)
    {
        mToastPresenter = toastPresenter;
    }

    public void setUrlInterceptor(@Nullable UrlInterceptor urlInterceptor)
    {
        mUrlInterceptor = urlInterceptor;
    }
}
