/*
 * Resolves every UI color that the data-binding layer asks for through a chain: an app-supplied
 * provider first, then a default built from Android Resources, then the literal 0. ColorProvider
 * is a process-wide singleton. setProvider stores the override, initializeDefaultColorProvider
 * builds the fallback, and every getter re-runs the chain on each call instead of caching a value.
 * Because the object also extends BaseObservable, any property-change notification raised on it is
 * passed on as a Unit event through colorsUpdated. RxJava subscribers can then re-read the colors
 * they use whenever bindings are told to refresh.
 */
package fi.selbenix.booklibraryui.binding

import android.content.res.Resources
import androidx.databinding.BaseObservable
import androidx.databinding.Observable
import io.reactivex.subjects.PublishSubject

/**
 * Because this is a Kotlin object, there is exactly one instance. The override and the default
 * stored here are shared by every binding expression and every caller that reads ColorProvider.
 * Implementing DataBindingValueProvider.Colors lets this object stand wherever a Colors value is
 * expected, while it forwards to the stored providers.
 */
object ColorProvider : BaseObservable(), DataBindingValueProvider.Colors {
    /**
     * Only setProvider assigns this field, and nothing in this object sets it back to null. Once a
     * provider is set, it answers every color for the rest of the process, and the default
     * provider is never reached again.
     */
    private var colorProvider: DataBindingValueProvider.Colors? = null
    /**
     * This is reached only while colorProvider is null. If it is null as well, for example before
     * initializeDefaultColorProvider has run, each getter falls through to the literal 0.
     */
    private var defaultColorProvider: DefaultColorProvider? = null

    /**
     * A PublishSubject replays nothing. A subscriber added after a notification misses that event,
     * so subscribers need to read the current colors once when they subscribe and again on each
     * later event.
     */
    private val colorsUpdatedPublisher = PublishSubject.create<Unit>()
    // Every property change notification is forwarded to colorsUpdated subscribers.
    init {
        // The object initializer runs once, on first access to ColorProvider. This callback is
        // therefore registered before any caller can trigger a notification, and it is never
        // removed.
        addOnPropertyChangedCallback(object: Observable.OnPropertyChangedCallback() {
            override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
                // propertyId is ignored. A notifyChange for all properties and a
                // notifyPropertyChanged for one id both produce the same single Unit, so
                // subscribers cannot tell which color changed. onNext delivers synchronously on
                // whichever thread raised the notification.
                colorsUpdatedPublisher.onNext(Unit)
            }
        })
    }
    /**
     * The subject is exposed with the plain Observable type, so outside code can subscribe but
     * cannot push events. It is the same subject instance, so each event from the callback above
     * reaches current subscribers directly.
     */
    val colorsUpdated: io.reactivex.Observable<Unit> = colorsUpdatedPublisher

    /**
     * This is visible only inside the module. Each call builds a fresh DefaultColorProvider from
     * the given Resources and discards the previous one. It raises no change notification, so
     * bound views keep the colors they already read until something calls notifyChange.
     */
    internal fun initializeDefaultColorProvider(resources: Resources) {
        defaultColorProvider = DefaultColorProvider(resources)
    }

    /**
     * This replaces any earlier provider outright; there is no stacking and no per-color merge.
     * Swapping the provider raises no property-change notification here. Bound views and
     * colorsUpdated subscribers therefore see the new colors only after something calls
     * notifyChange or notifyPropertyChanged on this object.
     */
    fun setProvider(colorProvider: DataBindingValueProvider.Colors) {
        this.colorProvider = colorProvider
    }

    /**
     * Trace of the chain. If a custom provider is set, its playerSheetBackground is returned as
     * is. If none is set but the default is initialized, the default's value is returned. If
     * neither exists, the result is 0. The Elvis operator falls through only on null, and the
     * provider's getter returns a non-null Int. So a custom provider that returns 0 yields 0
     * rather than the default's color.
     */
    override fun getPlayerSheetBackground(): Int = this.colorProvider?.playerSheetBackground ?: this.defaultColorProvider?.playerSheetBackground ?: 0

    override fun getPlayerSheetText(): Int = this.colorProvider?.playerSheetText ?: this.defaultColorProvider?.playerSheetText ?: 0

    override fun getPlayerMainTintColor(): Int = this.colorProvider?.playerMainTintColor ?: this.defaultColorProvider?.playerMainTintColor ?: 0

    override fun getPlayerDarkTintColor(): Int = this.colorProvider?.playerDarkTintColor ?: this.defaultColorProvider?.playerDarkTintColor ?: 0

    /**
     * The on and off sleep-timer colors are both always available. This object holds no timer
     * state, so the caller picks one according to its own state.
     */
    override fun getPlayerSleepTimerOnColor(): Int = this.colorProvider?.playerSleepTimerOnColor ?: this.defaultColorProvider?.playerSleepTimerOnColor ?: 0

    override fun getPlayerSleepTimerOffColor(): Int = this.colorProvider?.playerSleepTimerOffColor ?: this.defaultColorProvider?.playerSleepTimerOffColor ?: 0

    /**
     * Progress, progress background and thumb are three independent lookups, and nothing here
     * keeps them distinct. If a provider returns equal values for progress and background, the
     * seek bar shows exactly that.
     */
    override fun getPlayerSeekBarProgressTintColor(): Int = this.colorProvider?.playerSeekBarProgressTintColor ?: this.defaultColorProvider?.playerSeekBarProgressTintColor ?: 0

    override fun getPlayerSeekBarProgressBackgroundTintColor(): Int = this.colorProvider?.playerSeekBarProgressBackgroundTintColor ?: this.defaultColorProvider?.playerSeekBarProgressBackgroundTintColor ?: 0

    override fun getPlayerSeekBarThumbTintColor(): Int = this.colorProvider?.playerSeekBarThumbTintColor ?: this.defaultColorProvider?.playerSeekBarThumbTintColor ?: 0

    override fun getSmallIconTint(): Int = this.colorProvider?.smallIconTint ?: this.defaultColorProvider?.smallIconTint ?: 0

    /**
     * The transparent color goes through the same chain as every other slot and is not a constant.
     * A custom provider can therefore make it any value. It becomes 0 only when both providers are
     * absent; as an ARGB int, 0 has zero alpha.
     */
    override fun getTransparentColor(): Int = this.colorProvider?.transparentColor ?: this.defaultColorProvider?.transparentColor ?: 0

    /**
     * The podcast list has main and alternate variants for both text and background. These getters
     * take no argument, so choosing which variant applies is left to the caller.
     */
    override fun getPodcastListMainTextColor(): Int = this.colorProvider?.podcastListMainTextColor ?: this.defaultColorProvider?.podcastListMainTextColor ?: 0

    override fun getPodcastListAlternateTextColor(): Int = this.colorProvider?.podcastListAlternateTextColor ?: this.defaultColorProvider?.podcastListAlternateTextColor ?: 0

    override fun getPodcastListMainBackgroundColor(): Int = this.colorProvider?.podcastListMainBackgroundColor ?: this.defaultColorProvider?.podcastListMainBackgroundColor ?: 0

    override fun getPodcastListAlternateBackgroundColor(): Int = this.colorProvider?.podcastListAlternateBackgroundColor ?: this.defaultColorProvider?.podcastListAlternateBackgroundColor ?: 0

    /**
     * The white reader theme resolves eight slots: page, text, TOC entry title, control tint,
     * auxiliary view background, inactive, button border and selected-button border. The sepia,
     * dark and black blocks below repeat the same eight slots in the same order, 32 getters in
     * all.
     */
    override fun getReaderThemeWhitePageColor(): Int = this.colorProvider?.readerThemeWhitePageColor ?: this.defaultColorProvider?.readerThemeWhitePageColor ?: 0

    override fun getReaderThemeWhiteTextColor(): Int = this.colorProvider?.readerThemeWhiteTextColor ?: this.defaultColorProvider?.readerThemeWhiteTextColor ?: 0

    override fun getReaderThemeWhiteTocEntryTitleColor(): Int = this.colorProvider?.readerThemeWhiteTocEntryTitleColor ?: this.defaultColorProvider?.readerThemeWhiteTocEntryTitleColor ?: 0

    override fun getReaderThemeWhiteControlTintColor(): Int = this.colorProvider?.readerThemeWhiteControlTintColor ?: this.defaultColorProvider?.readerThemeWhiteControlTintColor ?: 0

    override fun getReaderThemeWhiteAuxiliaryViewBackgroundColor(): Int = this.colorProvider?.readerThemeWhiteAuxiliaryViewBackgroundColor ?: this.defaultColorProvider?.readerThemeWhiteAuxiliaryViewBackgroundColor ?: 0

    override fun getReaderThemeWhiteInactiveColor(): Int = this.colorProvider?.readerThemeWhiteInactiveColor ?: this.defaultColorProvider?.readerThemeWhiteInactiveColor ?: 0

    override fun getReaderThemeWhiteButtonBorderColor(): Int = this.colorProvider?.readerThemeWhiteButtonBorderColor ?: this.defaultColorProvider?.readerThemeWhiteButtonBorderColor ?: 0

    override fun getReaderThemeWhiteSelectedButtonBorderColor(): Int = this.colorProvider?.readerThemeWhiteSelectedButtonBorderColor ?: this.defaultColorProvider?.readerThemeWhiteSelectedButtonBorderColor ?: 0

    /**
     * Fallback happens per provider, not per theme. Once setProvider has been called, sepia colors
     * come from that provider whatever it returns, even if its values were only chosen with
     * another theme in mind.
     */
    override fun getReaderThemeSepiaPageColor(): Int = this.colorProvider?.readerThemeSepiaPageColor ?: this.defaultColorProvider?.readerThemeSepiaPageColor ?: 0

    override fun getReaderThemeSepiaTextColor(): Int = this.colorProvider?.readerThemeSepiaTextColor ?: this.defaultColorProvider?.readerThemeSepiaTextColor ?: 0

    override fun getReaderThemeSepiaTocEntryTitleColor(): Int = this.colorProvider?.readerThemeSepiaTocEntryTitleColor ?: this.defaultColorProvider?.readerThemeSepiaTocEntryTitleColor ?: 0

    override fun getReaderThemeSepiaControlTintColor(): Int = this.colorProvider?.readerThemeSepiaControlTintColor ?: this.defaultColorProvider?.readerThemeSepiaControlTintColor ?: 0

    override fun getReaderThemeSepiaAuxiliaryViewBackgroundColor(): Int = this.colorProvider?.readerThemeSepiaAuxiliaryViewBackgroundColor ?: this.defaultColorProvider?.readerThemeSepiaAuxiliaryViewBackgroundColor ?: 0

    override fun getReaderThemeSepiaInactiveColor(): Int = this.colorProvider?.readerThemeSepiaInactiveColor ?: this.defaultColorProvider?.readerThemeSepiaInactiveColor ?: 0

    override fun getReaderThemeSepiaButtonBorderColor(): Int = this.colorProvider?.readerThemeSepiaButtonBorderColor ?: this.defaultColorProvider?.readerThemeSepiaButtonBorderColor ?: 0

    override fun getReaderThemeSepiaSelectedButtonBorderColor(): Int = this.colorProvider?.readerThemeSepiaSelectedButtonBorderColor ?: this.defaultColorProvider?.readerThemeSepiaSelectedButtonBorderColor ?: 0

    /**
     * No theme selection is made here, and no getter takes a theme argument. A caller that wants
     * the current theme's page color must call the matching getter itself, for example
     * getReaderThemeDarkPageColor for the dark theme.
     */
    override fun getReaderThemeDarkPageColor(): Int = this.colorProvider?.readerThemeDarkPageColor ?: this.defaultColorProvider?.readerThemeDarkPageColor ?: 0

    override fun getReaderThemeDarkTextColor(): Int = this.colorProvider?.readerThemeDarkTextColor ?: this.defaultColorProvider?.readerThemeDarkTextColor ?: 0

    override fun getReaderThemeDarkTocEntryTitleColor(): Int = this.colorProvider?.readerThemeDarkTocEntryTitleColor ?: this.defaultColorProvider?.readerThemeDarkTocEntryTitleColor ?: 0

    override fun getReaderThemeDarkControlTintColor(): Int = this.colorProvider?.readerThemeDarkControlTintColor ?: this.defaultColorProvider?.readerThemeDarkControlTintColor ?: 0

    override fun getReaderThemeDarkAuxiliaryViewBackgroundColor(): Int = this.colorProvider?.readerThemeDarkAuxiliaryViewBackgroundColor ?: this.defaultColorProvider?.readerThemeDarkAuxiliaryViewBackgroundColor ?: 0

    override fun getReaderThemeDarkInactiveColor(): Int = this.colorProvider?.readerThemeDarkInactiveColor ?: this.defaultColorProvider?.readerThemeDarkInactiveColor ?: 0

    override fun getReaderThemeDarkButtonBorderColor(): Int = this.colorProvider?.readerThemeDarkButtonBorderColor ?: this.defaultColorProvider?.readerThemeDarkButtonBorderColor ?: 0

    override fun getReaderThemeDarkSelectedButtonBorderColor(): Int = this.colorProvider?.readerThemeDarkSelectedButtonBorderColor ?: this.defaultColorProvider?.readerThemeDarkSelectedButtonBorderColor ?: 0

    /**
     * Adding a reader-theme slot to the Colors interface means adding four overrides here, one per
     * theme, each with the same two-level fallback. Otherwise this object no longer satisfies the
     * interface and will not compile.
     */
    override fun getReaderThemeBlackPageColor(): Int = this.colorProvider?.readerThemeBlackPageColor ?: this.defaultColorProvider?.readerThemeBlackPageColor ?: 0

    override fun getReaderThemeBlackTextColor(): Int = this.colorProvider?.readerThemeBlackTextColor ?: this.defaultColorProvider?.readerThemeBlackTextColor ?: 0

    override fun getReaderThemeBlackTocEntryTitleColor(): Int = this.colorProvider?.readerThemeBlackTocEntryTitleColor ?: this.defaultColorProvider?.readerThemeBlackTocEntryTitleColor ?: 0

    override fun getReaderThemeBlackControlTintColor(): Int = this.colorProvider?.readerThemeBlackControlTintColor ?: this.defaultColorProvider?.readerThemeBlackControlTintColor ?: 0

    override fun getReaderThemeBlackAuxiliaryViewBackgroundColor(): Int = this.colorProvider?.readerThemeBlackAuxiliaryViewBackgroundColor ?: this.defaultColorProvider?.readerThemeBlackAuxiliaryViewBackgroundColor ?: 0

    override fun getReaderThemeBlackInactiveColor(): Int = this.colorProvider?.readerThemeBlackInactiveColor ?: this.defaultColorProvider?.readerThemeBlackInactiveColor ?: 0

    override fun getReaderThemeBlackButtonBorderColor(): Int = this.colorProvider?.readerThemeBlackButtonBorderColor ?: this.defaultColorProvider?.readerThemeBlackButtonBorderColor ?: 0

    override fun getReaderThemeBlackSelectedButtonBorderColor(): Int = this.colorProvider?.readerThemeBlackSelectedButtonBorderColor ?: this.defaultColorProvider?.readerThemeBlackSelectedButtonBorderColor ?: 0

    /**
     * The player TOC getters that follow cover the progress header, the entry progress bar, and
     * selected, unselected and not-playable entries. These are plain lookups: the caller decides
     * which state an entry is in and picks the matching getter.
     */
    override fun getPlayerPlayerBackgroundColor(): Int = this.colorProvider?.playerPlayerBackgroundColor ?: this.defaultColorProvider?.playerPlayerBackgroundColor ?: 0

    override fun getPlayerTocBackgroundColor(): Int = this.colorProvider?.playerTocBackgroundColor ?: this.defaultColorProvider?.playerTocBackgroundColor ?: 0

    /**
     * The no-connection background and foreground are separate slots. Nothing ties them together,
     * so a provider can return any pair for them.
     */
    override fun getPlayerNoConnectionBackgroundColor(): Int = this.colorProvider?.playerNoConnectionBackgroundColor ?: this.defaultColorProvider?.playerNoConnectionBackgroundColor ?: 0

    override fun getPlayerNoConnectionColor(): Int = this.colorProvider?.playerNoConnectionColor ?: this.defaultColorProvider?.playerNoConnectionColor ?: 0

    override fun getPlayerTocProgressHeaderRemainingColor(): Int = this.colorProvider?.playerTocProgressHeaderRemainingColor ?: this.defaultColorProvider?.playerTocProgressHeaderRemainingColor ?: 0

    override fun getPlayerTocProgressHeaderProgressColor(): Int = this.colorProvider?.playerTocProgressHeaderProgressColor ?: this.defaultColorProvider?.playerTocProgressHeaderProgressColor ?: 0

    override fun getPlayerTocEntryProgressBarBackgroundTintColor(): Int = this.colorProvider?.playerTocEntryProgressBarBackgroundTintColor ?: this.defaultColorProvider?.playerTocEntryProgressBarBackgroundTintColor ?: 0

    override fun getPlayerTocEntryProgressBarTintColor(): Int = this.colorProvider?.playerTocEntryProgressBarTintColor ?: this.defaultColorProvider?.playerTocEntryProgressBarTintColor ?: 0

    override fun getPlayerTocEntrySelectedBackgroundColor(): Int = this.colorProvider?.playerTocEntrySelectedBackgroundColor ?: this.defaultColorProvider?.playerTocEntrySelectedBackgroundColor ?: 0

    override fun getPlayerTocEntrySelectedColor(): Int = this.colorProvider?.playerTocEntrySelectedColor ?: this.defaultColorProvider?.playerTocEntrySelectedColor ?: 0

    override fun getPlayerTocEntryUnselectedColor(): Int = this.colorProvider?.playerTocEntryUnselectedColor ?: this.defaultColorProvider?.playerTocEntryUnselectedColor ?: 0

    override fun getPlayerTocEntryNotPlayableColor(): Int = this.colorProvider?.playerTocEntryNotPlayableColor ?: this.defaultColorProvider?.playerTocEntryNotPlayableColor ?: 0

    /**
     * The four miniplayer colors (background, button tint, title, remaining) come from the same
     * provider as the full player colors. An override therefore restyles both surfaces together.
     */
    override fun getMiniplayerBackgroundColor(): Int = this.colorProvider?.miniplayerBackgroundColor ?: this.defaultColorProvider?.miniplayerBackgroundColor ?: 0

    override fun getMiniplayerButtonTint(): Int = this.colorProvider?.miniplayerButtonTint ?: this.defaultColorProvider?.miniplayerButtonTint ?: 0

    override fun getMiniplayerTitleColor(): Int = this.colorProvider?.miniplayerTitleColor ?: this.defaultColorProvider?.miniplayerTitleColor ?: 0

    override fun getMiniplayerRemainingColor(): Int = this.colorProvider?.miniplayerRemainingColor ?: this.defaultColorProvider?.miniplayerRemainingColor ?: 0

    /**
     * From here on the getters use block bodies with return. Their behavior is identical to the
     * expression-bodied getters above.
     */
    override fun getEmptyLibraryButtonBackgroundColor(): Int {
        return this.colorProvider?.emptyLibraryButtonBackgroundColor ?: this.defaultColorProvider?.emptyLibraryButtonBackgroundColor ?: 0
    }

    override fun getEmptyLibraryButtonTextColor(): Int {
        return this.colorProvider?.emptyLibraryButtonTextColor ?: this.defaultColorProvider?.emptyLibraryButtonTextColor ?: 0
    }

    override fun getEmptyLibraryDescriptionColor(): Int {
        return this.colorProvider?.emptyLibraryDescriptionColor ?: this.defaultColorProvider?.emptyLibraryDescriptionColor ?: 0
    }

    /**
     * Like the other getters, this one reads both provider fields fresh on every call. A view that
     * cached the returned Int keeps the old color after a provider swap until it reads again.
     */
    override fun getSearchFieldContainerBackgroundColor(): Int {
        return this.colorProvider?.searchFieldContainerBackgroundColor ?: this.defaultColorProvider?.searchFieldContainerBackgroundColor ?: 0
    }

    override fun getDragHandleTintColor(): Int {
        return this.colorProvider?.dragHandleTintColor ?: this.defaultColorProvider?.dragHandleTintColor ?: 0
    }

    override fun getRemoveCircleTintColor(): Int {
        return this.colorProvider?.removeCircleTintColor ?: this.defaultColorProvider?.removeCircleTintColor ?: 0
    }

    /**
     * This object does not read theme attributes itself. Accent, primary and primary-dark are
     * whatever the active provider returns, and all three are 0 when neither provider exists.
     */
    override fun getAccentColor(): Int {
        return this.colorProvider?.accentColor ?: this.defaultColorProvider?.accentColor ?: 0
    }

    override fun getActionBarButtonTintColor(): Int {
        return this.colorProvider?.actionBarButtonTintColor ?: this.defaultColorProvider?.actionBarButtonTintColor ?: 0
    }

    override fun getActionBarLabelButtonColor(): Int {
        return this.colorProvider?.actionBarLabelButtonColor ?: this.defaultColorProvider?.actionBarLabelButtonColor ?: 0
    }

    override fun getBackgroundBorderColor(): Int {
        return this.colorProvider?.backgroundBorderColor ?: this.defaultColorProvider?.backgroundBorderColor ?: 0
    }

    override fun getBookActionsMenuItemTintColor(): Int {
        return this.colorProvider?.bookActionsMenuItemTintColor ?: this.defaultColorProvider?.bookActionsMenuItemTintColor ?: 0
    }

    /**
     * The cover-loading background is resolved on demand. A binding that reads it once while a
     * cover is loading will not see a later provider change unless the binding re-evaluates.
     */
    override fun getBookCoverLoadingBackgroundColor(): Int {
        return this.colorProvider?.bookCoverLoadingBackgroundColor ?: this.defaultColorProvider?.bookCoverLoadingBackgroundColor ?: 0
    }

    override fun getBookDetailDetailColor(): Int {
        return this.colorProvider?.bookDetailDetailColor ?: this.defaultColorProvider?.bookDetailDetailColor ?: 0
    }

    override fun getBookDetailTitleColor(): Int {
        return this.colorProvider?.bookDetailTitleColor ?: this.defaultColorProvider?.bookDetailTitleColor ?: 0
    }

    /**
     * Top and bottom background are separate slots, so a provider can return the same value for
     * both. No blending or derivation happens here.
     */
    override fun getBookDetailsBackgroundBottomColor(): Int {
        return this.colorProvider?.bookDetailsBackgroundBottomColor ?: this.defaultColorProvider?.bookDetailsBackgroundBottomColor ?: 0
    }

    override fun getBookDetailsBackgroundTopColor(): Int {
        return this.colorProvider?.bookDetailsBackgroundTopColor ?: this.defaultColorProvider?.bookDetailsBackgroundTopColor ?: 0
    }

    override fun getBookDetailsBookAuthorColor(): Int {
        return this.colorProvider?.bookDetailsBookAuthorColor ?: this.defaultColorProvider?.bookDetailsBookAuthorColor ?: 0
    }

    override fun getBookDetailsBookTitleColor(): Int {
        return this.colorProvider?.bookDetailsBookTitleColor ?: this.defaultColorProvider?.bookDetailsBookTitleColor ?: 0
    }

    override fun getBookDetailsReviewBackgroundColor(): Int {
        return this.colorProvider?.bookDetailsReviewBackgroundColor ?: this.defaultColorProvider?.bookDetailsReviewBackgroundColor ?: 0
    }

    override fun getBookDetailsTextColor(): Int {
        return this.colorProvider?.bookDetailsTextColor ?: this.defaultColorProvider?.bookDetailsTextColor ?: 0
    }

    override fun getBookListItemAuthorColor(): Int {
        return this.colorProvider?.bookListItemAuthorColor ?: this.defaultColorProvider?.bookListItemAuthorColor ?: 0
    }

    /**
     * Both rated and not-rated colors are always returned. Which one applies to a given rating is
     * decided entirely by the caller.
     */
    override fun getBookListItemRatingNotRatedColor(): Int {
        return this.colorProvider?.bookListItemRatingNotRatedColor ?: this.defaultColorProvider?.bookListItemRatingNotRatedColor ?: 0
    }

    override fun getBookListItemRatingRatedColor(): Int {
        return this.colorProvider?.bookListItemRatingRatedColor ?: this.defaultColorProvider?.bookListItemRatingRatedColor ?: 0
    }

    override fun getBookListItemTitleColor(): Int {
        return this.colorProvider?.bookListItemTitleColor ?: this.defaultColorProvider?.bookListItemTitleColor ?: 0
    }

    /**
     * The disabled color is a separate slot from the normal button background. Nothing here
     * derives one from the other, for example by lowering alpha.
     */
    override fun getButtonBackgroundColor(): Int {
        return this.colorProvider?.buttonBackgroundColor ?: this.defaultColorProvider?.buttonBackgroundColor ?: 0
    }

    override fun getButtonDisabledColor(): Int {
        return this.colorProvider?.buttonDisabledColor ?: this.defaultColorProvider?.buttonDisabledColor ?: 0
    }

    override fun getCategoryListDividerColor(): Int {
        return this.colorProvider?.categoryListDividerColor ?: this.defaultColorProvider?.categoryListDividerColor ?: 0
    }

    override fun getCategoryListItemColor(): Int {
        return this.colorProvider?.categoryListItemColor ?: this.defaultColorProvider?.categoryListItemColor ?: 0
    }

    /**
     * Composition items have seven text-related slots from here on: book author, book title,
     * default text, description, podcast episode count, title and small title. Each is resolved
     * independently.
     */
    override fun getCompositionItemBookAuthorColor(): Int {
        return this.colorProvider?.compositionItemBookAuthorColor ?: this.defaultColorProvider?.compositionItemBookAuthorColor ?: 0
    }

    override fun getCompositionItemBookTitleColor(): Int {
        return this.colorProvider?.compositionItemBookTitleColor ?: this.defaultColorProvider?.compositionItemBookTitleColor ?: 0
    }

    override fun getCompositionItemDefaultTextColor(): Int {
        return this.colorProvider?.compositionItemDefaultTextColor ?: this.defaultColorProvider?.compositionItemDefaultTextColor ?: 0
    }

    override fun getCompositionItemDescriptionColor(): Int {
        return this.colorProvider?.compositionItemDescriptionColor ?: this.defaultColorProvider?.compositionItemDescriptionColor ?: 0
    }

    override fun getCompositionItemPodcastEpisodeCountColor(): Int {
        return this.colorProvider?.compositionItemPodcastEpisodeCountColor ?: this.defaultColorProvider?.compositionItemPodcastEpisodeCountColor ?: 0
    }

    override fun getCompositionItemTitleColor(): Int {
        return this.colorProvider?.compositionItemTitleColor ?: this.defaultColorProvider?.compositionItemTitleColor ?: 0
    }

    override fun getCompositionItemTitleSmallColor(): Int {
        return this.colorProvider?.compositionItemTitleSmallColor ?: this.defaultColorProvider?.compositionItemTitleSmallColor ?: 0
    }

    /**
     * The default action-bar background and title colors are separate reads. Replacing the
     * provider changes both on their next read.
     */
    override fun getDefaultActionBarBackgroundColor(): Int {
        return this.colorProvider?.defaultActionBarBackgroundColor ?: this.defaultColorProvider?.defaultActionBarBackgroundColor ?: 0
    }

    override fun getDefaultActionBarTitleColor(): Int {
        return this.colorProvider?.defaultActionBarTitleColor ?: this.defaultColorProvider?.defaultActionBarTitleColor ?: 0
    }

    override fun getDetailDownloadProgressBorderColor(): Int {
        return this.colorProvider?.detailDownloadProgressBorderColor ?: this.defaultColorProvider?.detailDownloadProgressBorderColor ?: 0
    }

    override fun getDetailDownloadProgressCircleColor(): Int {
        return this.colorProvider?.detailDownloadProgressCircleColor ?: this.defaultColorProvider?.detailDownloadProgressCircleColor ?: 0
    }

    override fun getDetailItemDividerColor(): Int {
        return this.colorProvider?.detailItemDividerColor ?: this.defaultColorProvider?.detailItemDividerColor ?: 0
    }

    override fun getDetailReviewCountColor(): Int {
        return this.colorProvider?.detailReviewCountColor ?: this.defaultColorProvider?.detailReviewCountColor ?: 0
    }

    /**
     * Gradient end and start are read through two separate calls. If setProvider runs between
     * those calls, the two ends can come from different providers, because nothing here snapshots
     * the pair.
     */
    override fun getDetailSecondaryGradientEnd(): Int {
        return this.colorProvider?.detailSecondaryGradientEnd ?: this.defaultColorProvider?.detailSecondaryGradientEnd ?: 0
    }

    override fun getDetailSecondaryGradientStart(): Int {
        return this.colorProvider?.detailSecondaryGradientStart ?: this.defaultColorProvider?.detailSecondaryGradientStart ?: 0
    }

    override fun getDetailUpcomingTitleColor(): Int {
        return this.colorProvider?.detailUpcomingTitleColor ?: this.defaultColorProvider?.detailUpcomingTitleColor ?: 0
    }

    /**
     * The selected and unselected filter backgrounds are both exposed. The caller applies one
     * according to the item's selection state.
     */
    override fun getFilterListItemBackgroundColor(): Int {
        return this.colorProvider?.filterListItemBackgroundColor ?: this.defaultColorProvider?.filterListItemBackgroundColor ?: 0
    }

    override fun getFilterListItemBackgroundSelectedColor(): Int {
        return this.colorProvider?.filterListItemBackgroundSelectedColor ?: this.defaultColorProvider?.filterListItemBackgroundSelectedColor ?: 0
    }

    /**
     * The delete button's colors form a three-by-three grid: background, background stroke and
     * text, each in default, disabled and pressed states, nine getters in all. The select-all
     * block below uses the same grid.
     */
    override fun getLibraryEditModeDeleteButtonBackgroundDefaultColor(): Int {
        return this.colorProvider?.libraryEditModeDeleteButtonBackgroundDefaultColor ?: this.defaultColorProvider?.libraryEditModeDeleteButtonBackgroundDefaultColor ?: 0
    }

    override fun getLibraryEditModeDeleteButtonBackgroundDisabledColor(): Int {
        return this.colorProvider?.libraryEditModeDeleteButtonBackgroundDisabledColor ?: this.defaultColorProvider?.libraryEditModeDeleteButtonBackgroundDisabledColor ?: 0
    }

    override fun getLibraryEditModeDeleteButtonBackgroundPressedColor(): Int {
        return this.colorProvider?.libraryEditModeDeleteButtonBackgroundPressedColor ?: this.defaultColorProvider?.libraryEditModeDeleteButtonBackgroundPressedColor ?: 0
    }

    override fun getLibraryEditModeDeleteButtonBackgroundStrokeDefaultColor(): Int {
        return this.colorProvider?.libraryEditModeDeleteButtonBackgroundStrokeDefaultColor ?: this.defaultColorProvider?.libraryEditModeDeleteButtonBackgroundStrokeDefaultColor ?: 0
    }

    override fun getLibraryEditModeDeleteButtonBackgroundStrokeDisabledColor(): Int {
        return this.colorProvider?.libraryEditModeDeleteButtonBackgroundStrokeDisabledColor ?: this.defaultColorProvider?.libraryEditModeDeleteButtonBackgroundStrokeDisabledColor ?: 0
    }

    override fun getLibraryEditModeDeleteButtonBackgroundStrokePressedColor(): Int {
        return this.colorProvider?.libraryEditModeDeleteButtonBackgroundStrokePressedColor ?: this.defaultColorProvider?.libraryEditModeDeleteButtonBackgroundStrokePressedColor ?: 0
    }

    override fun getLibraryEditModeDeleteButtonTextDefaultColor(): Int {
        return this.colorProvider?.libraryEditModeDeleteButtonTextDefaultColor ?: this.defaultColorProvider?.libraryEditModeDeleteButtonTextDefaultColor ?: 0
    }

    override fun getLibraryEditModeDeleteButtonTextDisabledColor(): Int {
        return this.colorProvider?.libraryEditModeDeleteButtonTextDisabledColor ?: this.defaultColorProvider?.libraryEditModeDeleteButtonTextDisabledColor ?: 0
    }

    override fun getLibraryEditModeDeleteButtonTextPressedColor(): Int {
        return this.colorProvider?.libraryEditModeDeleteButtonTextPressedColor ?: this.defaultColorProvider?.libraryEditModeDeleteButtonTextPressedColor ?: 0
    }

    /**
     * Any state-dependent drawing built from these must read all nine values. With both providers
     * absent, every one of them is 0, so fill, stroke and text all come out with zero alpha
     * together.
     */
    override fun getLibraryEditModeSelectAllButtonBackgroundDefaultColor(): Int {
        return this.colorProvider?.libraryEditModeSelectAllButtonBackgroundDefaultColor ?: this.defaultColorProvider?.libraryEditModeSelectAllButtonBackgroundDefaultColor ?: 0
    }

    override fun getLibraryEditModeSelectAllButtonBackgroundDisabledColor(): Int {
        return this.colorProvider?.libraryEditModeSelectAllButtonBackgroundDisabledColor ?: this.defaultColorProvider?.libraryEditModeSelectAllButtonBackgroundDisabledColor ?: 0
    }

    override fun getLibraryEditModeSelectAllButtonBackgroundPressedColor(): Int {
        return this.colorProvider?.libraryEditModeSelectAllButtonBackgroundPressedColor ?: this.defaultColorProvider?.libraryEditModeSelectAllButtonBackgroundPressedColor ?: 0
    }

    override fun getLibraryEditModeSelectAllButtonBackgroundStrokeDefaultColor(): Int {
        return this.colorProvider?.libraryEditModeSelectAllButtonBackgroundStrokeDefaultColor ?: this.defaultColorProvider?.libraryEditModeSelectAllButtonBackgroundStrokeDefaultColor ?: 0
    }

    override fun getLibraryEditModeSelectAllButtonBackgroundStrokeDisabledColor(): Int {
        return this.colorProvider?.libraryEditModeSelectAllButtonBackgroundStrokeDisabledColor ?: this.defaultColorProvider?.libraryEditModeSelectAllButtonBackgroundStrokeDisabledColor ?: 0
    }

    override fun getLibraryEditModeSelectAllButtonBackgroundStrokePressedColor(): Int {
        return this.colorProvider?.libraryEditModeSelectAllButtonBackgroundStrokePressedColor ?: this.defaultColorProvider?.libraryEditModeSelectAllButtonBackgroundStrokePressedColor ?: 0
    }

    override fun getLibraryEditModeSelectAllButtonTextDefaultColor(): Int {
        return this.colorProvider?.libraryEditModeSelectAllButtonTextDefaultColor ?: this.defaultColorProvider?.libraryEditModeSelectAllButtonTextDefaultColor ?: 0
    }

    override fun getLibraryEditModeSelectAllButtonTextDisabledColor(): Int {
        return this.colorProvider?.libraryEditModeSelectAllButtonTextDisabledColor ?: this.defaultColorProvider?.libraryEditModeSelectAllButtonTextDisabledColor ?: 0
    }

    override fun getLibraryEditModeSelectAllButtonTextPressedColor(): Int {
        return this.colorProvider?.libraryEditModeSelectAllButtonTextPressedColor ?: this.defaultColorProvider?.libraryEditModeSelectAllButtonTextPressedColor ?: 0
    }

    /**
     * The overlay color for selected library items is resolved like the others. Any transparency
     * it has comes only from the value the provider returns.
     */
    override fun getLibrarySelectedItemOverlayBackgroundColor(): Int {
        return this.colorProvider?.librarySelectedItemOverlayBackgroundColor ?: this.defaultColorProvider?.librarySelectedItemOverlayBackgroundColor ?: 0
    }

    /**
     * The main background is just one slot among many. Changing it through a provider does not
     * affect other background slots such as the tab bar or action bar.
     */
    override fun getMainBackgroundColor(): Int {
        return this.colorProvider?.mainBackgroundColor ?: this.defaultColorProvider?.mainBackgroundColor ?: 0
    }

    override fun getMusicItemArtistColor(): Int {
        return this.colorProvider?.musicItemArtistColor ?: this.defaultColorProvider?.musicItemArtistColor ?: 0
    }

    override fun getMusicItemCaretColor(): Int {
        return this.colorProvider?.musicItemCaretColor ?: this.defaultColorProvider?.musicItemCaretColor ?: 0
    }

    override fun getMusicItemTitleColor(): Int {
        return this.colorProvider?.musicItemTitleColor ?: this.defaultColorProvider?.musicItemTitleColor ?: 0
    }

    override fun getPrimaryColor(): Int {
        return this.colorProvider?.primaryColor ?: this.defaultColorProvider?.primaryColor ?: 0
    }

    override fun getPrimaryDarkColor(): Int {
        return this.colorProvider?.primaryDarkColor ?: this.defaultColorProvider?.primaryDarkColor ?: 0
    }

    /**
     * The secondary button has seven slots: fill, stroke and tint, each with selected and
     * unselected variants, plus one text color shared by both states.
     */
    override fun getSecondaryButtonFillSelectedColor(): Int {
        return this.colorProvider?.secondaryButtonFillSelectedColor ?: this.defaultColorProvider?.secondaryButtonFillSelectedColor ?: 0
    }

    override fun getSecondaryButtonFillUnselectedColor(): Int {
        return this.colorProvider?.secondaryButtonFillUnselectedColor ?: this.defaultColorProvider?.secondaryButtonFillUnselectedColor ?: 0
    }

    override fun getSecondaryButtonStrokeSelectedColor(): Int {
        return this.colorProvider?.secondaryButtonStrokeSelectedColor ?: this.defaultColorProvider?.secondaryButtonStrokeSelectedColor ?: 0
    }

    override fun getSecondaryButtonStrokeUnselectedColor(): Int {
        return this.colorProvider?.secondaryButtonStrokeUnselectedColor ?: this.defaultColorProvider?.secondaryButtonStrokeUnselectedColor ?: 0
    }

    override fun getSecondaryButtonTextColor(): Int {
        return this.colorProvider?.secondaryButtonTextColor ?: this.defaultColorProvider?.secondaryButtonTextColor ?: 0
    }

    override fun getSecondaryButtonTintSelectedColor(): Int {
        return this.colorProvider?.secondaryButtonTintSelectedColor ?: this.defaultColorProvider?.secondaryButtonTintSelectedColor ?: 0
    }

    override fun getSecondaryButtonTintUnselectedColor(): Int {
        return this.colorProvider?.secondaryButtonTintUnselectedColor ?: this.defaultColorProvider?.secondaryButtonTintUnselectedColor ?: 0
    }

    override fun getSegmentedControlTintColor(): Int {
        return this.colorProvider?.segmentedControlTintColor ?: this.defaultColorProvider?.segmentedControlTintColor ?: 0
    }

    /**
     * The tab bar exposes one background and a selected/unselected pair of tints. The caller
     * chooses the tint for each tab from its own selection state.
     */
    override fun getTabBarBackgroundColor(): Int {
        return this.colorProvider?.tabBarBackgroundColor ?: this.defaultColorProvider?.tabBarBackgroundColor ?: 0
    }

    override fun getTabBarTintSelectedColor(): Int {
        return this.colorProvider?.tabBarTintSelectedColor ?: this.defaultColorProvider?.tabBarTintSelectedColor ?: 0
    }

    override fun getTabBarTintUnselectedColor(): Int {
        return this.colorProvider?.tabBarTintUnselectedColor ?: this.defaultColorProvider?.tabBarTintUnselectedColor ?: 0
    }

    /**
     * Like every getter here, this is evaluated on each call with no caching. After setProvider,
     * the very next read already returns the new provider's value, even though no change
     * notification has fired.
     */
    override fun getUnselectedColor(): Int {
        return this.colorProvider?.unselectedColor ?: this.defaultColorProvider?.unselectedColor ?: 0
    }
}
