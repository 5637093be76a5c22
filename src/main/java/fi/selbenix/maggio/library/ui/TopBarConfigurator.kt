/*
 * Sets up a top bar view tree: setupTopBarInView finds the bar container, then configureTopBar
 * sets the back button, title or logo, tool buttons, background, miniplayer and container layout,
 * and configureTopBarButtonsActions wires the click handlers. Tool buttons are addressed by string
 * keys ("Search", "Notifications", "Settings", "Share", "Bookmark", "Downloads"), and
 * toolButtonsFromView maps those keys to ImageButtons. The same keys index the button list, the
 * toggle state map and the callback map. The miniplayer binding is inflated once per container
 * through BindingCache; configureTopBar hides it and manageMiniplayer feeds playback state to it.
 * The view lookups use `!!`, so the given view must contain the expected ids or a
 * NullPointerException is thrown.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageButton

import fi.selbenix.booklibraryui.MiniplayerController
import fi.selbenix.booklibraryui.databinding.BooklibraryuiMiniplayerBinding
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.extensions.setTintColorFromInt
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.assetpacks.typeface
import fi.selbenix.maggio.library.books.BooksGateway
import fi.selbenix.maggio.library.news.SearchNewsFragment
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.config.AppLogoPosition
import fi.selbenix.maggio.library.ui.config.NavigationMode
import fi.selbenix.maggio.library.ui.config.TopBarButtonAlignment
import fi.selbenix.maggio.library.ui.config.TopBarConfig
import fi.selbenix.maggio.library.ui.libraryswiper.AppLogoProvider
import fi.selbenix.maggio.library.ui.libraryswiper.TabBarButtonImagesProvider
import fi.selbenix.maggio.library.ui.view.LibraryPageScroller
import fi.selbenix.maggio.library.util.UIUtils
import io.reactivex.Single
import io.reactivex.disposables.Disposable

/**
 * The logo, the title and the back button all run backAction, and do nothing when it is null.
 * Built-in Settings, Notifications and Search actions are merged with callbacks before being
 * attached to the tool buttons.
 */
fun configureTopBarButtonsActions(
        bar: View,
        config: TopBarConfig?,
        callbacks: Map<String, (() -> Unit)>,
        backAction: (() -> Unit)? = null,
) {
    val appLogoImageView = bar.findViewById<ImageView>(R.id.m_app_logo)!!
    appLogoImageView.setOnClickListener {
        backAction?.invoke()
    }

    val topBarTitleTextView = bar.findViewById<TextView>(R.id.m_appbar_title)!!
    topBarTitleTextView.setOnClickListener {
        backAction?.invoke()
    }

    val backButtonImageButton = bar.findViewById<AppCompatImageButton>(R.id.m_appbar_back_button)!!
    backButtonImageButton.setOnClickListener {
        backAction?.invoke()
    }

    // The fragment is built on each click from the captured config. Without a settings colour
    // group it falls back to the default foreground, and without a background colour to the
    // default background.
    val settingsAction: () -> Unit = {
        val fragment = SettingsPageFragment.newInstance(
                true,
                config?.backgroundColor
                    ?: ColorGroup.defaultBackground,
                config?.settingsConfig?.colorGroup
                    ?: ColorGroup.defaultForeground,
        )
        Provider.fragmentPresenter.last { presenter ->
            presenter?.presentFragment(fragment, "Settings")
        }
    }

    val notificationsAction: () -> Unit = {
        Provider.navigationCoordinator.value?.showPushNotificationSettingsUI()
    }

    // Without a search config the fragment gets an empty URL template.
    val searchAction: () -> Unit = {
        val fragment = SearchNewsFragment.create(
                config?.searchConfig?.searchBaseUrlTemplate ?: "",
                "Search",
                true,
                config?.backgroundColor ?: ColorGroup.defaultForeground
        )
        Provider.fragmentPresenter.last { presenter ->
            presenter?.presentFragment(fragment, "Search")
        }
    }

    // With Map `+`, the right-hand entries win, so a caller callback keyed "Search" replaces the
    // built-in search action.
    val fullActions = mutableMapOf(
            "Settings" to settingsAction,
            "Notifications" to notificationsAction,
            "Search" to searchAction,
    ) + callbacks

    configureTopBarButtonsActions(bar, fullActions)
}

/**
 * Only buttons that exist in the view get a listener. A button whose key has no action does
 * nothing when clicked, and action keys with no matching button are ignored. Listeners are set on
 * hidden buttons too.
 */
private fun configureTopBarButtonsActions(view: View, actions: Map<String, (() -> Unit)>) {
    toolButtonsFromView(view).forEach { entry ->
        entry.value.setOnClickListener { actions[entry.key]?.invoke() }
    }
}

/**
 * In WITH_BUTTONS mode only the scale type and left margin are changed. The drawable, visibility
 * and click listener are left as they are. Both branches cast to LinearLayout.LayoutParams, so the
 * logo must sit in a LinearLayout.
 */
fun adjustAppLogo(
        context: Context,
        appLogoImageView: ImageView?,
        appLogoProvider: AppLogoProvider,
        navigationMode: NavigationMode?,
        appLogoPosition: AppLogoPosition,
        libraryPageScroller: LibraryPageScroller? = null,
) {
    if (navigationMode == NavigationMode.WITH_BUTTONS &&
            appLogoImageView != null
    ) {
        val logoLayoutParams = appLogoImageView.layoutParams as LinearLayout.LayoutParams
        appLogoImageView.scaleType = ImageView.ScaleType.FIT_START
        logoLayoutParams.leftMargin = context.resources
                .getDimension(R.dimen.m_applogo_left_margin_when_aligned_to_the_left_with_buttons).toInt()
        return
    }

    // Outside WITH_BUTTONS mode the logo is shown only when a drawable exists. Tapping it scrolls
    // the current page to the top, or does nothing if no scroller was passed.
    if (appLogoProvider.appLogoDrawable != null && appLogoImageView != null) {
        appLogoImageView.setImageDrawable(appLogoProvider.appLogoDrawable)
        appLogoImageView.visibility = View.VISIBLE
        appLogoImageView.setOnClickListener {
            libraryPageScroller?.scrollCurrentPageToTop()
        }
        val logoLayoutParams = appLogoImageView.layoutParams as LinearLayout.LayoutParams
        if (appLogoPosition == AppLogoPosition.LEFT) {
            appLogoImageView.scaleType = ImageView.ScaleType.FIT_START
            logoLayoutParams.leftMargin = context.resources
                    .getDimension(R.dimen.m_applogo_left_margin_when_aligned_to_the_left).toInt()
        } else {
            appLogoImageView.scaleType = ImageView.ScaleType.FIT_CENTER
            logoLayoutParams.leftMargin = context.resources
                    .getDimension(R.dimen.m_applogo_left_margin_when_aligned_to_the_center).toInt()
        }
        // Assigning the params back makes the view pick up the changed margin.
        appLogoImageView.layoutParams = logoLayoutParams
    } else {
        if (appLogoImageView != null) {
            // With no drawable the logo is collapsed, not just made invisible, so it takes no
            // space.
            appLogoImageView.visibility = View.GONE
        }
    }
}

/**
 * Each TopBarTitleMode decides which of the left logo, the centered logo and the text title is
 * visible. The other two are hidden so that nothing left over from an earlier call stays shown.
 */
private fun configureTitle(context: Context, viewGroup: ViewGroup, titleMode: TopBarTitleMode, config: TopBarConfig?) {
    var appLogoImageView: ImageView = viewGroup.findViewById<ImageView>(R.id.m_app_logo)!!
    val centeredLogoImageView: ImageView = viewGroup.findViewById<ImageView>(R.id.m_centered_app_logo)!!
    val topBarTitleTextView: TextView = viewGroup.findViewById<TextView>(R.id.m_appbar_title)!!

    when (titleMode) {
        is TopBarTitleMode.Logo -> {
            when (titleMode.logoPosition) {
                AppLogoPosition.LEFT -> {
                    appLogoImageView.visibility = View.VISIBLE
                    centeredLogoImageView.visibility = View.GONE
                }
                AppLogoPosition.CENTER -> {
                    appLogoImageView.visibility = View.GONE
                    centeredLogoImageView.visibility = View.VISIBLE
                    // From here on appLogoImageView refers to the centered view, so the
                    // setImageDrawable call below fills the visible logo.
                    appLogoImageView = centeredLogoImageView
                    val logoLayoutParams = centeredLogoImageView.layoutParams as FrameLayout.LayoutParams

                    // logoWidth is in dp and truncated by toInt before conversion, so 120.9
                    // becomes 120 dp. Without it the width wraps the drawable.
                    config?.logoWidth?.let {
                        logoLayoutParams.width = UIUtils.convertDpToPixels(centeredLogoImageView.context, it.toInt())
                    } ?: run {
                        logoLayoutParams.width = FrameLayout.LayoutParams.WRAP_CONTENT
                    }

                    // When a logo bar height is set, the logo fills it; configureTopBar sets that
                    // container height. Otherwise the logo is capped by a fixed dimension.
                    if (config?.logoBarHeight != null) {
                        logoLayoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT
                    } else {
                        logoLayoutParams.height = context.resources.getDimensionPixelSize(R.dimen.m_applogo_centered_max_height)
                    }
                    centeredLogoImageView.layoutParams = logoLayoutParams
                }
            }
            // Both logo positions use the same drawable, taken from a fresh AppLogoProvider built
            // from config.
            appLogoImageView.setImageDrawable(AppLogoProvider(config).appLogoDrawableForTopBarWithButtons)
            topBarTitleTextView.visibility = View.GONE
        }
        is TopBarTitleMode.Title -> {
            appLogoImageView.visibility = View.GONE
            centeredLogoImageView.visibility = View.GONE
            topBarTitleTextView.visibility = View.VISIBLE
            topBarTitleTextView.text = titleMode.title
            configureTitleView(config, topBarTitleTextView, viewGroup)
        }
        TopBarTitleMode.Back -> {
            appLogoImageView.visibility = View.GONE
            centeredLogoImageView.visibility = View.GONE
            topBarTitleTextView.visibility = View.VISIBLE
            // Back mode shows the localised back label instead of a page title.
            topBarTitleTextView.text = Provider.static.localeContext.getString(R.string.ui_back_button)
            configureTitleView(config, topBarTitleTextView, viewGroup)
        }
        TopBarTitleMode.Hidden -> {
            appLogoImageView.visibility = View.GONE
            centeredLogoImageView.visibility = View.GONE
            topBarTitleTextView.visibility = View.GONE
        }
    }
}

/**
 * With a title config, the font, the size in sp and the colour are all applied. Without one only
 * the colour is set, from backButtonColor or the default foreground. Any typeface and size set by
 * an earlier call on the same view then stay in place.
 */
private fun configureTitleView(config: TopBarConfig?, topBarTitleTextView: TextView, viewGroup: ViewGroup) {
    val titleConfig = config?.titleConfig
    if (titleConfig != null) {
        topBarTitleTextView.typeface = titleConfig.font.typeface()
        topBarTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleConfig.size)
        topBarTitleTextView.setTextColor(titleConfig.colorGroup.colorForCurrentTheme(viewGroup.context))
    } else {
        val backButtonColor =
            config?.backButtonColor?.colorForCurrentTheme(viewGroup.context)
                ?: ColorGroup.defaultForeground.colorForCurrentTheme(viewGroup.context)
        topBarTitleTextView.setTextColor(backButtonColor)
    }
}

private fun configureTopBar(
        viewGroup: ViewGroup,
        config: TopBarConfig?,
        showBackButton: Boolean = false,
        showButtons: Boolean = true,
        buttons: List<String>,
        toggleButtonsState: Map<String, Boolean>,
        titleMode: TopBarTitleMode,
) {
    val context = viewGroup.context
    val backButtonImageButton = viewGroup.findViewById<AppCompatImageButton>(R.id.m_appbar_back_button)!!
    backButtonImageButton.visibility = if (showBackButton) View.VISIBLE else View.GONE
    // The tint is applied only when a colour is configured; otherwise the button keeps its current
    // tint.
    config?.backButtonColor?.let { tintColor ->
        backButtonImageButton.setTintColorFromInt(tintColor.colorForCurrentTheme(context))
    }

    configureTitle(context, viewGroup, titleMode, config)

    val imagesProvider = TabBarButtonImagesProvider(config)
    // The default gap between buttons is used when config gives no buttonSpacing.
    val buttonsSpacing = context.resources.getDimensionPixelSize(R.dimen.m_top_bar_buttons_spacing)
    toolButtonsFromView(viewGroup).forEach {
        val buttonId = it.key
        val button = it.value
        // A button is shown and enabled only when its key is in buttons. All other buttons found
        // in the view are hidden and disabled.
        if (showButtons && buttons.contains(buttonId)) {
            button.visibility = View.VISIBLE
            button.isEnabled = true

            if (TopBarButtonIds.isToggleButton(buttonId)) {
                // A toggle key missing from the state map counts as not selected.
                val isToggleButtonSelected = toggleButtonsState[buttonId] ?: false
                val drawable = imagesProvider.drawableForToggleButtonId(
                        buttonId,
                        isToggleButtonSelected,
                        context.resources
                )
                // A null drawable keeps the image already on the button.
                if (drawable != null) {
                    button.setImageDrawable(drawable)
                }
            } else {
                val drawable = imagesProvider.drawableForButtonId(buttonId)
            if (drawable != null) {
                button.setImageDrawable(drawable)
            }
        }
        // Per-button tint, width and spacing are applied only when config is present; with a null
        // config the layout defaults stay. Bookmark picks the selected or unselected colour group
        // from the same toggle state used for its image.
        if (config != null) {
                val tintColor = when (buttonId) {
                    "Settings" -> config.settingsConfig?.colorGroup?.colorForCurrentTheme(context)
                    "Notifications" -> config.notificationsConfig?.colorGroup?.colorForCurrentTheme(context)
                    "Search" -> config.searchConfig?.searchColorGroup?.colorForCurrentTheme(context)
                    "Downloads" -> config.downloadsConfig?.colorGroup?.colorForCurrentTheme(context)
                    "Share" -> config.shareArticleConfig?.colorGroup?.colorForCurrentTheme(context)
                    "Bookmark" -> if (toggleButtonsState[buttonId] == true) {
                    config.bookmarkConfig?.selected?.colorGroup?.colorForCurrentTheme(context)
                } else {
                    config.bookmarkConfig?.unselected?.colorGroup?.colorForCurrentTheme(context)
                }
                    else -> null
                }
                button.setTintColorFromInt(tintColor)
                // buttonWidth is in dp, truncated by toInt before conversion.
                config.buttonWidth?.let { width ->
                    val layoutParams = button.layoutParams
                    layoutParams.width = UIUtils.convertDpToPixels(context, width.toInt())
                }
                // A configured spacing of 8.7 becomes 8 dp; without one, the dimension resource
                // read above is used.
                val margin = (config.buttonSpacing?.let { spacing ->
                    UIUtils.convertDpToPixels(context, spacing.toInt())
                } ?: buttonsSpacing)
                val layoutParams = button.layoutParams as LinearLayout.LayoutParams
                layoutParams.leftMargin = margin
            }
        } else {
            button.visibility = View.GONE
            button.isEnabled = false
        }
    }

    config?.backgroundColor?.let {
        // Only the light variant of the background colour group is used.
        viewGroup.setBackgroundColor(it.light)
    }

    // The miniplayer is hidden every time the bar is configured. Errors, such as books not being
    // configured or a missing container, are ignored.
    miniplayerView(viewGroup)
            .subscribeBy({ }, { binding ->
                binding.root.visibility = View.GONE
            })

    val contentContainer = viewGroup.findViewById<View>(R.id.top_bar_content_container)!!
    val buttonContainer = viewGroup.findViewById<View>(R.id.top_bar_button_container)!!
    val buttonContainerLayoutParams = buttonContainer.layoutParams as FrameLayout.LayoutParams
    // In Logo mode the content height comes from logoBarHeight in dp only when it is set;
    // otherwise the earlier height stays. The button alignment maps to a vertical gravity, and
    // null maps to CENTER. Every other mode resets the height to wrap content and centres the
    // buttons.
    when (titleMode) {
        is TopBarTitleMode.Logo -> {
            config?.logoBarHeight?.let {
                contentContainer.layoutParams.height =
                        UIUtils.convertDpToPixels(context, it.toInt())
            }
            buttonContainerLayoutParams.gravity = when (config?.logoBarButtonAlignment) {
                TopBarButtonAlignment.TOP -> Gravity.TOP
                TopBarButtonAlignment.CENTER -> Gravity.CENTER_VERTICAL
                TopBarButtonAlignment.BOTTOM -> Gravity.BOTTOM
                null -> Gravity.CENTER
            }
        }
        else -> {
            contentContainer.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            buttonContainerLayoutParams.gravity = Gravity.CENTER
        }
    }
}

fun defaultMiniplayerConfig(): MiniplayerController.Config {
    return MiniplayerController.Config(MiniplayerController.Config.ProgressBarPosition.TOP)
}

/**
 * Gets the miniplayer binding, wraps it in a MiniplayerController with the default config, then
 * subscribes to the audio player state of the book library controller. Each state emission is
 * paired with that controller and passed to onPlaybackStateChanged. Errors are swallowed. Updates
 * continue until the caller disposes the returned Disposable.
 */
fun manageMiniplayer(topBarView: ViewGroup): Disposable {
    return miniplayerView(topBarView)
            .map { findMiniplayerView ->
                val miniplayerController = MiniplayerController(findMiniplayerView)
                miniplayerController.applyConfiguration(defaultMiniplayerConfig())
                miniplayerController
            }
            .toObservable()
            .flatMap {
                Provider.bookLibraryController.single.toObservable()
                        .flatMap { bookLibraryControllerContainer ->
                            bookLibraryControllerContainer.component1()
                                    ?.audioPlayerGateway
                                    ?.state
                                    ?.map { audioPlaybackStateContainer ->
                                        Pair(it, audioPlaybackStateContainer)
                                    }
                        }
            }
            .subscribeBy(onError = { }) {
                it.first.onPlaybackStateChanged(it.second)
            }
}

/**
 * The Single fails when books are not configured or the bar has no miniplayer container. Otherwise
 * it returns the binding cached for that container. getOrPut inflates and attaches a new binding
 * only on the first call for a container, so repeated calls do not add a second miniplayer view.
 */
fun miniplayerView(topBarView: ViewGroup): Single<BooklibraryuiMiniplayerBinding> {
    return BooksGateway.hasBookLibraryControllerSingle()
            .map {
                if (!it) throw Exception("Books is not configured")
                val container = topBarView.findViewById<ViewGroup>(R.id.m_top_bar_miniplayer_container) ?: throw Exception("Miniplayer container not found")
                BindingCache.miniplayer.getOrPut(container) {
                    BooklibraryuiMiniplayerBinding.inflate(LayoutInflater.from(container.context), container, true)
                }
            }
}

/**
 * Set up the top bar in a view
 */
fun setupTopBarInView(
        view: View,
        config: TopBarConfig?,
        buttons: List<String>,
        titleMode: TopBarTitleMode,
        toggleState: Map<String, Boolean> = emptyMap(),
        callbacks: Map<String, (() -> Unit)> = emptyMap(),
        backAction: (() -> Unit)? = null,
): ViewGroup {
    val topBarContainer = view.findViewById<ViewGroup>(R.id.m_tabbar_content)!!

    // The back button is shown only when a backAction is given. This entry point always allows
    // tool buttons, and the buttons list alone decides which ones appear.
    configureTopBar(
            topBarContainer,
            config,
            showBackButton = backAction != null,
            showButtons = true,
            buttons = buttons,
            toggleButtonsState = toggleState,
            titleMode = titleMode
    )

    // Click handlers are wired after the appearance is set, and use the same container view.
    configureTopBarButtonsActions(topBarContainer, config, callbacks, backAction)

    // The configured container is returned, so the caller can, for example, pass it to
    // manageMiniplayer.
    return topBarContainer
}

/**
 * mutableMapOf keeps insertion order, so callers iterate the buttons in the order Search,
 * Notifications, Settings, Share, Bookmark, Downloads. Keys whose button is not in the layout are
 * left out.
 */
fun toolButtonsFromView(view: View): Map<String, ImageButton> {
    val map = mutableMapOf<String, ImageButton>()
    topBarButtonForId(view, "Search")?.let { map["Search"] = it }
    topBarButtonForId(view, "Notifications")?.let {
        map["Notifications"] = it
    }
    topBarButtonForId(view, "Settings")?.let { map["Settings"] = it }
    topBarButtonForId(view, "Share")?.let { map["Share"] = it }
    topBarButtonForId(view, "Bookmark")?.let { map["Bookmark"] = it }
    topBarButtonForId(view, "Downloads")?.let { map["Downloads"] = it }
    return map
}

/**
 * Returns null for an unknown key, and also when the view has no button with the mapped id.
 */
fun topBarButtonForId(topBarView: View, buttonId: String): ImageButton? =
        when (buttonId) {
            "Search" -> topBarView.findViewById(R.id.m_appbar_search_button)
            "Notifications" -> topBarView.findViewById(R.id.m_appbar_notifications_button)
            "Settings" -> topBarView.findViewById(R.id.m_appbar_settings_button)
            "Share" -> topBarView.findViewById(R.id.m_appbar_share_button)
            "Bookmark" -> topBarView.findViewById(R.id.m_appbar_bookmark_button)
            "Downloads" -> topBarView.findViewById(R.id.m_appbar_downloads_button)
            else -> null
        }
