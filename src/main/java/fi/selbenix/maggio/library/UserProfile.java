/*
 * Persists the user's credentials, the downloaded app configuration with its ETag, push
 * notification preferences, storage location and in-app purchase descriptions in legacy
 * SharedPreferences. The app configuration is parsed lazily on first access, cached in mAppConfig
 * and published on appConfigObservable. Token changes made through setDistfreeToken and
 * clearAuthorization are published on tokenObservable. Most configuration getters go through
 * getAppConfig and return null, false or a default when no valid configuration is stored. Only one
 * instance may be created, through newInstance.
 */
package fi.selbenix.maggio.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import fi.selbenix.common.Log;
import fi.selbenix.common.Optional;
import fi.selbenix.common.StorageOption;
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration;
import fi.selbenix.common.appconfig.n3k.GsonSetupKt;
import fi.selbenix.common.notifications.PushNotificationsConfiguration;
import fi.selbenix.common.rx.CurrentValueObservable;
import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions;
import fi.selbenix.maggio.library.entitlements.Jwt;
import fi.selbenix.maggio.library.io.AppConfigParser;
import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.maggio.library.io.model.SettingsViewConfiguration;
import fi.selbenix.maggio.library.model.TabConfiguration;
import fi.selbenix.maggio.library.model.TabGroupConfig;
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration;
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfigurationDeserializer;
import fi.selbenix.maggio.library.ui.config.AppUiConfiguration;
import fi.selbenix.maggio.library.ui.config.ColorConfiguration;
import fi.selbenix.maggio.library.ui.config.UiConfiguration;
import io.reactivex.subjects.BehaviorSubject;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class UserProfile {

    /**
     * Set by the first newInstance call and never reset here, so a second call in the same process
     * throws.
     */
    private static boolean mUserProfileInstanceCreated;

    private final SharedPreferences mPrefs;
    private final Context mContext;
    /**
     * Has no initial value, so subscribers see nothing until setDistfreeToken or
     * clearAuthorization emits. setTokenAuthorization doesn't emit here.
     */
    private final BehaviorSubject<Optional<String>> tokenSubject = BehaviorSubject.create();
    public final CurrentValueObservable<Optional<String>> tokenObservable = new CurrentValueObservable<>(tokenSubject);
    /**
     * Emits each time updateAppConfig successfully parses the stored configuration, including
     * after every setAppConfig with valid JSON.
     */
    private final BehaviorSubject<AppConfig> appConfigSubject = BehaviorSubject.create();
    public final CurrentValueObservable<AppConfig> appConfigObservable = new CurrentValueObservable<>(appConfigSubject);

    public static final String KEY_PREFIX = "fi.selbenix.maggio.library.UserProfile.";

    public static final String KEY_AUTH_TOKEN = KEY_PREFIX + "AUTH_TOKEN";
    public static final String KEY_AUTHORIZATION = KEY_PREFIX + "AUTH";
    public static final String KEY_USERNAME = KEY_PREFIX + "USERNAME";

    private static final String KEY_STORAGE_LOCATION = "fi.selbenix.maggio.library.UserProfile.STORAGE_LOCATION";
    private static final String KEY_USER_VISIBLE_PUSH_NOTIFICATIONS_ENABLED = KEY_PREFIX + "USER_VISIBLE_PUSH_NOTIFICATIONS_ENABLED";
    private static final String KEY_PUSH_NOTIFICATION_TOPIC_OVERRIDES = KEY_PREFIX + "PUSH_NOTIFICATION_TOPIC_OVERRIDES";
    // N.B. these shouldn't be in User Profile
    public static final String KEY_APP_CONFIG = KEY_PREFIX + "WHO_AM_I";
    /**
     * Stored beside the raw configuration. updateAppConfig removes both together when the stored
     * JSON can't be parsed.
     */
    public static final String KEY_APP_CONFIG_ETAG = KEY_PREFIX + "WHO_AM_I_ETAG";
    private static final String KEY_IN_APP_PURCHASE_INFO = KEY_PREFIX +  "inAppPurchaseInfo";

    /**
     * One editor is created here and shared by every setter. Each setter applies or commits its
     * own changes, so no staged edit is left over for the next call.
     */
    @SuppressLint("CommitPrefEdits")
    private UserProfile(SharedPreferences prefs, Context context) {
        mPrefs = prefs;
        mEdit = prefs.edit();
        mContext = context;
    }

    private final SharedPreferences.Editor mEdit;

    /**
     * Throws when there is no configuration or it lacks a UI section. getUIConfiguration calls
     * this only after finding a configuration, so there only a missing section can trigger it.
     */
    private AppUiConfiguration getAppUIConfiguration() {
        AppConfig appConfig = getAppConfig();
        if (appConfig != null) {
            AppUiConfiguration appUiConfig = appConfig.appUiConfiguration;
            if (appUiConfig != null) {
                return appUiConfig;
            }
        }
        throw new IllegalStateException("UI configuration unavailable");
    }

    /**
     * Wraps the configured colors with the app's resources, and throws under the same conditions
     * as the UI lookup.
     */
    private ColorConfiguration getColorsConfiguration() {
        AppConfig appConfig = getAppConfig();
        if (appConfig != null && appConfig.colorsConfiguration != null) {
            return new ColorConfiguration(mContext.getResources(), appConfig.colorsConfiguration);
        } else {
            throw new IllegalStateException("Colors configuration unavailable");
        }
    }

    /**
     * Requires a stored configuration and a distfree token whose JWT has a subject claim; a token
     * alone is not enough.
     */
    private boolean isAuthenticated() {
        if (getAppConfig() != null) {
            String dt = getDistfreeToken();
            if (dt != null) {
                Jwt jwt = new Jwt(dt);
                return jwt.getSub() != null;
            }
        }
        return false;
    }

    public static UserProfile newInstance(Context context) throws IllegalStateException {
        if (mUserProfileInstanceCreated) {
                throw new IllegalStateException("Use Provider.userProfile instead");
        }
        mUserProfileInstanceCreated = true;
        return new UserProfile(AndroidVersionUtils.legacyPreferences(context), context);
    }

    /**
     * Logs the error and returns null instead of throwing when Gson rejects the JSON.
     */
    private static AppConfig parseAppConfig(String raw, Gson gson) {
        AppConfig appConfig = null;
        try {
            appConfig = gson.fromJson(raw, AppConfig.class);
        } catch (Exception error) {
            Log.error(error);
        }
        return appConfig;
    }

    private AppConfig mAppConfig = null;

    /**
     * Missing or empty stored JSON leaves mAppConfig untouched, so a previously cached
     * configuration survives. Before parsing, the Gson instance gets the shared type adapters plus
     * the news feed deserializer.
     */
    private void updateAppConfig() {
        String raw = mPrefs.getString(KEY_APP_CONFIG, null);
        if (raw != null && !raw.isEmpty()) {
            GsonBuilder builder = new GsonBuilder();
            GsonSetupKt.registerTypeAdapters(builder);
            builder.registerTypeAdapter(NewsFeedClientConfiguration.class, new NewsFeedClientConfigurationDeserializer());
            Gson gson = builder.create();
            AppConfig appConfig = parseAppConfig(raw, gson);
            // Unparseable JSON removes both the configuration and its ETag, so getAppConfigETag
            // then returns null. Any mAppConfig cached by an earlier parse is kept.
            if (appConfig == null) {
                mPrefs.edit()
                        .remove(KEY_APP_CONFIG)
                        .remove(KEY_APP_CONFIG_ETAG)
                        .apply();
            } else {
                // The raw JSON and the Gson result both go to AppConfigParser before the object is
                // cached and published.
                new AppConfigParser(mContext).parse(raw, appConfig);
                mAppConfig = appConfig;
                appConfigSubject.onNext(mAppConfig);
            }
        }
    }

    /**
     * Removes all three credential keys and publishes an empty Optional, so token observers see
     * the sign-out.
     */
    public void clearAuthorization() {
        mEdit.remove(KEY_USERNAME)
                .remove(KEY_AUTH_TOKEN)
                .remove(KEY_AUTHORIZATION)
                .apply();

        tokenSubject.onNext(new Optional<>(null));
    }

    /**
     * Uses commit, so the ETag is gone from disk before this returns.
     */
    public void clearETags() {
        mEdit.remove(KEY_APP_CONFIG_ETAG).commit();
    }

    /**
     * While no valid configuration is cached, each call re-reads and re-parses the stored JSON.
     * Once one is cached, calls return it without reading preferences.
     */
    public AppConfig getAppConfig() {
        if (mAppConfig == null) {
            updateAppConfig();
        }
        return mAppConfig;
    }

    public String getAppConfigETag() {
        return mPrefs.getString(KEY_APP_CONFIG_ETAG, null);
    }
    public boolean getAreUserVisiblePushNotificationsEnabled() {
        return mPrefs.getBoolean(KEY_USER_VISIBLE_PUSH_NOTIFICATIONS_ENABLED, true);
    }

    /**
     * Prefers the bearer value written by setTokenAuthorization over the distfree token. For
     * example, after setTokenAuthorization("abc") this returns "MaggioBearer abc" even if a
     * distfree token is also stored.
     */
    @Nullable
    public String getAuthorization() {
        String distfreeToken;
        if (mPrefs.contains(KEY_AUTH_TOKEN)) {
            distfreeToken = mPrefs.getString(KEY_AUTH_TOKEN, null);
        } else {
            distfreeToken = mPrefs.getString(KEY_AUTHORIZATION, null);
        }
        return distfreeToken;
    }

    @Nullable
    public String getDistfreeToken() {
        return mPrefs.getString(KEY_AUTHORIZATION, null);
    }

    /**
     * Returns the subject claim of the distfree token. Unlike isAuthenticated, it doesn't require
     * a stored configuration.
     */
    @Nullable
    public String getExternalUserId() {
        String distfreeToken = getDistfreeToken();
        if (distfreeToken == null) {
            return null;
        }
        Jwt jwt = new Jwt(distfreeToken);
        return jwt.getSub();
    }

    @Nullable
    public HttpAnalyticsConfiguration getHttpAnalyticsConfiguration() {
        AppConfig appConfig = getAppConfig();
        if (appConfig == null) {
            return null;
        }
        return appConfig.httpAnalyticsConfiguration;
    }

    @Nullable
    public InAppPurchaseDescriptions getInAppPurchaseDescriptions() {
        String jsonString = mPrefs.getString(KEY_IN_APP_PURCHASE_INFO, null);
        if (jsonString != null) {
            return InAppPurchaseDescriptions.Companion.fromJson(jsonString);
        } else {
            return null;
        }
    }

    @Nullable
    public PushNotificationsConfiguration getPushNotificationsConfiguration() {
        AppConfig appConfig = getAppConfig();
        if (appConfig == null) {
            return null;
        }
        return appConfig.pushNotificationsConfiguration;
    }

    /**
     * Parses the stored JSON map from topic to enabled flag. Returns null, not an empty map, when
     * nothing is stored, which is also the result after saving an empty map.
     */
    @Nullable
    public Map<String, Boolean> getPushTopicEnableOverrides() {
        String overrideJsonString = mPrefs.getString(KEY_PUSH_NOTIFICATION_TOPIC_OVERRIDES, null);
        if (overrideJsonString == null) {
            return null;
        }
        Type type = new TypeToken<Map<String, Boolean>>(){}.getType();
        Gson gson = new Gson();
        return gson.fromJson(overrideJsonString, type);
    }

    @Nullable
    public SettingsViewConfiguration getSettingsViewConfiguration() {
        AppConfig appConfig = getAppConfig();

        if (appConfig == null) {
            return null;
        }

        return appConfig.settingsViewConfiguration;
    }

    /**
     * Stored as the option's integer value; defaults to INTERNAL when never set.
     */
    @NonNull
    public StorageOption getStorageLocation() {
        return StorageOption.enumValue(mPrefs.getInt(KEY_STORAGE_LOCATION, StorageOption.INTERNAL.integerValue()));
    }

    /**
     * An empty tab array is reported as null, the same as a missing one.
     */
    @Nullable
    public TabConfiguration[] getTabConfigurations() {
        AppConfig appConfig = getAppConfig();
        if (appConfig == null) {
            return null;
        }
        TabConfiguration[] tabConfigurations = appConfig.tabConfigurations;
        if (tabConfigurations == null || tabConfigurations.length == 0) {
            return null;
        } else {
            return tabConfigurations;
        }
    }

    /**
     * Without tab groups, all configured tabs are returned in their original order. With groups,
     * tabs follow group order, skipping identifiers that start with an underscore or match no tab,
     * and a tab named in two groups appears twice. For example, tabs A, B, C with groups [B, _x]
     * and [A, Z] give [B, A]. If no group entry resolves, the result is an empty array, not null.
     */
    @Nullable
    public TabConfiguration[] getTabConfigurationsFilteredWithTabGroups() {

        AppConfig appConfig = getAppConfig();
        if (appConfig == null) {
            return null;
        }

        final TabConfiguration[] originalTabs = appConfig.tabConfigurations;
        if (originalTabs == null || originalTabs.length == 0) {
            return null;
        }

        //The general case: no tab groups/tab groups turned off, we use all tabs
        TabConfiguration[] useTabs = originalTabs;

        // Maps each identifier to its tab; if two tabs share an identifier, the later one wins.
        HashMap<String, TabConfiguration> tabMap = new HashMap<>();
        for (TabConfiguration tab : originalTabs) {
            tabMap.put(tab.getIdentifier(), tab);
        }

        TabGroupConfig[] tabGroups = appConfig.tabGroups;
        if (tabGroups != null && tabGroups.length != 0) {

            //If groups exist and are turned on, we remove ignored tabs and tabs that are not referenced from any group
            ArrayList<String> settingsEnabledTabs = new ArrayList<>();
            final TabGroupConfig[] tabGroupConfigs = appConfig.tabGroups;
            for (TabGroupConfig config : tabGroupConfigs) {
                ArrayList<String> groupTabs = config.getTabs();
                if (groupTabs != null) {
                    settingsEnabledTabs.addAll(groupTabs);
                }
            }

            ArrayList<TabConfiguration> enabledTabs = new ArrayList<>();
            for (String tabIdentifier : settingsEnabledTabs) {
                if (tabIdentifier.startsWith("_")) {
                    continue;
                }
                TabConfiguration tabConfig = tabMap.get(tabIdentifier);
                if (tabConfig != null) {
                    enabledTabs.add(tabMap.get(tabIdentifier));
                }
            }
            useTabs = enabledTabs.toArray(new TabConfiguration[0]);
        }

        return useTabs;
    }

    /**
     * With a stored configuration, this throws IllegalStateException when its colors or UI section
     * is missing. Without one, the defaults come from running AppConfigParser over an empty JSON
     * object.
     */
    @NonNull
    public UiConfiguration getUIConfiguration() {

        if (getAppConfig() != null) {
            return new UiConfiguration(mContext, getColorsConfiguration(), getAppUIConfiguration());
        }

        // Without a stored AppConfig, fall back to one with default settings.
        AppConfig appConfig = new AppConfig();
        AppConfigParser parser = new AppConfigParser(mContext);
        parser.parse("{}", appConfig);

        ColorConfiguration colors = new ColorConfiguration(mContext.getResources(), appConfig.colorsConfiguration);
        return new UiConfiguration(mContext, colors, appConfig.appUiConfiguration);
    }

    /**
     * Falls back to a fixed localhost prefix when the configuration or its prefix is missing.
     */
    @NonNull
    public String getUrlInterceptionPrefix() {
        AppConfig appConfig = getAppConfig();
        if (appConfig != null && appConfig.urlInterceptionPrefix != null) {
            return appConfig.urlInterceptionPrefix;
        }
        return "http://localhost";
    }

    /**
     * A stored name is hidden unless a configuration and a token with a subject claim are both
     * present.
     */
    @Nullable
    public String getUserName() {

        if (isAuthenticated()) {
            return mPrefs.getString(KEY_USERNAME, null);
        }
        return null;
    }

    public boolean hasAppConfig() {
        return getAppConfig() != null;
    }

    public boolean isIapEnabled() {
        AppConfig appConfig = getAppConfig();
        if (appConfig != null) {
            return appConfig.isIapEnabled;
        }
        return false;
    }

    /**
     * True if either credential key exists, without checking the token's contents or needing a
     * configuration.
     */
    public boolean isLegacyAuthenticated() {
        return mPrefs.contains(KEY_AUTH_TOKEN) || mPrefs.contains(KEY_AUTHORIZATION);
    }

    public boolean isUserLoginEnabled() {
        AppConfig appConfig = getAppConfig();
        if (appConfig == null) {
            return false;
        }
        return appConfig.isUserLoginEnabled;
    }

    /**
     * apply updates the in-memory preferences at once, so updateAppConfig reads the new JSON even
     * though the disk write happens later.
     */
    public void setAppConfig(String raw, String eTag) {
        mEdit.putString(KEY_APP_CONFIG, raw);
        mEdit.putString(KEY_APP_CONFIG_ETAG, eTag);
        mEdit.apply();
        updateAppConfig();
    }

    public void setAreUserVisiblePushNotificationsEnabled(boolean enabled) {
        mEdit.putBoolean(KEY_USER_VISIBLE_PUSH_NOTIFICATIONS_ENABLED, enabled).apply();
    }

    /**
     * Publishes the new value on tokenObservable after storing it.
     */
    public void setDistfreeToken(String token) {
        mEdit.putString(KEY_AUTHORIZATION, token).apply();
        tokenSubject.onNext(new Optional<>(token));
    }

    /**
     * A null argument deletes the stored descriptions instead of storing a null.
     */
    public void setInAppPurchaseDescriptions(InAppPurchaseDescriptions inAppPurchaseDescriptions) {
        if (inAppPurchaseDescriptions != null) {
            mEdit.putString(KEY_IN_APP_PURCHASE_INFO, inAppPurchaseDescriptions.jsonRepresentation());
        } else {
            mEdit.remove(KEY_IN_APP_PURCHASE_INFO);
        }
        mEdit.apply();
    }

    /**
     * Null and empty maps both remove the key rather than storing an empty JSON object.
     */
    public void setPushTopicEnableOverrides(Map<String, Boolean> value) {
        if (value == null || value.isEmpty()) {
            mEdit.remove(KEY_PUSH_NOTIFICATION_TOPIC_OVERRIDES).apply();
        } else {
            Gson gson = new Gson();
            String valueAsJson = gson.toJson(value);
            mEdit.putString(KEY_PUSH_NOTIFICATION_TOPIC_OVERRIDES, valueAsJson).apply();
        }
    }

    /**
     * Uses commit, so the choice is on disk before this returns.
     */
    public void setStorageLocation(@NonNull StorageOption storageOption) {
        mEdit.putInt(KEY_STORAGE_LOCATION, storageOption.integerValue()).commit();
    }

    /**
     * Stores the bearer key, a space and the token, for example MaggioBearer abc; null removes the
     * key. Nothing is published on tokenObservable.
     */
    public void setTokenAuthorization(String value) {
        if (value != null) {
            mEdit.putString(KEY_AUTH_TOKEN, MAGGIO_BEARER_KEY + ' ' + value);
        } else {
            mEdit.remove(KEY_AUTH_TOKEN);
        }
        mEdit.apply();
    }

    public void setUserName(String userName) {
        mEdit.putString(KEY_USERNAME, userName).apply();
    }

    public static final String MAGGIO_BEARER_KEY = "MaggioBearer";

}
