/*
 * Builds the typed look, tab, news and OAuth2 settings from the raw app config text and writes
 * them onto a given AppConfig. parse reads the JSON root once, then hands each section to its own
 * private builder. The builders read through the JsonObject readers at the end of the class, which
 * give null for an absent key or a value of the wrong JSON type, so each read is followed by its
 * default. Colours go through color and colorInt, the Gson-mapped parts of "news" use the lazily
 * made gson, and context only resolves resource colours.
 */
package fi.selbenix.maggio.library.io

import android.content.Context
import android.graphics.Color
import androidx.core.content.ContextCompat
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.appconfig.n3k.registerTypeAdapters
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.io.model.EditionsErrorAssetMapping
import fi.selbenix.maggio.library.io.model.OAuth2Config
import fi.selbenix.maggio.library.model.CmpConfig
import fi.selbenix.maggio.library.model.SpecialTabConfig
import fi.selbenix.maggio.library.model.SpecialTabsConfiguration
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.ArticleViewTopBarScrollBehavior
import fi.selbenix.maggio.library.news.FeedConfig
import fi.selbenix.maggio.library.news.NewsConfig
import fi.selbenix.maggio.library.news.RemoteArticlesConfig
import fi.selbenix.maggio.library.news.configuration.NewsArticlesDisplayConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsFeedMergeConfiguration
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.config.AppUiConfiguration
import fi.selbenix.maggio.library.ui.config.BottomTabBarConfiguration
import fi.selbenix.maggio.library.ui.config.CaseMode
import fi.selbenix.maggio.library.ui.config.SearchConfig
import fi.selbenix.maggio.library.ui.config.TitleConfig
import fi.selbenix.maggio.library.ui.config.TopBarButtonAlignment
import fi.selbenix.maggio.library.ui.config.TopBarButtonConfig
import fi.selbenix.maggio.library.ui.config.TopBarConfig
import fi.selbenix.maggio.library.ui.config.TopBarToggleButtonConfig
import fi.selbenix.maggio.library.ui.config.colors.AppColorConfiguration
import fi.selbenix.maggio.library.ui.config.colors.ReaderColorConfiguration
import fi.selbenix.maggio.library.ui.config.colors.TabBarColorConfiguration
import fi.selbenix.maggio.library.ui.view.styles.TextViewStyle
import fi.selbenix.maggio.library.ui.view.styles.typefaceFromName
import java.util.Locale
import org.json.JSONObject

/**
 * Fills the parts of the app config that Gson does not map: the look of the app ("app_ui",
 * "colors", "bottom_tab_bar", "top_bar", "special_tabs"), the news settings ("news"), OAuth2
 * sign-in ("oauth2"), the external consent tool ("cmp_config") and the editions error pages
 * ("editions_error_asset_mapping"). A missing part gets its default. A colour is "RRGGBB"
 * ("#" optional) or {"light": …, "dark": …}.
 */
class AppConfigParser(private val context: Context) {
    /**
     * Made on first use, which happens only when "news" carries remote single_article_display,
     * feed merge_config or feed colors; registerTypeAdapters adds its adapters to the builder
     * before create.
     */
    private val gson by lazy { GsonBuilder().also { registerTypeAdapters(it) }.create() }

    /**
     * Every field below is assigned even when its section is absent, so a second call on the same
     * AppConfig replaces earlier values, and a missing "top_bar", "news", "oauth2" or
     * "editions_error_asset_mapping" sets that field to null.
     */
    fun parse(raw: String, appConfig: AppConfig) {
        // Text that is not JSON, or JSON whose root is not an object (asJsonObject throws for an
        // array), is logged and replaced by an empty object, so every section below falls to its
        // default or null instead of parse failing.
        val root = try {
            JsonParser.parseString(raw).asJsonObject
        } catch (e: Exception) {
            Log.error("App config is no JSON object: $e")
            JsonObject()
        }
        appConfig.appUiConfiguration = appUiConfiguration(root.obj("app_ui"))
        appConfig.colorsConfiguration = colorConfiguration(root.obj("colors"))
        appConfig.bottomTabBarConfiguration = root.obj("bottom_tab_bar")?.let { bar ->
            BottomTabBarConfiguration(
                bar.color("background_color"),
                bar.color("active_color"),
                bar.color("inactive_color"),
                bar.str("font"),
                bar.float("font_size"),
                bar.color("separator_bar_color"),
                bar.bool("hide_titles"),
            )
        } ?: BottomTabBarConfiguration.defaultConfig()
        appConfig.topBarConfig = root.obj("top_bar")?.let { topBarConfig(it) }
        appConfig.specialTabsConfiguration = specialTabs(root.obj("special_tabs"))
        // Only the key's presence counts: "books": null and "books": {} both give true.
        appConfig.hasBooksConfig = root.has("books")
        // Built from the JSON already held in appConfig.externalCmpConfigJson, not from root, so
        // that field must be set before parse runs.
        appConfig.externalCmpConfig = CmpConfig.fromConfig(appConfig.externalCmpConfigJson)
        appConfig.editionsErrorAssetMapping = root.obj("editions_error_asset_mapping")?.let {
            // EditionsErrorAssetMapping.parse takes an org.json JSONObject, so the Gson object is
            // written out as text and read again.
            EditionsErrorAssetMapping.parse(JSONObject(it.toString()))
        }
        appConfig.newsConfig = root.obj("news")?.let { newsConfig(it) }
        appConfig.oauth2Config = root.obj("oauth2")?.let { oauth2Config(it) }
    }

    private fun appUiConfiguration(ui: JsonObject?): AppUiConfiguration {
        // Each style field falls back on its own: a missing colour takes the given resource
        // colour, a missing font the given font name, a missing size 14sp. For example {"size":
        // 16} keeps the default colour and font and sets 16sp, and a null json gives all three
        // defaults.
        fun style(json: JsonObject?, color: Int, font: String) = TextViewStyle(
            color = json?.color("color") ?: ColorGroup(color),
            typeface = json?.str("font")?.let { typefaceFromName(it) } ?: typefaceFromName(font),
            textSizeSP = json?.float("size") ?: 14f,
        )
        // Defaults are a 3dp selection indicator and 8dp top and bottom padding. The selected
        // title falls back to m_text_primary in "default-bold", the unselected one to
        // m_text_secondary in "default".
        return AppUiConfiguration(
            tabBarSelectedIndicatorHeightDP = ui?.int("tab_bar_selected_indicator_height") ?: 3,
            tabBarViewTopPaddingDP = ui?.int("tab_bar_top_padding") ?: 8,
            tabBarViewBottomPaddingDP = ui?.int("tab_bar_bottom_padding") ?: 8,
            tabBarSelectedItemTitleStyle = style(ui?.obj("tab_bar_selected_item_title_style"), resColor(R.color.m_text_primary), "default-bold"),
            tabBarUnselectedItemTitleStyle = style(ui?.obj("tab_bar_unselected_item_title_style"), resColor(R.color.m_text_secondary), "default"),
        )
    }

    private fun colorConfiguration(colors: JsonObject?): AppColorConfiguration {
        // The fallback palette is resolved from resources on every call. A key that is present but
        // holds no readable colour also takes these defaults, since color returns null for it.
        val text = ColorGroup(resColor(R.color.m_text_primary))
        val background = ColorGroup(resColor(R.color.m_library_background))
        val primary = ColorGroup(resColor(R.color.m_color_primary))
        val accent = ColorGroup(resColor(R.color.m_accent))
        val white = ColorGroup(Color.WHITE)
        val grey = ColorGroup(resColor(R.color.m_text_secondary))
        fun c(key: String, default: ColorGroup) = colors?.color(key) ?: default
        // Tab bar colours come from the nested "colors.tab_bar" object; when it is missing, t
        // gives every default.
        val tabBar = colors?.obj("tab_bar")
        fun t(key: String, default: ColorGroup) = tabBar?.color(key) ?: default
        // Gradient entries that are not plain colour strings are dropped: ["#112233", {"light":
        // "#FFFFFF"}, "zz"] gives one colour, because colorInt returns null for objects and for
        // text it cannot parse. A missing array gives an empty IntArray.
        return AppColorConfiguration(
            newsTitleColor = c("news_title", text),
            libraryTintColor = c("library_tint", accent),
            newsBackgroundColor = c("news_background", background),
            thumbnailTitleColor = c("thumbnail_title", text),
            libraryBackgroundColor = c("library_background", background),
            productBackgroundColor = c("product_background", background),
            primaryButtonTextColor = c("primary_button_text", white),
            primaryButtonTintColor = c("primary_button_tint", primary),
            purchaseButtonTextColor = c("purchase_button_text", white),
            purchaseButtonTintColor = c("purchase_button_tint", accent),
            mainIssuesBackgroundColor = c("main_issues_background", background),
            secondaryIssuesTitleColor = c("secondary_issues_title", text),
            issueDetailBackgroundColor = c("issue_detail_background", background),
            primaryButtonBackgroundColor = c("primary_button_background", primary),
            purchaseButtonBackgroundColor = c("purchase_button_background", accent),
            secondaryIssuesBackgroundColor = c("secondary_issues_background", background),
            primaryButtonDisabledTextColor = c("primary_button_disabled_text", grey),
            purchaseButtonDisabledTextColor = c("purchase_button_disabled_text", grey),
            librarySegmentedControlTintColor = c("library_segmented_control_tint", primary),
            primaryButtonHighlightedTextColor = c("primary_button_highlighted_text", white),
            purchaseButtonHighlightedTextColor = c("purchase_button_highlighted_text", white),
            mainIssuesBackgroundGradientColorsArray = colors?.array("main_issues_background_gradient")
                ?.mapNotNull { colorInt(it) }?.toIntArray() ?: intArrayOf(),
            tabBarColorConfiguration = TabBarColorConfiguration(
                tabBarBackgroundColor = t("background", background),
                tabBarTintColor = t("tint", primary),
                tabBarSelectionViewColor = t("selection_view", accent),
                tabBarSelectedItemTitleColor = t("selected_item_title", text),
                tabBarSelectedItemTintColor = t("selected_item_tint", accent),
                tabBarUnselectedItemTintColor = t("unselected_item_tint", grey),
                tabBarUnselectedItemTitleColor = t("unselected_item_title", grey),
                tabBarSelectionViewBackgroundColor = t("selection_view_background", background),
            ),
            readerColorConfiguration = ReaderColorConfiguration(
                backgroundColor = colors?.obj("reader")?.color("background") ?: ColorGroup(Color.BLACK),
                tintColor = colors?.obj("reader")?.color("tint") ?: white,
            ),
        )
    }

    private fun topBarConfig(json: JsonObject): TopBarConfig {
        // A present button object without "asset" uses the key itself as its asset name, so
        // "settings": {} gives asset "settings" and a null colour; an absent key gives a null
        // button.
        fun button(key: String) = json.obj(key)?.let { TopBarButtonConfig(it.str("asset") ?: key, it.color("color")) }
        // Sizes, alignment and the two bar colours have no defaults here and stay null when they
        // are missing or unreadable; an alignment name that matches no constant also gives null.
        return TopBarConfig(
            backgroundColor = json.color("background_color"),
            backButtonColor = json.color("back_button_color"),
            titleConfig = json.obj("title")?.let { title ->
                TitleConfig(
                    font = title.str("font") ?: "default-bold",
                    size = title.float("size") ?: 18f,
                    colorGroup = title.color("color") ?: ColorGroup.defaultForeground,
                    article = title.enum<CaseMode>("article_case")?.let { TitleConfig.CaseConfig(it) },
                    section = title.enum<CaseMode>("section_case")?.let { TitleConfig.CaseConfig(it) },
                )
            },
            logoWidth = json.float("logo_width"),
            logoBarHeight = json.float("logo_bar_height"),
            logoBarButtonAlignment = json.enum<TopBarButtonAlignment>("logo_bar_button_alignment"),
            buttonWidth = json.float("button_width"),
            buttonSpacing = json.float("button_spacing"),
            searchConfig = json.obj("search")?.let {
                // A missing asset falls back to "Search", a missing URL template to an empty
                // string, and a missing colour to ColorGroup.defaultForeground.
                SearchConfig(it.str("asset") ?: "Search", it.str("search_base_url_template") ?: "", it.color("color") ?: ColorGroup.defaultForeground)
            },
            settingsConfig = button("settings"),
            notificationsConfig = button("notifications"),
            downloadsConfig = button("downloads"),
            shareArticleConfig = button("share_article"),
            bookmarkConfig = json.obj("bookmark")?.let { bookmark ->
                val selected = bookmark.obj("selected") ?: return@let null
                // Both states are needed: without either the "selected" or the "unselected"
                // object, bookmarkConfig is null. A missing asset inside one state becomes an
                // empty string.
                val unselected = bookmark.obj("unselected") ?: return@let null
                TopBarToggleButtonConfig(
                    TopBarButtonConfig(selected.str("asset") ?: "", selected.color("color")),
                    TopBarButtonConfig(unselected.str("asset") ?: "", unselected.color("color")),
                )
            },
            buttons = json.array("buttons")?.map { it.asString },
        )
    }

    private fun specialTabs(json: JsonObject?): SpecialTabsConfiguration {
        // Pinning is matched without regard to case, so "Left" gives PINNING_LEFT, while any other
        // text or no pinning key gives null pinning. A tab whose key is absent is null as a whole,
        // and a null json leaves all three tabs null.
        fun tab(key: String) = json?.obj(key)?.let { tab ->
            val pinning = when (tab.str("pinning")?.lowercase(Locale.ROOT)) {
                "left" -> TabConfiguration.PINNING_LEFT
                "right" -> TabConfiguration.PINNING_RIGHT
                "none" -> TabConfiguration.PINNING_NONE
                else -> null
            }
            SpecialTabConfig(tab.str("title"), pinning)
        }
        return SpecialTabsConfiguration(bookmarks = tab("bookmarks"), downloads = tab("downloads"), settings = tab("settings"))
    }

    /**
     * remote_articles yields a config only when it has download_base_url. That text goes to
     * java.net.URL, which throws MalformedURLException for text it cannot parse, and parse does
     * not catch it. A missing feed_config is read as an empty object, so feedConfig is always
     * built, with an empty key set when no keys are given.
     */
    private fun newsConfig(json: JsonObject): NewsConfig = NewsConfig(
        articleViewTopBarScrollBehavior = ArticleViewTopBarScrollBehavior.parse(json.str("article_view_top_bar_scroll_behavior")),
        asjs = json.str("asjs"),
        remoteArticlesConfig = json.obj("remote_articles")?.let { remote ->
            remote.str("download_base_url")?.let { base ->
                RemoteArticlesConfig(
                    remoteArticlesDownloadBaseUrl = java.net.URL(base),
                    singleArticleDisplayConfiguration = remote.obj("single_article_display")
                        ?.let { gson.fromJson(it, NewsArticlesDisplayConfiguration::class.java) },
                )
            }
        },
        universalLinkParserJs = json.str("universal_link_parser_js"),
        feedFilterFunctionJs = json.str("feed_filter_function_js"),
        feedConfig = (json.obj("feed_config") ?: JsonObject()).let { feed ->
            FeedConfig(
                mergeConfig = feed.obj("merge_config")?.let { gson.fromJson(it, NewsFeedMergeConfiguration::class.java) },
                colorsConfig = feed.obj("colors")?.let { gson.fromJson(it, NewsArticlesDisplayConfiguration::class.java) },
                triggerRefreshOnStoreKeys = feed.array("trigger_refresh_on_store_keys")?.map { it.asString }?.toSet().orEmpty(),
            )
        },
        sectionBaseUrl = json.str("section_base_url"),
    )

    private fun oauth2Config(json: JsonObject): OAuth2Config {
        // Only "id", in any case, selects the ID token; any other text or a missing value selects
        // ACCESS.
        fun token(value: String?) = if (value.equals("id", ignoreCase = true)) OAuth2Config.UsernameToken.ID else OAuth2Config.UsernameToken.ACCESS
        // A missing client id or endpoint becomes an empty string, and missing scopes become
        // ["openid"]. An absent "username_source" leaves the pair null, while a source without
        // "path" gives an empty path.
        return OAuth2Config(
            clientId = json.str("client_id") ?: "",
            authorizationEndpoint = json.str("authorization_endpoint") ?: "",
            tokenEndpoint = json.str("token_endpoint") ?: "",
            scopes = json.array("scopes")?.map { it.asString } ?: listOf("openid"),
            usernameSource = json.obj("username_source")?.let { source ->
                token(source.str("token")) to (source.array("path") ?: JsonArray()).map { element ->
                    val primitive = element.asJsonPrimitive
                    // Numbers in the path become indexes and all other primitives become keys, so
                    // ["realm", 0, "name"] gives Key("realm"), Index(0), Key("name").
                    if (primitive.isNumber) OAuth2Config.UsernamePathElement.Index(primitive.asInt) else OAuth2Config.UsernamePathElement.Key(primitive.asString)
                }
            },
            editionsDownloadToken = token(json.str("editions_download_token")),
            oldAuthenticationAlert = json.obj("old_authentication_alert")?.let { alert ->
                OAuth2Config.OldAuthenticationAlert(
                    title = alert.str("title"),
                    message = alert.str("message") ?: "",
                    logInButtonTitle = alert.str("log_in_button_title"),
                    closeButtonTitle = alert.str("close_button_title"),
                )
            },
        )
    }

    private fun resColor(id: Int): Int = ContextCompat.getColor(context, id)

    /**
     * Strips one leading "#" and adds it back, so "112233" and "#112233" both parse as the same
     * colour. Null, JsonNull, objects and arrays give null without a log. Text that
     * Color.parseColor rejects is logged and also gives null, so the caller uses its default.
     */
    private fun colorInt(element: JsonElement?): Int? {
        if (element == null || !element.isJsonPrimitive) return null
        val value = element.asString.removePrefix("#")
        return try {
            Color.parseColor("#$value")
        } catch (e: IllegalArgumentException) {
            Log.warn("Bad colour in app config: $value")
            null
        }
    }

    /**
     * An object needs a readable "light", and "dark" falls back to it: {"light": "#FFFFFF"} makes
     * both values white, while {"dark": "#000000"} alone gives null. The dark value is passed
     * first and light second. A plain string makes a single-value ColorGroup.
     */
    private fun JsonObject.color(key: String): ColorGroup? {
        val element = get(key) ?: return null
        if (element.isJsonObject) {
            val group = element.asJsonObject
            val light = colorInt(group.get("light")) ?: return null
            return ColorGroup(colorInt(group.get("dark")) ?: light, light)
        }
        return colorInt(element)?.let { ColorGroup(it) }
    }

    /**
     * These readers check only the JSON type: an absent key, JsonNull or a value of another type
     * gives null rather than throwing.
     */
    private fun JsonObject.obj(key: String): JsonObject? = get(key)?.takeIf { it.isJsonObject }?.asJsonObject

    private fun JsonObject.array(key: String): JsonArray? = get(key)?.takeIf { it.isJsonArray }?.asJsonArray

    private fun JsonObject.str(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString

    private fun JsonObject.int(key: String): Int? = get(key)?.takeIf { it.isJsonPrimitive }?.asInt

    private fun JsonObject.float(key: String): Float? = get(key)?.takeIf { it.isJsonPrimitive }?.asFloat

    /**
     * asBoolean on a string primitive parses its text, so "true" gives true and any other string,
     * such as "yes", gives false.
     */
    private fun JsonObject.bool(key: String): Boolean? = get(key)?.takeIf { it.isJsonPrimitive }?.asBoolean

    /**
     * Matches the constant name without regard to case, so "left" finds a constant named LEFT; no
     * match gives null.
     */
    private inline fun <reified T : Enum<T>> JsonObject.enum(key: String): T? =
        str(key)?.let { value -> enumValues<T>().firstOrNull { it.name.equals(value, ignoreCase = true) } }
}
