package fi.selbenix.booklibraryui.binding

import android.content.res.Resources
import androidx.annotation.ColorRes
import androidx.core.content.res.ResourcesCompat
import fi.selbenix.booklibraryui.R

/**
 * Supplies the default color for every value in DataBindingValueProvider.Colors by reading a color
 * resource from the Resources given at construction. Nothing is cached. Each property read does a
 * fresh resource lookup, so callers reading a color in a loop pay that cost each time. Changes in
 * which Resources instance is current are not picked up; only this one instance is ever consulted.
 */
class DefaultColorProvider(private val resources: Resources) : DataBindingValueProvider.Colors {
    /**
     * Resolves one color resource to a packed ARGB int. The theme argument is null, so no theme is
     * applied and the result depends only on the resource and the configuration of `resources`. An
     * id with no matching resource makes ResourcesCompat.getColor throw
     * Resources.NotFoundException rather than return a fallback. If the id names a color state
     * list, the list's default color is returned.
     */
    private fun getColor(@ColorRes colorId: Int): Int {
        return ResourcesCompat.getColor(resources, colorId, null)
    }

    /**
     * Every property here is declared Int? to match the interface, but this class never returns
     * null, since getColor always yields an Int or throws. Code that treats null as "use the
     * built-in default" will therefore never take that branch for values from this provider.
     */
    override val actionBarButtonTintColor: Int?
        get() = getColor(R.color.booklibraryuiActionBarButtonTintColor)
    override val actionBarLabelButtonColor: Int?
        get() = getColor(R.color.booklibraryuiActionBarLabelButton)
    override val backgroundBorderColor: Int?
        get() = getColor(R.color.booklibraryuiBackgroundBorderColor)
    override val bookActionsMenuItemTintColor: Int?
        get() = getColor(R.color.booklibraryuiBookActionsMenuItemTint)
    override val bookCoverLoadingBackgroundColor: Int?
        get() = getColor(R.color.booklibraryuiBookCoverLoadingBackgroundColor)
    override val bookDetailDetailColor: Int?
        get() = getColor(R.color.booklibraryuiBookDetailDetail)
    override val bookDetailsBackgroundBottomColor: Int?
        get() = getColor(R.color.booklibraryuiBookDetailsBackgroundBottom)
    override val bookDetailsBackgroundTopColor: Int?
        get() = getColor(R.color.booklibraryuiBookDetailsBackgroundTop)
    override val bookDetailsBookAuthorColor: Int?
        get() = getColor(R.color.booklibraryuiBookDetailsBookAuthor)
    override val bookDetailsBookTitleColor: Int?
        get() = getColor(R.color.booklibraryuiBookDetailsBookTitle)
    override val bookDetailsReviewBackgroundColor: Int?
        get() = getColor(R.color.booklibraryuiBookDetailsReviewBackground)
    override val bookDetailsTextColor: Int?
        get() = getColor(R.color.booklibraryuiBookDetailsTextColor)
    override val bookDetailTitleColor: Int?
        get() = getColor(R.color.booklibraryuiBookDetailTitle)
    override val bookListItemAuthorColor: Int?
        get() = getColor(R.color.booklibraryuiBookListItemAuthorColor)
    override val bookListItemRatingNotRatedColor: Int?
        get() = getColor(R.color.booklibraryuiBookListItemRatingNotRated)
    override val bookListItemRatingRatedColor: Int?
        get() = getColor(R.color.booklibraryuiBookListItemRatingRated)
    override val bookListItemTitleColor: Int?
        get() = getColor(R.color.booklibraryuiBookListItemTitleColor)
    /**
     * This resource has no booklibraryui prefix, unlike its neighbours. Renaming it to match would
     * change which resource name an app has to define to override this color.
     */
    override val buttonBackgroundColor: Int?
        get() = getColor(R.color.buttonBackground)
    override val buttonDisabledColor: Int?
        get() = getColor(R.color.booklibraryuiButtonDisabled)
    override val categoryListDividerColor: Int?
        get() = getColor(R.color.booklibraryuiCategoryListDivider)
    override val categoryListItemColor: Int?
        get() = getColor(R.color.booklibraryuiCategoryListItemColor)
    override val compositionItemBookAuthorColor: Int?
        get() = getColor(R.color.booklibraryuiCompositionItemBookAuthor)
    override val compositionItemBookTitleColor: Int?
        get() = getColor(R.color.booklibraryuiCompositionItemBookTitle)
    override val compositionItemDefaultTextColor: Int?
        get() = getColor(R.color.booklibraryuiCompositionItemDefaultTextColor)
    override val compositionItemDescriptionColor: Int?
        get() = getColor(R.color.booklibraryuiCompositionItemDescription)
    override val compositionItemPodcastEpisodeCountColor: Int?
        get() = getColor(R.color.booklibraryuiCompositionItemPodcastEpisodeCount)
    override val compositionItemTitleColor: Int?
        get() = getColor(R.color.booklibraryuiCompositionItemTitle)
    override val compositionItemTitleSmallColor: Int?
        get() = getColor(R.color.booklibraryuiCompositionItemTitleSmall)
    override val defaultActionBarBackgroundColor: Int?
        get() = getColor(R.color.booklibraryuiDefaultActionBarBackground)
    override val defaultActionBarTitleColor: Int?
        get() = getColor(R.color.booklibraryuiDefaultActionBarTitleColor)
    override val detailDownloadProgressBorderColor: Int?
        get() = getColor(R.color.booklibraryuiDetailDownloadProgressBorder)
    override val detailDownloadProgressCircleColor: Int?
        get() = getColor(R.color.booklibraryuiDetailDownloadProgressCircle)
    override val detailItemDividerColor: Int?
        get() = getColor(R.color.booklibraryuiDetailItemDivider)
    override val detailReviewCountColor: Int?
        get() = getColor(R.color.booklibraryuiDetailReviewCount)
    /**
     * The start and end colors come from two separate resources. Changing only one of them alters
     * just that end of the gradient.
     */
    override val detailSecondaryGradientEnd: Int?
        get() = getColor(R.color.booklibraryuiDetailSecondaryGradientEnd)
    override val detailSecondaryGradientStart: Int?
        get() = getColor(R.color.booklibraryuiDetailSecondaryGradientStart)
    override val detailUpcomingTitleColor: Int?
        get() = getColor(R.color.booklibraryuiDetailUpcomingTitle)
    override val dragHandleTintColor: Int?
        get() = getColor(R.color.booklibraryuiDragHandleTint)
    override val emptyLibraryButtonBackgroundColor: Int?
        get() = getColor(R.color.booklibraryuiEmptyLibraryButtonBackground)
    override val emptyLibraryButtonTextColor: Int?
        get() = getColor(R.color.booklibraryuiEmptyLibraryButtonText)
    override val emptyLibraryDescriptionColor: Int?
        get() = getColor(R.color.booklibraryuiEmptyLibraryDescription)
    override val filterListItemBackgroundColor: Int?
        get() = getColor(R.color.booklibraryuiFilterListItemBackground)
    override val filterListItemBackgroundSelectedColor: Int?
        get() = getColor(R.color.booklibraryuiFilterListItemBackgroundSelected)
    /**
     * The delete button has nine colors: background, stroke and text, each for the default,
     * disabled and pressed states. Keep all nine in step when adding a state, or a state will fall
     * back to whatever the view does with a missing value.
     */
    override val libraryEditModeDeleteButtonBackgroundDefaultColor: Int?
        get() = getColor(R.color.booklibraryuiLibraryEditModeDeleteButtonBackgroundDefault)
    override val libraryEditModeDeleteButtonBackgroundDisabledColor: Int?
        get() = getColor(R.color.booklibraryuiLibraryEditModeDeleteButtonBackgroundDisabled)
    override val libraryEditModeDeleteButtonBackgroundPressedColor: Int?
        get() = getColor(R.color.booklibraryuiLibraryEditModeDeleteButtonBackgroundPressed)
    override val libraryEditModeDeleteButtonBackgroundStrokeDefaultColor: Int?
        get() = getColor(R.color.booklibraryuiLibraryEditModeDeleteButtonBackgroundStrokeDefault)
    override val libraryEditModeDeleteButtonBackgroundStrokeDisabledColor: Int?
        get() = getColor(R.color.booklibraryuiLibraryEditModeDeleteButtonBackgroundStrokeDisabled)
    override val libraryEditModeDeleteButtonBackgroundStrokePressedColor: Int?
        get() = getColor(R.color.booklibraryuiLibraryEditModeDeleteButtonBackgroundStrokePressed)
    override val libraryEditModeDeleteButtonTextDefaultColor: Int?
        get() = getColor(R.color.booklibraryuiLibraryEditModeDeleteButtonTextDefault)
    override val libraryEditModeDeleteButtonTextDisabledColor: Int?
        get() = getColor(R.color.booklibraryuiLibraryEditModeDeleteButtonTextDisabled)
    override val libraryEditModeDeleteButtonTextPressedColor: Int?
        get() = getColor(R.color.booklibraryuiLibraryEditModeDeleteButtonTextPressed)
    /**
     * The select-all button follows the same nine-color background, stroke and text grid as the
     * delete button above.
     */
    override val libraryEditModeSelectAllButtonBackgroundDefaultColor: Int?
        get() = getColor(R.color.booklibraryuiLibraryEditModeSelectAllButtonBackgroundDefault)
    override val libraryEditModeSelectAllButtonBackgroundDisabledColor: Int?
        get() = getColor(R.color.booklibraryuiLibraryEditModeSelectAllButtonBackgroundDisabled)
    override val libraryEditModeSelectAllButtonBackgroundPressedColor: Int?
        get() = getColor(R.color.booklibraryuiLibraryEditModeSelectAllButtonBackgroundPressed)
    override val libraryEditModeSelectAllButtonBackgroundStrokeDefaultColor: Int?
        get() = getColor(R.color.booklibraryuiLibraryEditModeSelectAllButtonBackgroundStrokeDefault)
    override val libraryEditModeSelectAllButtonBackgroundStrokeDisabledColor: Int?
        get() = getColor(R.color.booklibraryuiLibraryEditModeSelectAllButtonBackgroundStrokeDisabled)
    override val libraryEditModeSelectAllButtonBackgroundStrokePressedColor: Int?
        get() = getColor(R.color.booklibraryuiLibraryEditModeSelectAllButtonBackgroundStrokePressed)
    override val libraryEditModeSelectAllButtonTextDefaultColor: Int?
        get() = getColor(R.color.booklibraryuiLibraryEditModeSelectAllButtonTextDefault)
    override val libraryEditModeSelectAllButtonTextDisabledColor: Int?
        get() = getColor(R.color.booklibraryuiLibraryEditModeSelectAllButtonTextDisabled)
    override val libraryEditModeSelectAllButtonTextPressedColor: Int?
        get() = getColor(R.color.booklibraryuiLibraryEditModeSelectAllButtonTextPressed)
    override val librarySelectedItemOverlayBackgroundColor: Int?
        get() = getColor(R.color.booklibraryuiLibrarySelectedItemOverlayBackgroundColor)
    override val mainBackgroundColor: Int?
        get() = getColor(R.color.booklibraryuiMainBackgroundColor)
    override val miniplayerBackgroundColor: Int?
        get() = getColor(R.color.booklibraryuiMiniplayerBackground)
    override val miniplayerButtonTint: Int?
        get() = getColor(R.color.booklibraryuiMiniplayerButtonTint)
    override val miniplayerRemainingColor: Int?
        get() = getColor(R.color.booklibraryuiMiniplayerRemaining)
    override val miniplayerTitleColor: Int?
        get() = getColor(R.color.booklibraryuiMiniplayerTitle)
    override val musicItemArtistColor: Int?
        get() = getColor(R.color.booklibraryuiMusicItemArtist)
    override val musicItemCaretColor: Int?
        get() = getColor(R.color.booklibraryuiMusicItemCaret)
    override val musicItemTitleColor: Int?
        get() = getColor(R.color.booklibraryuiMusicItemTitle)
    /**
     * The player colors are read from resources prefixed audiobooks rather than booklibraryui.
     * Overriding a player color therefore means defining the audiobooks name, not a booklibraryui
     * one.
     */
    override val playerDarkTintColor: Int?
        get() = getColor(R.color.audiobooksDarkTintColor)
    override val playerMainTintColor: Int?
        get() = getColor(R.color.audiobooksMainTintColor)
    override val playerNoConnectionBackgroundColor: Int?
        get() = getColor(R.color.audiobooksNoConnectionBackground)
    override val playerNoConnectionColor: Int?
        get() = getColor(R.color.audiobooksNoConnection)
    override val playerPlayerBackgroundColor: Int?
        get() = getColor(R.color.audiobooksPlayerBackgroundColor)
    override val playerSeekBarProgressBackgroundTintColor: Int?
        get() = getColor(R.color.audiobooksSeekBarProgressBackgroundTint)
    override val playerSeekBarProgressTintColor: Int?
        get() = getColor(R.color.audiobooksSeekBarProgressTint)
    override val playerSeekBarThumbTintColor: Int?
        get() = getColor(R.color.audiobooksSeekBarThumbTint)
    override val playerSheetBackground: Int?
        get() = getColor(R.color.audiobooksSheetBackground)
    override val playerSheetText: Int?
        get() = getColor(R.color.audiobooksSheetText)
    override val playerSleepTimerOffColor: Int?
        get() = getColor(R.color.audiobooksSleepTimerOff)
    override val playerSleepTimerOnColor: Int?
        get() = getColor(R.color.audiobooksSleepTimerOn)
    override val playerTocBackgroundColor: Int?
        get() = getColor(R.color.audiobooksTocBackgroundColor)
    override val playerTocEntryNotPlayableColor: Int?
        get() = getColor(R.color.audiobooksTocEntryNotPlayable)
    override val playerTocEntryProgressBarBackgroundTintColor: Int?
        get() = getColor(R.color.audiobooksTocEntryProgressBarBackgroundTint)
    override val playerTocEntryProgressBarTintColor: Int?
        get() = getColor(R.color.audiobooksTocEntryProgressBarTint)
    override val playerTocEntrySelectedBackgroundColor: Int?
        get() = getColor(R.color.audiobooksTocEntrySelectedBackground)
    override val playerTocEntrySelectedColor: Int?
        get() = getColor(R.color.audiobooksTocEntrySelected)
    override val playerTocEntryUnselectedColor: Int?
        get() = getColor(R.color.audiobooksTocEntryUnselected)
    override val playerTocProgressHeaderProgressColor: Int?
        get() = getColor(R.color.audiobooksTocProgressHeaderProgress)
    override val playerTocProgressHeaderRemainingColor: Int?
        get() = getColor(R.color.audiobooksTocProgressHeaderRemaining)
    override val podcastListAlternateBackgroundColor: Int?
        get() = getColor(R.color.booklibraryuiPodcastListAlternateBackgroundColor)
    override val podcastListAlternateTextColor: Int?
        get() = getColor(R.color.booklibraryuiPodcastListAlternateTextColor)
    override val podcastListMainBackgroundColor: Int?
        get() = getColor(R.color.booklibraryuiPodcastListMainBackgroundColor)
    override val podcastListMainTextColor: Int?
        get() = getColor(R.color.booklibraryuiPodcastListMainTextColor)
    /**
     * The reader colors form four theme groups, Black, Dark, Sepia and White, each with the same
     * eight roles. The roles are auxiliary view background, button border, control tint, inactive,
     * page, selected button border, text and TOC entry title. Adding a role means adding one
     * property per theme, four in all. The resources use the booksReaderTheme prefix.
     */
    override val readerThemeBlackAuxiliaryViewBackgroundColor: Int?
        get() = getColor(R.color.booksReaderThemeBlackAuxiliaryViewBackground)
    override val readerThemeBlackButtonBorderColor: Int?
        get() = getColor(R.color.booksReaderThemeBlackButtonBorder)
    override val readerThemeBlackControlTintColor: Int?
        get() = getColor(R.color.booksReaderThemeBlackControlTint)
    override val readerThemeBlackInactiveColor: Int?
        get() = getColor(R.color.booksReaderThemeBlackInactive)
    override val readerThemeBlackPageColor: Int?
        get() = getColor(R.color.booksReaderThemeBlackPage)
    override val readerThemeBlackSelectedButtonBorderColor: Int?
        get() = getColor(R.color.booksReaderThemeBlackSelectedButtonBorder)
    override val readerThemeBlackTextColor: Int?
        get() = getColor(R.color.booksReaderThemeBlackText)
    override val readerThemeBlackTocEntryTitleColor: Int?
        get() = getColor(R.color.booksReaderThemeBlackTocEntryTitle)
    override val readerThemeDarkAuxiliaryViewBackgroundColor: Int?
        get() = getColor(R.color.booksReaderThemeDarkAuxiliaryViewBackground)
    override val readerThemeDarkButtonBorderColor: Int?
        get() = getColor(R.color.booksReaderThemeDarkButtonBorder)
    override val readerThemeDarkControlTintColor: Int?
        get() = getColor(R.color.booksReaderThemeDarkControlTint)
    override val readerThemeDarkInactiveColor: Int?
        get() = getColor(R.color.booksReaderThemeDarkInactive)
    override val readerThemeDarkPageColor: Int?
        get() = getColor(R.color.booksReaderThemeDarkPage)
    override val readerThemeDarkSelectedButtonBorderColor: Int?
        get() = getColor(R.color.booksReaderThemeDarkSelectedButtonBorder)
    override val readerThemeDarkTextColor: Int?
        get() = getColor(R.color.booksReaderThemeDarkText)
    override val readerThemeDarkTocEntryTitleColor: Int?
        get() = getColor(R.color.booksReaderThemeDarkTocEntryTitle)
    override val readerThemeSepiaAuxiliaryViewBackgroundColor: Int?
        get() = getColor(R.color.booksReaderThemeSepiaAuxiliaryViewBackground)
    override val readerThemeSepiaButtonBorderColor: Int?
        get() = getColor(R.color.booksReaderThemeSepiaButtonBorder)
    override val readerThemeSepiaControlTintColor: Int?
        get() = getColor(R.color.booksReaderThemeSepiaControlTint)
    override val readerThemeSepiaInactiveColor: Int?
        get() = getColor(R.color.booksReaderThemeSepiaInactive)
    override val readerThemeSepiaPageColor: Int?
        get() = getColor(R.color.booksReaderThemeSepiaPage)
    override val readerThemeSepiaSelectedButtonBorderColor: Int?
        get() = getColor(R.color.booksReaderThemeSepiaSelectedButtonBorder)
    override val readerThemeSepiaTextColor: Int?
        get() = getColor(R.color.booksReaderThemeSepiaText)
    override val readerThemeSepiaTocEntryTitleColor: Int?
        get() = getColor(R.color.booksReaderThemeSepiaTocEntryTitle)
    override val readerThemeWhiteAuxiliaryViewBackgroundColor: Int?
        get() = getColor(R.color.booksReaderThemeWhiteAuxiliaryViewBackground)
    override val readerThemeWhiteButtonBorderColor: Int?
        get() = getColor(R.color.booksReaderThemeWhiteButtonBorder)
    override val readerThemeWhiteControlTintColor: Int?
        get() = getColor(R.color.booksReaderThemeWhiteControlTint)
    override val readerThemeWhiteInactiveColor: Int?
        get() = getColor(R.color.booksReaderThemeWhiteInactive)
    override val readerThemeWhitePageColor: Int?
        get() = getColor(R.color.booksReaderThemeWhitePage)
    override val readerThemeWhiteSelectedButtonBorderColor: Int?
        get() = getColor(R.color.booksReaderThemeWhiteSelectedButtonBorder)
    override val readerThemeWhiteTextColor: Int?
        get() = getColor(R.color.booksReaderThemeWhiteText)
    override val readerThemeWhiteTocEntryTitleColor: Int?
        get() = getColor(R.color.booksReaderThemeWhiteTocEntryTitle)
    override val removeCircleTintColor: Int?
        get() = getColor(R.color.booklibraryuiRemoveCircleTint)
    override val searchFieldContainerBackgroundColor: Int?
        get() = getColor(R.color.booklibraryuiSearchFieldContainerBackground)
    override val secondaryButtonFillSelectedColor: Int?
        get() = getColor(R.color.booklibraryuiSecondaryButtonFillSelected)
    override val secondaryButtonFillUnselectedColor: Int?
        get() = getColor(R.color.booklibraryuiSecondaryButtonFillUnselected)
    override val secondaryButtonStrokeSelectedColor: Int?
        get() = getColor(R.color.booklibraryuiSecondaryButtonStrokeSelected)
    override val secondaryButtonStrokeUnselectedColor: Int?
        get() = getColor(R.color.booklibraryuiSecondaryButtonStrokeUnselected)
    override val secondaryButtonTextColor: Int?
        get() = getColor(R.color.booklibraryuiSecondaryButtonText)
    override val secondaryButtonTintSelectedColor: Int?
        get() = getColor(R.color.booklibraryuiSecondaryButtonTintSelected)
    override val secondaryButtonTintUnselectedColor: Int?
        get() = getColor(R.color.booklibraryuiSecondaryButtonTintUnselected)
    override val segmentedControlTintColor: Int?
        get() = getColor(R.color.booklibraryuiSegmentedControlTintColor)
    override val smallIconTint: Int?
        get() = getColor(R.color.booklibraryuiSmallIconTint)
    override val tabBarBackgroundColor: Int?
        get() = getColor(R.color.booklibraryuiTabBarBackgroundColor)
    override val tabBarTintSelectedColor: Int?
        get() = getColor(R.color.booklibraryuiTabBarTintSelected)
    override val tabBarTintUnselectedColor: Int?
        get() = getColor(R.color.booklibraryuiTabBarTintUnselected)
    /**
     * Even transparency is read from a resource rather than a constant. Because of that, a
     * resource of the same name in the app changes it like any other color here.
     */
    override val transparentColor: Int?
        get() = getColor(R.color.booklibraryuiColorTransparent)
    override val unselectedColor: Int?
        get() = getColor(R.color.booklibraryuiColorUnselected)
    /**
     * The accent, primary and primary dark colors come from the booklibraryuiColor resources, not
     * from the app theme's own colorAccent or colorPrimary attributes. This holds because getColor
     * is called with no theme.
     */
    override val accentColor: Int?
        get() = getColor(R.color.booklibraryuiColorAccent)
    override val primaryColor: Int?
        get() = getColor(R.color.booklibraryuiColorPrimary)
    override val primaryDarkColor: Int?
        get() = getColor(R.color.booklibraryuiColorPrimaryDark)
}
