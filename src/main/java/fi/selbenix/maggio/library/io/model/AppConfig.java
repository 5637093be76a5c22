/*
 * Holds the application configuration as deserialized by Gson, with JSON keys mapped through
 * @SerializedName and some fields filled by custom adapters. RawJsonAdapter fields keep a JSON
 * subtree as an unparsed String for later consumers. The methods turn raw values into typed ones
 * with fallbacks: enum strings become AppLogoPosition or NavigationMode with a default when
 * missing or unknown, and the metadata URL string becomes a URL or null. Tab groups are found by
 * name through the TabGroupConfigProvider contract, and getTabsForGroup uses that lookup to select
 * entries from tabConfigurations whose identifiers the group contains.
 */
package fi.selbenix.maggio.library.io.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import fi.selbenix.common.Log;
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration;
import fi.selbenix.common.appconfig.AlertDescription;
import fi.selbenix.common.appconfig.RemoteReporting;
import fi.selbenix.common.notifications.PushNotificationsConfiguration;
import fi.selbenix.maggio.library.bookmarks.BookmarksConfiguration;
import fi.selbenix.maggio.library.books.BooksConfig;
import fi.selbenix.maggio.library.bookshelflist.BookshelfListConfig;
import fi.selbenix.maggio.library.model.CmpConfig;
import fi.selbenix.maggio.library.model.PaywallConfiguration;
import fi.selbenix.maggio.library.model.PrivacyPolicyChangeConsentUIConfig;
import fi.selbenix.maggio.library.model.PrivacyPolicyConfiguration;
import fi.selbenix.maggio.library.model.SettingsDevelopmentScreenConfig;
import fi.selbenix.maggio.library.model.SettingsDevelopmentScreenConfigParser;
import fi.selbenix.maggio.library.model.SpecialTabsConfiguration;
import fi.selbenix.maggio.library.model.TabConfiguration;
import fi.selbenix.maggio.library.model.TabGroupConfig;
import fi.selbenix.maggio.library.model.TabGroupConfigProvider;
import fi.selbenix.maggio.library.news.NewsConfig;
import fi.selbenix.maggio.library.reviews.ReviewPromptConfig;
import fi.selbenix.maggio.library.ui.config.AppLogoPosition;
import fi.selbenix.maggio.library.ui.config.AppUiConfiguration;
import fi.selbenix.maggio.library.ui.config.BottomTabBarConfiguration;
import fi.selbenix.maggio.library.ui.config.LibraryEditionsDisplayConfig;
import fi.selbenix.maggio.library.ui.config.NavigationMode;
import fi.selbenix.maggio.library.ui.config.TopBarConfig;
import fi.selbenix.maggio.library.ui.config.colors.AppColorConfiguration;
import fi.selbenix.maggio.library.util.RawJsonAdapter;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class AppConfig implements TabGroupConfigProvider {
    public static final String ASSET_PACK_MANIFEST_URL_KEY = "asset_pack_manifest_url";

    @SerializedName("settings_view")
    public SettingsViewConfiguration settingsViewConfiguration;

    @SerializedName("entitlements_method")
    public String entitlementsMethod;

    @SerializedName("authentication_url")
    public String authenticationUrl;

    @SerializedName("registration_url")
    public String registrationUrl;

    @SerializedName("entitlements_url")
    public String entitlementsUrl;

    @SerializedName("key")
    public String key;
    @SerializedName("iv")
    public String iv;

    /**
     * Kept private and read only through getAppLogoPosition, which turns this raw string into an
     * enum with a fallback.
     */
    @SerializedName("applogo_position")
    private String applogoPosition;

    /**
     * Raw string; getNavigationMode parses it and falls back to AUTO.
     */
    @SerializedName("navigation_mode")
    public String navigationMode;

    @SerializedName("editions_issue_list_url_template")
    public String editionsIssueListUrlTemplate;
    @SerializedName("editions_issue_metadata_url")
    public String editionsIssueMetadataUrl;

    /**
     * One of the three values isEditionsSdkEnabled requires in addition to enableEditionsSdk.
     */
    @SerializedName("editions_orgs")
    public String[] editionsOrgs;

    /**
     * Setting this alone does not turn the SDK on; see isEditionsSdkEnabled.
     */
    @SerializedName("enable_editions_sdk")
    public boolean enableEditionsSdk;
    @NonNull
    @SerializedName("remote_reporting")
    public Collection<RemoteReporting> remoteReporting;

    @SerializedName("miniplayer")
    public MiniplayerConfig miniplayerConfig;

    @SerializedName("books")
    public BooksConfig booksConfig;

    @SerializedName("bookshelf_list")
    public BookshelfListConfig bookshelfListConfig;

    public AppUiConfiguration appUiConfiguration;

    @SuppressWarnings("NullAway") // This will never be null, deserialized by GSON
    public AppColorConfiguration colorsConfiguration;

    @SerializedName("disable_android_article_swiper_overscroll_fix")
    public boolean disableArticleSwiperOverscrollFix;

    @SerializedName("hide_header_on_scroll")
    public boolean hideHeaderOnScroll;

    /**
     * Filled from the "news_layouts_asset" key.
     */
    @Nullable
    @SerializedName("news_layouts_asset")
    public String news3000Asset;

    @SuppressWarnings("NullAway") // This will never be null, deserialized by GSON or default
    public BottomTabBarConfiguration bottomTabBarConfiguration;

    @Nullable
    public TopBarConfig topBarConfig;

    @SuppressWarnings("NullAway") // This will never be null, deserialized by GSON or default
    public SpecialTabsConfiguration specialTabsConfiguration;

    @SerializedName("show_on_launch")
    public List<ShowOnLaunchConfiguration> showOnLaunchConfigurations;

    @SerializedName("tabs_configuration")
    public TabConfiguration[] tabConfigurations;

    @SerializedName("tab_groups")
    public TabGroupConfig[] tabGroups;

    @SerializedName("library_editions_display_config")
    public LibraryEditionsDisplayConfig libraryEditionsDisplayConfig;

    @SerializedName("alert")
    public AlertDescription alertConfiguration;

    @SuppressWarnings("NullAway") // This will never be null, deserialized by GSON
    @SerializedName("paywall")
    public PaywallConfiguration paywallConfiguration;

    @SerializedName("review_prompt")
    public ReviewPromptConfig reviewPromptConfig;

    @Nullable
    @SerializedName("news_cache_config")
    public NewsCacheConfig newsCacheConfig;

    /**
     * Deserialized by SettingsDevelopmentScreenConfigParser instead of Gson's default reflection.
     */
    @Nullable
    @JsonAdapter(SettingsDevelopmentScreenConfigParser.class)
    @SerializedName("settings_development_screen")
    public SettingsDevelopmentScreenConfig settingsDevelopmentScreenConfig;

    @SerializedName("sign_in_title")
    public String signInTitle;

    @SuppressWarnings("NullAway") // This will never be null, deserialized by GSON
    @SerializedName("privacy_policy")
    public PrivacyPolicyConfiguration privacyPolicyConfiguration;

    @SuppressWarnings("NullAway")
    @Nullable
    public CmpConfig externalCmpConfig;

    /**
     * The whole "cmp_config" JSON subtree is kept as a raw string by RawJsonAdapter rather than
     * parsed into an object.
     */
    @SuppressWarnings("NullAway")
    @Nullable
    @JsonAdapter(RawJsonAdapter.class)
    @SerializedName("cmp_config")
    public String externalCmpConfigJson;

    @SerializedName("in_app_update_config")
    public InAppUpdateConfig inAppUpdateConfig;

    @SerializedName("is_iap_enabled")
    public boolean isIapEnabled;

    @SerializedName("android_url_interception_prefix")
    public String urlInterceptionPrefix;

    @SerializedName("is_user_login_enabled")
    public boolean isUserLoginEnabled;

    @SerializedName("is_user_zoom_adjust_enabled")
    public boolean isUserZoomAdjustEnabled;

    @SerializedName("disable_entitlements_refresh_in_background")
    public boolean disableEntitlementsRefreshInBackground;

    @SuppressWarnings("NullAway") // This will never be null, deserialized by GSON
    public boolean hasBooksConfig;

    @SerializedName("asset_pack_manifest_url")
    public String assetPackManifestUrl;

    @SerializedName("enable_android_appconfig_change_restart")
    public boolean enableAppconfigChangeRestart;

    @NonNull
    @SerializedName("force_foreground_restart")
    public String forceForegroundRestartIdentifier;

    @Nullable
    @SerializedName("maggio_bookmarks")
    public BookmarksConfiguration bookmarksConfiguration;

    @SerializedName("push_notifications_configuration")
    public PushNotificationsConfiguration pushNotificationsConfiguration;

    @SerializedName("analytics_configuration")
    public HttpAnalyticsConfiguration httpAnalyticsConfiguration;
    /**
     * Raw JSON text of "ad_provider_config", passed on unparsed.
     */
    @SerializedName("ad_provider_config")
    @JsonAdapter(RawJsonAdapter.class)
    public String adProviderConfig;

    public EditionsErrorAssetMapping editionsErrorAssetMapping;

    @SuppressWarnings("NullAway")
    @Nullable
    public NewsConfig newsConfig;

    @SuppressWarnings("NullAway")
    @Nullable
    public OAuth2Config oauth2Config;

    /**
     * True as soon as any tab has productTag, product tags, mainProductTags or a springboard
     * config set; false when tabConfigurations is null or no tab has any of these. For example,
     * one tab with only a springboard config is enough to return true.
     */
    public boolean containsIssues() {
        if (tabConfigurations == null) {
            return false;
        }
        for (TabConfiguration config : tabConfigurations) {
            if (
                    config.productTag != null ||
                            config.getProductTags() != null ||
                            config.mainProductTags != null ||
                            config.getSpringboardConfig() != null

            ) {
                return true;
            }
        }
        return false;
    }

    public AppLogoPosition getAppLogoPosition() {
        if (applogoPosition != null) {
            try {
                // Upper-casing with Locale.ROOT makes "left" map to LEFT whatever the device
                // locale, avoiding locale-specific case rules.
                return AppLogoPosition.valueOf(applogoPosition.toUpperCase(Locale.ROOT));
            } catch ( Exception e) {
                // Unknown names make valueOf throw; the error is logged and the method falls
                // through to the LEFT default.
                Log.error("Unsuported app logo positioning " + applogoPosition);
            }
        }

        return AppLogoPosition.LEFT;
    }

    @Nullable
    public PrivacyPolicyChangeConsentUIConfig getConsentUIConfig() {
        // A consent UI from the privacy policy prompt takes precedence over the external CMP
        // config; null when neither provides one.
        if (privacyPolicyConfiguration != null && privacyPolicyConfiguration.getPrivacyPolicyPrompt() != null) {
            return privacyPolicyConfiguration.getPrivacyPolicyPrompt().getConsentUIConfig();
        }
        if (externalCmpConfig != null) {
            return externalCmpConfig.getUiConfig();
        }
        return null;
    }

    @Nullable
    public URL getEditionsIssueMetadataUrl() {
        // A missing value and a malformed one both give null, so callers cannot tell them apart.
        if (editionsIssueMetadataUrl == null) {
            return null;
        }

        try {
            return new URL(editionsIssueMetadataUrl);
        } catch ( MalformedURLException ignored) {
            Log.error("malformed editionsIssueMetadataUrl : " + editionsIssueMetadataUrl);
        }
        return null;
    }

    @Override
    @Nullable
    public TabGroupConfig getGroupConfig(String tabGroupName) {
        if (tabGroups == null) {
            return null;
        }

        for (final TabGroupConfig tabGroupConfig : tabGroups) {
            // Returns the first group whose name matches; later groups with the same name are
            // never reached.
            if (tabGroupConfig.getName().equals(tabGroupName)) {
                return tabGroupConfig;
            }
        }
        return null;
    }

    public NavigationMode getNavigationMode() {
        if (navigationMode != null) {
            try {
                // Same parsing rule as the logo position, but an unknown value is logged at info
                // level and yields AUTO.
                return NavigationMode.valueOf(navigationMode.toUpperCase(Locale.ROOT));
            } catch ( Exception e) {
                Log.info("Unsuported navigation mode " + navigationMode);
            }
        }

        return NavigationMode.AUTO;
    }

    @Nullable
    public List<TabConfiguration> getTabsForGroup(String tabGroupName) {
        // Null means no group of that name exists, which differs from an existing group that
        // matches no tab and yields an empty list.
        TabGroupConfig config = getGroupConfig(tabGroupName);
        if (config == null) {
            return null;
        }

        ArrayList<TabConfiguration> result = new ArrayList<>();
        // Result order follows tabConfigurations, not the order of ids in the group.
        for (final TabConfiguration configuration : tabConfigurations) {
            if (config.hasTabId(configuration.getIdentifier())) {
                result.add(configuration);
            }
        }

        return result;
    }

    public boolean isEditionsSdkEnabled() {
        // All three editions endpoints must be present; for example, a missing editionsOrgs makes
        // the method return false even when enableEditionsSdk is true.
        boolean isSdkConfigured = (
            editionsIssueListUrlTemplate != null &&
            editionsOrgs != null &&
            editionsIssueMetadataUrl != null
        );

        return enableEditionsSdk && isSdkConfigured;
    }
}
