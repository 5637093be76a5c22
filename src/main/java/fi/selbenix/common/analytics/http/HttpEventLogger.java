/*
 * Turns in-app analytics events into HTTP requests described by an HttpAnalyticsConfiguration.
 * onEvent first enriches the event in place with timestamps, app, device, system, sign-in,
 * external and consent attributes, then looks up the HTTP definitions for the event's name. For
 * each definition it builds a context map (attributes minus those lacking consent, plus an event
 * id and bound parameters), renders the body, headers and URL against it, and queues a
 * URLDownload. Requests with a response store key are debounced per key and their response bytes
 * saved to shared state. External attributes live in the shared value provider, and changing them
 * fires attribute-change events down the same path.
 */
package fi.selbenix.common.analytics.http;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.common.Log;
import fi.selbenix.common.R;
import fi.selbenix.common.analytics.AnalyticsUtils;
import fi.selbenix.common.analytics.Event;
import fi.selbenix.common.analytics.ExternalValueProvider;
import fi.selbenix.common.analytics.LibraryEventLogger;
import fi.selbenix.common.extensions.StringKt;
import fi.selbenix.common.interfaces.AnalyticsContextProvider;
import fi.selbenix.common.interfaces.AnalyticsContextUpdater;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface;
import fi.selbenix.common.sharedstate.SharedStateStorage;
import fi.selbenix.common.urldownload.ContentType;
import fi.selbenix.common.urldownload.URLDownload;
import fi.selbenix.common.urldownload.URLDownloadExtensionsKt;
import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.common.utils.MapExtensionsKt;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

public class HttpEventLogger implements LibraryEventLogger, AnalyticsContextProvider, AnalyticsContextUpdater {

    /**
     * The fraction has six digits: the milliseconds and three zeros. This instance is switched to
     * UTC in the constructor.
     */
    private final SimpleDateFormat mTimestampFormatDefault = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'000'", Locale.US);
    /**
     * The 'Z' here is a literal character, so the output is only true UTC because the constructor
     * switches this instance to UTC.
     */
    private final SimpleDateFormat mTimestampFormatRFC3339UTC = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    /**
     * Keeps the default time zone and prints a numeric offset instead of a literal suffix, so it
     * shows local wall-clock time.
     */
    private final SimpleDateFormat mTimestampFormatRFC3339 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.US);
    /**
     * Maps each response store key to its most recent pending download, so a newer request with
     * the same key can cancel the one still waiting.
     */
    private final HashMap<String, URLDownload> mDebouncedStoreDownloads = new HashMap<>();
    /**
     * Debounced sends are posted here, so their delayed queueing runs on the main thread.
     */
    private final Handler mDebounceHandler = new Handler(Looper.getMainLooper());
    private final HttpAnalyticsConfiguration mAnalyticsConfiguration;
    private final IUrlDownloadQueue mDownloadQueue;
    private final String mUserAgent;
    private final SharedStateStorage mSharedStateStorage;
    /**
     * Stays null until onCreate runs; injectOrientation skips orientation while it is null.
     */
    private Display mDisplay;
    @NonNull private final ExternalValueProvider mValueProvider;
    /**
     * These placeholders are what events carry if they are sent before onCreate fills in the real
     * values.
     */
    private String mVersionNumber = "unknown";
    private String mAppName = "unknown";
    private String mApplicationId = "unknown";
    private String mDeviceType = "Android";

    /**
     * For example, the key "Section" yields the event name "Context Analytics Attribute Change:
     * Section", which the configuration can map to requests.
     */
    private static String eventForContextAttributeChange(final String key) {
        return "Context Analytics Attribute Change: " + key;
    }

    private static String eventForGlobalAttributeChange(final String key) {
        return "Global Analytics Attribute Change: " + key;
    }

    /**
     * Works on the caller's fresh map, so stripping attributes that lack consent never touches the
     * Event itself.
     */
    private void setEventContextFromAttributes(@NonNull final Event event, final HashMap<String, Object> eventContext) {
        final Map<String, Object> eventAttributes = event.getAttributes();
        if (eventAttributes == null) {
            return;
        }

        eventContext.putAll(eventAttributes);
        removeAttributesWithoutConsent(eventContext);
    }

    /**
     * Matching is exact and case-sensitive: "get" or "PUT" is logged and gives null, and
     * createUrlDownload then returns null so the request is dropped.
     */
    private static URLDownload.RequestMethod getRequestMethod(@NonNull final String method) {
        switch (method) {
            case "GET": {
                return URLDownload.RequestMethod.GET;
            }

            case "POST": {
                return URLDownload.RequestMethod.POST;
            }
            default:
                Log.error("Unexpected method: " + method);
                return null;
        }
    }

    /**
     * One Date feeds all three formats, so they describe the same instant; at 12:00:00.123 UTC,
     * Timestamp ends "T12:00:00.123000" and TimestampUTC ends "T12:00:00.123Z".
     */
    private void injectTimestamp(@NonNull final Event event) {
        final Date date = new Date();
        event.setAttribute("Timestamp", this.mTimestampFormatDefault.format(date));
        event.setAttribute("TimestampUTC", this.mTimestampFormatRFC3339UTC.format(date));
        event.setAttribute("TimestampLocalTZ", this.mTimestampFormatRFC3339.format(date));
    }

    /**
     * Copies every externally supplied attribute onto the event; does nothing when no external map
     * has been set yet.
     */
    private void injectExternalAttributes(@NonNull final Event event) {
        if (mValueProvider.getValues().getExternalAttributes() != null) {
            for (Map.Entry<String, Object> entry : mValueProvider.getValues().getExternalAttributes().entrySet()) {
                event.setAttribute(entry.getKey(), entry.getValue());
            }
        }
    }

    private void injectAppInfo(@NonNull final Event event) {
        event.setAttribute("AppName", this.mAppName);
        if (mValueProvider.getValues().getAppInstallIdentifier() != null) {
            event.setAttribute("AppInstallIdentifier", mValueProvider.getValues().getAppInstallIdentifier().getId());
        }
        event.setAttribute("Version", this.mVersionNumber);
        event.setAttribute("BundleID", this.mApplicationId);
        // Reads the first locale of the system configuration rather than the app's own resources.
        event.setAttribute("Locale", Resources.getSystem().getConfiguration().getLocales().get(0).toString());
        event.setAttribute("Platform", "Android");
    }

    private void injectAppSetInfo(@NonNull final Event event) {
        if (mValueProvider.getValues().getAppSetIdentifier() != null) {
            event.setAttribute("AppSetIdentifier", mValueProvider.getValues().getAppSetIdentifier());
        }
    }

    private void injectDeviceInfo(@NonNull final Event event) {
        event.setAttribute("Device", this.mDeviceType);
        event.setAttribute("DeviceModel", Build.MANUFACTURER + " " + Build.MODEL);
    }

    private void injectOrientation(final @NonNull Event event) {
        final Display display = this.mDisplay;
        if (display == null) {
            return;
        }

        // An Orientation already set by the caller is kept; the display-based value only fills the
        // gap.
        if (event.getAttributes() != null && event.getAttributes().containsKey("Orientation")) {
            return;
        }

        // Orientation is worked out from the display's resolution and then mapped to its analytics
        // form.
        event.setAttribute("Orientation", AnalyticsUtils.getAnalyticsOrientation(AnalyticsUtils.getOrientationFromResolution(display)));
    }

    private void injectSystemInfo(@NonNull final Event event) {
        event.setAttribute("OSVersion", Build.VERSION.RELEASE);
        event.setAttribute("IsAndroid", true);
        event.setAttribute("SDKVersion", 202503025);
        // The instance id is added only when the provider holds one.
        if (mValueProvider.getValues().getFirebaseInstanceId() != null) {
            event.setAttribute("FirebaseInstanceId", mValueProvider.getValues().getFirebaseInstanceId());
        }
    }

    private void injectConsent(@NonNull final Event event) {
        // With no consent object, none of the three consent strings is added.
        final PrivacyPolicyConsentInterface privacyPolicyConsent = mValueProvider.getValues().getPrivacyPolicyConsentProvider().privacyPolicyConsent();
        if (privacyPolicyConsent == null) {
            return;
        }

        event.setAttribute("PrivacyPolicyConsentString", privacyPolicyConsent.getAnalyticsPrivacyPolicyConsentString());
        event.setAttribute("IABTCString", privacyPolicyConsent.getIabString());
        event.setAttribute("USTCString", privacyPolicyConsent.getUsString());
    }

    private void injectSignedInStatus(final @NonNull Event event) {
        event.setAttribute("UserIsSignedIn", mValueProvider.getValues().isSignedIn());
    }

    /**
     * Order matters when keys collide: external attributes come after the timestamp, system and
     * sign-in values but before the app, device and consent values.
     */
    private void injectExtraAttributes(final @NonNull Event event) {
        injectAppSetInfo(event);
        injectOrientation(event);
        injectTimestamp(event);
        injectSystemInfo(event);
        injectSignedInStatus(event);
        injectExternalAttributes(event);
        injectAppInfo(event);
        injectDeviceInfo(event);
        injectConsent(event);
    }

    /**
     * Returns null when the event has no attributes. This runs once per matching HTTP definition,
     * so an event without its own EventId gets a different random id on each request.
     */
    private HashMap<String, Object> createEventContext(@NonNull final Event event) {
        if (event.getAttributes() == null) {
            return null;
        }

        HashMap<String, Object> eventContext = new HashMap<>();

        setEventContextFromAttributes(event, eventContext);
        if (!eventContext.containsKey("EventId")) {
            // Generate event ID for event in case it does not have one
            eventContext.put("EventId", UUID.randomUUID().toString());
        }

        // Bound parameters are injected as the last step.
        injectBoundParameters(eventContext);

        return eventContext;
    }

    /**
     * Does nothing unless both a configuration and a consent object exist; each bound parameter
     * then decides what to write into the context.
     */
    private void injectBoundParameters(final @NonNull HashMap<String, Object> eventContext) {
        if (this.mAnalyticsConfiguration != null) {
            final PrivacyPolicyConsentInterface privacyPolicyConsent = mValueProvider.getValues().getPrivacyPolicyConsentProvider().privacyPolicyConsent();
            if (privacyPolicyConsent != null) {
                final BoundParameter[] boundParameters = this.mAnalyticsConfiguration.getBoundParameters();
                if (boundParameters != null) {
                    for (final BoundParameter boundParameter : boundParameters) {
                        boundParameter.injectIntoContext(eventContext, privacyPolicyConsent);
                    }
                }
            }
        }
    }

    /**
     * For every consent key the user has not granted, removes all attributes mapped to that key;
     * with no consent object nothing is removed.
     */
    private void removeAttributesWithoutConsent(final HashMap<String, Object> eventContext) {
        if (this.mAnalyticsConfiguration != null) {
            final PrivacyPolicyConsentInterface privacyPolicyConsent = mValueProvider.getValues().getPrivacyPolicyConsentProvider().privacyPolicyConsent();
            if (privacyPolicyConsent == null) {
                return;
            }

            for (String key : this.mAnalyticsConfiguration.getConsentKeys()) {
                if (!privacyPolicyConsent.hasPrivacyConsentForKey(key)) {
                    for (String attribute : this.mAnalyticsConfiguration.attributesForConsentKey(key)) {
                        eventContext.remove(attribute);
                    }
                }
            }
        }
    }

    /**
     * Returns null for a null or unparseable URL, a missing method or an unsupported method;
     * otherwise returns a ready in-memory request.
     */
    private URLDownload createUrlDownload(@NonNull final HttpAnalyticsEvent httpAnalyticsEvent, @Nullable final String urlStr, final byte[] body, @NonNull final Map<String, String> headers) {

        if (urlStr == null) {
            return null;
        }

        final URL url = URLDownload.getUrlFromString(urlStr);
        if (url == null) {
            return null;
        }

        final URLDownload download = this.mDownloadQueue.getUrlDownloadFactory().downloadToMemory(url);
        final String responseStoreKey = httpAnalyticsEvent.getResponseStoreKey();
        if (responseStoreKey != null) {
            // The response is kept only for definitions that name a store key.
            final URLDownload.Listener listener = new URLDownload.Listener() {

                @Override
                public void onCompletion(final URLDownload download, boolean successful, final Exception error) {
                    if (!successful) {
                        return;
                    }

                    // Only successful responses are stored, so a failed request leaves the
                    // previously stored bytes in place.
                    mSharedStateStorage.set(responseStoreKey, download.getDownloadedBytes());
                }
            };

            download.setListener(listener);
        } else {
            // An empty listener is attached when there is nothing to store.
            download.setListener(new URLDownload.Listener() { });
        }

        for (final String key : headers.keySet()) {
            download.setRequestHeader(key, headers.get(key));
        }

        // The lookup ignores case, so a configured "Content-Type" header stops the output mode
        // from picking one.
        final String contentType = MapExtensionsKt.getCaseInsensitive(headers, "content-type");
        if (contentType == null) {
            if (httpAnalyticsEvent.getOutputMode() == HttpAnalyticsEvent.OutputMode.JSON) {
                URLDownloadExtensionsKt.setContentType(download, ContentType.JSON);
            } else if (httpAnalyticsEvent.getOutputMode() == HttpAnalyticsEvent.OutputMode.FORM) {
                URLDownloadExtensionsKt.setContentType(download, ContentType.FORM);
            }
        }

        download.setBytesToUpload(body);
        // A failed send is not retried by the queue.
        download.setMaxRetryCount(0);

        final String method = httpAnalyticsEvent.getMethod();
        if (method == null) {
            return null;
        }

        final URLDownload.RequestMethod requestMethod = getRequestMethod(method);
        if (requestMethod == null) {
            return null;
        }

        download.setRequestMethod(requestMethod);
        // Set after the configured headers, so it comes last among the headers on every request.
        download.setRequestHeader("User-Agent", this.mUserAgent);

        return download;
    }

    /**
     * Sends nothing without a configuration or when a required consent key is not granted;
     * otherwise builds and queues (or debounces) one request.
     */
    private void processAndSendHttpEvent(@NonNull final HttpAnalyticsEvent httpAnalyticsEvent,
                                         @NonNull final Event event) {
        if (this.mAnalyticsConfiguration == null) {
            return;
        }

        final PrivacyPolicyConsentInterface privacyConsent = mValueProvider.getValues().getPrivacyPolicyConsentProvider().privacyPolicyConsent();
        final String requiredKey = httpAnalyticsEvent.getRequiredPrivacyPolicyConsentKey();

        // A definition without a required key is sent whatever the consent state; one with a key
        // needs a consent object that grants it.
        if ((requiredKey != null && privacyConsent == null) || (requiredKey != null && !privacyConsent.hasPrivacyConsentForKey(requiredKey))) {
            // If consent key is set on http analytics event we must make sure that we are not
            // sending events before a user has approved the proper flag
            return;
        }

        final HashMap<String, Object> context = createEventContext(event);
        // The body is rendered from the filtered context, so attributes removed for missing
        // consent cannot appear in it.
        final byte[] body = HttpEventBodyRenderer.renderEventBody(httpAnalyticsEvent, context);
        final HashMap<String, String> headers = new HashMap<>();

        if (httpAnalyticsEvent.getHeaders() != null && httpAnalyticsEvent.getHeaders().size() > 0) {
            for (String key : httpAnalyticsEvent.getHeaders().keySet()) {
                String value = httpAnalyticsEvent.getHeaders().get(key);
                // Header values are templates over the same context; a header whose rendering
                // gives null is left out.
                String renderedValue = HttpEventMustacheBodyRenderer.INSTANCE.renderTemplate(value, context, false);
                if (renderedValue != null) {
                    headers.put(key, renderedValue);
                }
            }
        }

        String url = HttpEventMustacheBodyRenderer.INSTANCE.renderTemplate(httpAnalyticsEvent.getUrl(), context, false);
        // The URL is rendered first and then encoded for the query, so values from the context are
        // encoded too.
        url = StringKt.encodeUrlQueryAllowed(url);

        final URLDownload download = this.createUrlDownload(httpAnalyticsEvent, url, body, headers);
        if (download != null) {
            final String responseStoreKey = httpAnalyticsEvent.getResponseStoreKey();
            if (responseStoreKey != null) {
                // Debouncing by key: two events with key "profile" 200 ms apart cancel the first
                // request, and only the second is queued, 500 ms after it was posted.
                final URLDownload oldDownload = this.mDebouncedStoreDownloads.get(responseStoreKey);
                if (oldDownload != null) {
                    oldDownload.cancel();
                }

                this.mDebouncedStoreDownloads.put(responseStoreKey, download);

                this.mDebounceHandler.postDelayed(() -> {
                    // A request replaced by a newer one was canceled above, so the delayed task
                    // must not queue it.
                    if (download.isCanceled()) {
                        return;
                    }

                    this.mDownloadQueue.queueDownload(download);
                }, 500);
            } else {
                this.mDownloadQueue.queueDownload(download);
            }
        }
    }

    // ******************************************************************************************
    // *                                    Public API
    // ******************************************************************************************

    public interface PrivacyPolicyConsentProvider {

        /**
         * Returns null when no consent has been recorded; callers then skip consent checks or
         * bound parameters.
         */
        PrivacyPolicyConsentInterface privacyPolicyConsent();
    }

    @SuppressWarnings("unused")
    public HttpEventLogger(final HttpAnalyticsConfiguration analyticsConfiguration,
                           final IUrlDownloadQueue downloadQueue,
                           final String userAgent,
                           final SharedStateStorage sharedStateStorage,
                           @NonNull final ExternalValueProvider valueProvider) {
        super();

        this.mAnalyticsConfiguration = analyticsConfiguration;
        this.mDownloadQueue = downloadQueue;
        this.mUserAgent = userAgent;
        this.mSharedStateStorage = sharedStateStorage;
        this.mValueProvider = valueProvider;

        // Only the two UTC formats are switched; the third keeps the device's default zone.
        this.mTimestampFormatDefault.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.mTimestampFormatRFC3339UTC.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    @SuppressLint("HardwareIds")
    public void onCreate(@NonNull final Context context) {
        // Fills the display, version, app name, package id and device type that every later event
        // carries.
        this.mDisplay = AndroidVersionUtils.display(context);
        try {
            final PackageManager pm = context.getPackageManager();
            if (pm != null) {
                final PackageInfo pInfo = pm.getPackageInfo(context.getPackageName(), 0);
                // If getPackageInfo throws, the version and package id keep their placeholders,
                // since the package id is assigned only after this block.
                this.mVersionNumber = pInfo.versionName;

                final ApplicationInfo ai = pm.getApplicationInfo(context.getApplicationInfo().packageName, 0);
                if (ai != null) {
                    this.mAppName = pm.getApplicationLabel(ai).toString();
                }
            }

            this.mApplicationId = context.getPackageName();
        } catch (final PackageManager.NameNotFoundException ex) {
            Log.error("unable to get app info for analytics");
        }

        // Runs outside the try, so the device type is set even when package lookup failed.
        this.mDeviceType = context.getString(R.string.richie_http_event_device_type);
    }

    @Override
    public void onEvent(@NonNull final Event event) {
        if (this.mAnalyticsConfiguration == null) {
            return;
        }

        if (this.mAnalyticsConfiguration.getEvents() == null) {
            return;
        }

        Log.verbose("Logging event: " + event.getName());
        this.injectExtraAttributes(event);

        if (this.mAnalyticsConfiguration.getEvents().containsKey(event.getName())) {
            final HttpAnalyticsEvent[] analyticsEvents = this.mAnalyticsConfiguration.getEvents().get(event.getName());
            if (analyticsEvents != null) {
                // Each definition is handled on its own, so one event can produce several requests
                // with different URLs, bodies and consent rules.
                for (final HttpAnalyticsEvent httpAnalyticsEvent : analyticsEvents) {
                    this.processAndSendHttpEvent(httpAnalyticsEvent, event);
                }
            }
        }
    }

    @Override
    public void setSignedIn(boolean isSignedIn) {
        mValueProvider.getValues().setSignedIn(isSignedIn);
    }

    @Override
    public void startSession() {
        // Session events are ordinary named events and only produce requests if the configuration
        // lists these names.
        this.onEvent(Event.create("Did start session"));
    }

    @Override
    public void endSession() {
        this.onEvent(Event.create("Did end session"));
    }

    @Override
    public void resumeSession() {
        this.onEvent(Event.create("Did resume session"));
    }

    /**
     * Once external attributes exist, a change event fires only for keys whose new value differs
     * or is null; e.g. current {A:1} and input {A:1, B:2} fire one event, for B. The first call
     * stores a copy and fires for every key.
     */
    @Override
    public void addExternalAttributes(@NonNull Map<String, Object> attributes) {
        final Set<String> modifiedKeys;
        if (mValueProvider.getValues().getExternalAttributes() != null) {
            modifiedKeys = new HashSet<>();
            final Map<String, Object> currentAttributes = mValueProvider.getValues().getExternalAttributes();
            for (String key : attributes.keySet()) {
                final Object newVal = attributes.get(key);
                final Object oldVal = currentAttributes.get(key);

                if (newVal != null) {
                    if (!newVal.equals(oldVal)) {
                        modifiedKeys.add(key);
                    }
                } else {
                    modifiedKeys.add(key);
                }
            }
            // Later calls merge into the provider's existing map, so entries with null values are
            // stored as well.
            currentAttributes.putAll(attributes);
        } else {
            mValueProvider.getValues().setExternalAttributes(new HashMap<>(attributes));
            modifiedKeys = null;
        }

        // Only emits on the first call, when there was no earlier map to compare against.
        for (String key : attributes.keySet()) {
            if (modifiedKeys == null) {
                this.onEvent(Event.create(eventForContextAttributeChange(key)));
            }
        }

        if (modifiedKeys != null) {
            for (String key : modifiedKeys) {
                this.onEvent(Event.create(eventForContextAttributeChange(key)));
            }
        }
    }

    @Override
    @SuppressWarnings("unused")
    public void removeExternalAttribute(@NonNull String attribute) {
        // Removing an attribute fires no change event and does nothing before any external
        // attributes exist.
        if (mValueProvider.getValues().getExternalAttributes() != null) {
            mValueProvider.getValues().getExternalAttributes().remove(attribute);
        }
    }

    @Override
    public Map<String, Object> analyticsContext() {
        // An empty-named event receives the same enrichment as a real one, but no request is sent
        // and no EventId is added.
        final Event event = Event.create("");
        this.injectExtraAttributes(event);

        final HashMap<String, Object> eventContext = new HashMap<>();

        final Map<String, Object> eventAttributes = event.getAttributes();
        if (eventAttributes == null) {
            return eventContext;
        }

        eventContext.putAll(eventAttributes);
        removeAttributesWithoutConsent(eventContext);
        injectBoundParameters(eventContext);

        return eventContext;
    }

    @Override
    public void update(Map<String, ?> attributes) {
        final HashMap<String, Object> attributesWithValue = new HashMap<>();

        for (String key : attributes.keySet()) {
            final Object value = attributes.get(key);
            if (value != null) {
                attributesWithValue.put(key, value);
            } else {
                removeExternalAttribute(key);
            }
        }
        addExternalAttributes(attributesWithValue);
    }
}
