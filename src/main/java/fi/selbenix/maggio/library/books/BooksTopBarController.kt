package fi.selbenix.maggio.library.books

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding

import fi.selbenix.booklibraryui.ActionBarProvider
import fi.selbenix.booklibraryui.ActionBarProvider.ButtonClick
import fi.selbenix.booklibraryui.ActionBarProvider.ExtraContents
import fi.selbenix.booklibraryui.databinding.BooklibraryuiActionBarPlaylistBinding
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.MButtonsTabbarContentBinding
import fi.selbenix.maggio.library.ui.TopBarTitleMode
import fi.selbenix.maggio.library.ui.adjustAppLogo
import fi.selbenix.maggio.library.ui.defaultMiniplayerConfig
import fi.selbenix.maggio.library.ui.miniplayerView
import fi.selbenix.maggio.library.ui.setupTopBarInView
import fi.selbenix.maggio.library.ui.config.AppLogoPosition
import fi.selbenix.maggio.library.ui.config.NavigationMode
import fi.selbenix.maggio.library.ui.config.frontSectionButtons
import fi.selbenix.maggio.library.ui.libraryswiper.AppLogoProvider
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.subjects.PublishSubject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class BooksTopBarController(
    context: Context,
    userProfile: UserProfile,
    private val insetsFlow: StateFlow<androidx.core.graphics.Insets>,
    private val scope: CoroutineScope,
) : ActionBarProvider {
    private var context: Context? = context
    private var layoutInflater: LayoutInflater? = LayoutInflater.from(context)
    private var userProfile: UserProfile? = userProfile
    private var appLogoProvider: AppLogoProvider? = AppLogoProvider()
    private var insetsJob: Job? = null

    private val buttonClickSubject = PublishSubject.create<ButtonClick>()
    /**
     * Exposed as a plain Observable so that only this class can emit clicks.
     */
    override val onButtonClicked: Observable<ButtonClick> = buttonClickSubject

    /**
     * Drops the context, inflater, profile and logo provider so they are not held after the view
     * is gone; any later actionBar call then returns null instead of building a bar.
     */
    override fun onDestroyView() {
        context = null
        layoutInflater = null
        userProfile = null
        appLogoProvider = null
    }

    override fun actionBar(
        titleResId: Int?,
        title: String,
        container: ViewGroup,
        miniplayerContainer: ViewGroup?,
    ): Single<ExtraContents>? {
        // The bar goes into the inner container when the books screen has one.
        val actionBarView = miniplayerContainer ?: container
        val itemId = titleResId
        val groupId: String? = null
        return when (itemId) {
            // The featured tab shows the logo and no downloads button. Every other destination
            // gets a back button, and the downloads button appears only when both itemId and
            // groupId are null.
            fi.selbenix.booklibraryui.R.id.booklibraryui_navigation_featured -> setTopBar(actionBarView, isMainAccentColorRequired = false, isSpacerRequired = false)
            // The playlist screen's own buttons (cancel, edit/done) go under the top bar.
            fi.selbenix.booklibraryui.R.id.booklibraryui_navigation_playlist -> setTopBar(actionBarView, isMainAccentColorRequired = true, isSpacerRequired = false).also {
                if (actionBarView.findViewById<View>(fi.selbenix.booklibraryui.R.id.booklibrary_action_bar_playlist) == null) {
                    layoutInflater?.let { BooklibraryuiActionBarPlaylistBinding.inflate(it, actionBarView, true) }
                }
            }
            else -> setTopBar(actionBarView, isMainAccentColorRequired = true, isSpacerRequired = (itemId == null && groupId == null))
        }
    }

    /**
     * Fill the top action bar.
     *
     * @param parent the top bar container
     * @param isMainAccentColorRequired if true a back button is shown instead of the app logo
     * @param isSpacerRequired if true a downloads button is added when the top bar config has one
     */
    private fun setTopBar(
        parent: ViewGroup,
        isMainAccentColorRequired: Boolean,
        isSpacerRequired: Boolean
    ): Single<ExtraContents>? {
        // Any of these being null means onDestroyView already ran, so no bar is built and null is
        // returned.
        val inflater = layoutInflater ?: return null
        val currentUserProfile = userProfile ?: return null
        val currentContext = context ?: return null
        val appLogoUtils = appLogoProvider ?: return null
        // Reuses a bar already inflated into this container and only inflates and attaches one
        // when none exists, so repeated calls do not stack duplicate bars.
        val topBarBinding = parent.findViewById<View>(R.id.m_tabbar_content)?.let {
            MButtonsTabbarContentBinding.bind(it)
        } ?: MButtonsTabbarContentBinding.inflate(inflater, parent, true)

        val topBarConfig = currentUserProfile.appConfig
            ?.topBarConfig

        val appLogo = topBarBinding.mAppLogo
        val navigationMode = currentUserProfile.appConfig?.getNavigationMode() ?: NavigationMode.AUTO
        // WITH_BUTTONS always puts the logo on the left, whatever position the config asks for.
        val appLogoPosition = if (navigationMode == NavigationMode.WITH_BUTTONS) {
            AppLogoPosition.LEFT
        } else {
            currentUserProfile.appConfig?.appLogoPosition ?: AppLogoPosition.LEFT
        }

        val topBarButtons = mutableListOf<String>()
        val topBarMenuItems = mutableMapOf<String, () -> Unit>()
        // Downloads is added before the front section buttons, so it comes first. Its label must
        // be the same string in both the button list and the menu map.
        if (isSpacerRequired && topBarConfig?.downloadsConfig != null) {
            topBarButtons += "Downloads"
            topBarMenuItems["Downloads"] = {
                buttonClickSubject.onNext(ButtonClick.BookActions)
            }
        }

        topBarButtons += topBarConfig.frontSectionButtons()

        val onBackClicked: (() -> Unit)? = if (isMainAccentColorRequired) {
            {
                buttonClickSubject.onNext(ButtonClick.Back)
            }
        } else {
            null
        }
        val topBarMode = if (onBackClicked == null) {
            TopBarTitleMode.Logo(userProfile?.appConfig?.appLogoPosition ?: AppLogoPosition.LEFT)
        } else {
            TopBarTitleMode.Back
        }

        // Sets up the top bar in the XML view hierarchy.
        setupTopBarInView(
            view = parent,
            config = topBarConfig,
            buttons = topBarButtons,
            titleMode = topBarMode,
            callbacks = topBarMenuItems,
            backAction = onBackClicked,
        )

        // Adjusts the app logo according to the navigation mode and logo position.
        if (!isMainAccentColorRequired) {
            // The logo is adjusted only in logo mode; in back mode there is no logo to adjust.
            adjustAppLogo(
                currentContext,
                appLogo,
                appLogoUtils,
                navigationMode,
                appLogoPosition,
            )
        }

        // Resize and reposition the top bar content according to the different screen's insets.
        insetsJob?.cancel()
        insetsJob = insetsFlow.onEach { insets ->
            // Only the bottom system-bar inset is applied. The collection runs until the next top
            // bar setup or until the scope is cancelled.
            topBarBinding.root.updatePadding(bottom = insets.bottom)
        }.launchIn(scope)

        // Wraps the mini player view into the extra contents of the action bar.
        return miniplayerView(topBarBinding.root).map { miniPlayerBinding ->
            ExtraContents(
                miniPlayerBinding,
                defaultMiniplayerConfig(),
            )
        }
    }
}
