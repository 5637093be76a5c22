/*
 * Supplies every color slot of the DataBindingValueProvider.Colors contract by mapping each one to
 * a fixed color resource and resolving it through Android Resources whenever it is asked for.
 * Every public getter delegates to the single private getColor helper, which calls
 * ResourcesCompat.getColor with no theme, so all values come from the resource tables of the
 * Resources instance passed to the constructor. No result is cached and nothing is mutated. The
 * stored Resources reference is the only shared state, so getters can be called in any order and
 * any number of times. The interface declares Int? returns, but every getter here yields a
 * non-null packed ARGB int or throws if its resource id cannot be found.
 */
package fi.selbenix.booklibraryui.binding

import android.content.res.Resources
import androidx.annotation.ColorRes
import androidx.core.content.res.ResourcesCompat
import fi.selbenix.booklibraryui.R

/**
 * The Resources reference is fixed for the object's lifetime. Each getter runs a fresh lookup, so
 * values follow whichever qualified color resources match that object's configuration at the
 * moment of the call, not at construction.
 */
class DefaultColorProvider(private val resources: Resources) : DataBindingValueProvider.Colors {
    private fun getColor(@ColorRes colorId: Int): Int {
        // With a null theme, theme attribute references inside a color resource cannot be
        // resolved, and a color state list yields its default color. A missing id raises
        // Resources.NotFoundException rather than returning null. The result is packed ARGB: a
        // resource written as #80FF0000 becomes 0x80FF0000, which as a Kotlin Int is -2130771968,
        // so any color with alpha of 0x80 or more is a negative value.
        return ResourcesCompat.getColor(resources, colorId, null)
    }

    /**
     * The nullable return type comes from the interface. This override only widens getColor's
     * non-null Int, so a caller's null branch is never taken for this class.
     */
    override fun getActionBarButtonTintColor(): Int? =
        getColor(R.color.booklibraryuiActionBarButtonTintColor)
    override fun getActionBarLabelButtonColor(): Int? =
        getColor(R.color.booklibraryuiActionBarLabelButton)
    override fun getBackgroundBorderColor(): Int? =
        getColor(R.color.booklibraryuiBackgroundBorderColor)
    override fun getBookActionsMenuItemTintColor(): Int? =
        getColor(R.color.booklibraryuiBookActionsMenuItemTint)
    override fun getBookCoverLoadingBackgroundColor(): Int? =
        getColor(R.color.booklibraryuiBookCoverLoadingBackgroundColor)
    override fun getBookDetailDetailColor(): Int? =
        getColor(R.color.booklibraryuiBookDetailDetail)
    override fun getBookDetailsBackgroundBottomColor(): Int? =
        getColor(R.color.booklibraryuiBookDetailsBackgroundBottom)
    override fun getBookDetailsBackgroundTopColor(): Int? =
        getColor(R.color.booklibraryuiBookDetailsBackgroundTop)
    override fun getBookDetailsBookAuthorColor(): Int? =
        getColor(R.color.booklibraryuiBookDetailsBookAuthor)
    override fun getBookDetailsBookTitleColor(): Int? =
        getColor(R.color.booklibraryuiBookDetailsBookTitle)
    override fun getBookDetailsReviewBackgroundColor(): Int? =
        getColor(R.color.booklibraryuiBookDetailsReviewBackground)
    override fun getBookDetailsTextColor(): Int? =
        getColor(R.color.booklibraryuiBookDetailsTextColor)
    override fun getBookDetailTitleColor(): Int? =
        getColor(R.color.booklibraryuiBookDetailTitle)
    /**
     * Resource names are not derived mechanically from getter names, because the trailing Color is
     * sometimes kept and sometimes dropped. This getter reads
     * booklibraryuiBookListItemAuthorColor, while getBookListItemRatingRatedColor two lines down
     * reads booklibraryuiBookListItemRatingRated. Check R.color for each getter when renaming
     * resources.
     */
    override fun getBookListItemAuthorColor(): Int? =
        getColor(R.color.booklibraryuiBookListItemAuthorColor)
    override fun getBookListItemRatingNotRatedColor(): Int? =
        getColor(R.color.booklibraryuiBookListItemRatingNotRated)
    override fun getBookListItemRatingRatedColor(): Int? =
        getColor(R.color.booklibraryuiBookListItemRatingRated)
    override fun getBookListItemTitleColor(): Int? =
        getColor(R.color.booklibraryuiBookListItemTitleColor)
    /**
     * Unlike its neighbours, this reads a resource whose name has no booklibraryui prefix. A
     * resource rename that follows the prefix convention would therefore not match this line.
     */
    override fun getButtonBackgroundColor(): Int? =
        getColor(R.color.buttonBackground)
    override fun getButtonDisabledColor(): Int? =
        getColor(R.color.booklibraryuiButtonDisabled)
    override fun getCategoryListDividerColor(): Int? =
        getColor(R.color.booklibraryuiCategoryListDivider)
    override fun getCategoryListItemColor(): Int? =
        getColor(R.color.booklibraryuiCategoryListItemColor)
    override fun getCompositionItemBookAuthorColor(): Int? =
        getColor(R.color.booklibraryuiCompositionItemBookAuthor)
    override fun getCompositionItemBookTitleColor(): Int? =
        getColor(R.color.booklibraryuiCompositionItemBookTitle)
    override fun getCompositionItemDefaultTextColor(): Int? =
        getColor(R.color.booklibraryuiCompositionItemDefaultTextColor)
    override fun getCompositionItemDescriptionColor(): Int? =
        getColor(R.color.booklibraryuiCompositionItemDescription)
    override fun getCompositionItemPodcastEpisodeCountColor(): Int? =
        getColor(R.color.booklibraryuiCompositionItemPodcastEpisodeCount)
    override fun getCompositionItemTitleColor(): Int? =
        getColor(R.color.booklibraryuiCompositionItemTitle)
    override fun getCompositionItemTitleSmallColor(): Int? =
        getColor(R.color.booklibraryuiCompositionItemTitleSmall)
    override fun getDefaultActionBarBackgroundColor(): Int? =
        getColor(R.color.booklibraryuiDefaultActionBarBackground)
    override fun getDefaultActionBarTitleColor(): Int? =
        getColor(R.color.booklibraryuiDefaultActionBarTitleColor)
    override fun getDetailDownloadProgressBorderColor(): Int? =
        getColor(R.color.booklibraryuiDetailDownloadProgressBorder)
    override fun getDetailDownloadProgressCircleColor(): Int? =
        getColor(R.color.booklibraryuiDetailDownloadProgressCircle)
    override fun getDetailItemDividerColor(): Int? =
        getColor(R.color.booklibraryuiDetailItemDivider)
    override fun getDetailReviewCountColor(): Int? =
        getColor(R.color.booklibraryuiDetailReviewCount)
    /**
     * The gradient end and start getters lack the Color suffix in their names but still return
     * resolved color ints like every other getter. The two are looked up independently, and
     * nothing here ties one to the other.
     */
    override fun getDetailSecondaryGradientEnd(): Int? =
        getColor(R.color.booklibraryuiDetailSecondaryGradientEnd)
    override fun getDetailSecondaryGradientStart(): Int? =
        getColor(R.color.booklibraryuiDetailSecondaryGradientStart)
    override fun getDetailUpcomingTitleColor(): Int? =
        getColor(R.color.booklibraryuiDetailUpcomingTitle)
    override fun getDragHandleTintColor(): Int? =
        getColor(R.color.booklibraryuiDragHandleTint)
    override fun getEmptyLibraryButtonBackgroundColor(): Int? =
        getColor(R.color.booklibraryuiEmptyLibraryButtonBackground)
    override fun getEmptyLibraryButtonTextColor(): Int? =
        getColor(R.color.booklibraryuiEmptyLibraryButtonText)
    override fun getEmptyLibraryDescriptionColor(): Int? =
        getColor(R.color.booklibraryuiEmptyLibraryDescription)
    override fun getFilterListItemBackgroundColor(): Int? =
        getColor(R.color.booklibraryuiFilterListItemBackground)
    override fun getFilterListItemBackgroundSelectedColor(): Int? =
        getColor(R.color.booklibraryuiFilterListItemBackgroundSelected)
    /**
     * The nine delete-button getters cover background, stroke and text, each in default, disabled
     * and pressed states, and each reads its own resource. No state list is built here: this class
     * returns one flat color per state, so choosing the state is left to the caller.
     */
    override fun getLibraryEditModeDeleteButtonBackgroundDefaultColor(): Int? =
        getColor(R.color.booklibraryuiLibraryEditModeDeleteButtonBackgroundDefault)
    override fun getLibraryEditModeDeleteButtonBackgroundDisabledColor(): Int? =
        getColor(R.color.booklibraryuiLibraryEditModeDeleteButtonBackgroundDisabled)
    override fun getLibraryEditModeDeleteButtonBackgroundPressedColor(): Int? =
        getColor(R.color.booklibraryuiLibraryEditModeDeleteButtonBackgroundPressed)
    override fun getLibraryEditModeDeleteButtonBackgroundStrokeDefaultColor(): Int? =
        getColor(R.color.booklibraryuiLibraryEditModeDeleteButtonBackgroundStrokeDefault)
    override fun getLibraryEditModeDeleteButtonBackgroundStrokeDisabledColor(): Int? =
        getColor(R.color.booklibraryuiLibraryEditModeDeleteButtonBackgroundStrokeDisabled)
    override fun getLibraryEditModeDeleteButtonBackgroundStrokePressedColor(): Int? =
        getColor(R.color.booklibraryuiLibraryEditModeDeleteButtonBackgroundStrokePressed)
    override fun getLibraryEditModeDeleteButtonTextDefaultColor(): Int? =
        getColor(R.color.booklibraryuiLibraryEditModeDeleteButtonTextDefault)
    override fun getLibraryEditModeDeleteButtonTextDisabledColor(): Int? =
        getColor(R.color.booklibraryuiLibraryEditModeDeleteButtonTextDisabled)
    override fun getLibraryEditModeDeleteButtonTextPressedColor(): Int? =
        getColor(R.color.booklibraryuiLibraryEditModeDeleteButtonTextPressed)
    /**
     * Follows the same nine-slot layout as the delete-button block above, with SelectAll in place
     * of Delete in every resource name.
     */
    override fun getLibraryEditModeSelectAllButtonBackgroundDefaultColor(): Int? =
        getColor(R.color.booklibraryuiLibraryEditModeSelectAllButtonBackgroundDefault)
    override fun getLibraryEditModeSelectAllButtonBackgroundDisabledColor(): Int? =
        getColor(R.color.booklibraryuiLibraryEditModeSelectAllButtonBackgroundDisabled)
    override fun getLibraryEditModeSelectAllButtonBackgroundPressedColor(): Int? =
        getColor(R.color.booklibraryuiLibraryEditModeSelectAllButtonBackgroundPressed)
    override fun getLibraryEditModeSelectAllButtonBackgroundStrokeDefaultColor(): Int? =
        getColor(R.color.booklibraryuiLibraryEditModeSelectAllButtonBackgroundStrokeDefault)
    override fun getLibraryEditModeSelectAllButtonBackgroundStrokeDisabledColor(): Int? =
        getColor(R.color.booklibraryuiLibraryEditModeSelectAllButtonBackgroundStrokeDisabled)
    override fun getLibraryEditModeSelectAllButtonBackgroundStrokePressedColor(): Int? =
        getColor(R.color.booklibraryuiLibraryEditModeSelectAllButtonBackgroundStrokePressed)
    override fun getLibraryEditModeSelectAllButtonTextDefaultColor(): Int? =
        getColor(R.color.booklibraryuiLibraryEditModeSelectAllButtonTextDefault)
    override fun getLibraryEditModeSelectAllButtonTextDisabledColor(): Int? =
        getColor(R.color.booklibraryuiLibraryEditModeSelectAllButtonTextDisabled)
    override fun getLibraryEditModeSelectAllButtonTextPressedColor(): Int? =
        getColor(R.color.booklibraryuiLibraryEditModeSelectAllButtonTextPressed)
    override fun getLibrarySelectedItemOverlayBackgroundColor(): Int? =
        getColor(R.color.booklibraryuiLibrarySelectedItemOverlayBackgroundColor)
    override fun getMainBackgroundColor(): Int? =
        getColor(R.color.booklibraryuiMainBackgroundColor)
    /**
     * The miniplayer block has four slots. getMiniplayerButtonTint has no Color suffix in its name
     * but returns a color int like the others.
     */
    override fun getMiniplayerBackgroundColor(): Int? =
        getColor(R.color.booklibraryuiMiniplayerBackground)
    override fun getMiniplayerButtonTint(): Int? =
        getColor(R.color.booklibraryuiMiniplayerButtonTint)
    override fun getMiniplayerRemainingColor(): Int? =
        getColor(R.color.booklibraryuiMiniplayerRemaining)
    override fun getMiniplayerTitleColor(): Int? =
        getColor(R.color.booklibraryuiMiniplayerTitle)
    override fun getMusicItemArtistColor(): Int? =
        getColor(R.color.booklibraryuiMusicItemArtist)
    override fun getMusicItemCaretColor(): Int? =
        getColor(R.color.booklibraryuiMusicItemCaret)
    override fun getMusicItemTitleColor(): Int? =
        getColor(R.color.booklibraryuiMusicItemTitle)
    /**
     * From here through getPlayerTocProgressHeaderRemainingColor the resources use the audiobooks
     * prefix instead of booklibraryui, and their names drop the leading Player from the getter
     * name. For example, getPlayerDarkTintColor reads audiobooksDarkTintColor, and
     * getPlayerPlayerBackgroundColor reads audiobooksPlayerBackgroundColor.
     */
    override fun getPlayerDarkTintColor(): Int? =
        getColor(R.color.audiobooksDarkTintColor)
    override fun getPlayerMainTintColor(): Int? =
        getColor(R.color.audiobooksMainTintColor)
    override fun getPlayerNoConnectionBackgroundColor(): Int? =
        getColor(R.color.audiobooksNoConnectionBackground)
    override fun getPlayerNoConnectionColor(): Int? =
        getColor(R.color.audiobooksNoConnection)
    override fun getPlayerPlayerBackgroundColor(): Int? =
        getColor(R.color.audiobooksPlayerBackgroundColor)
    override fun getPlayerSeekBarProgressBackgroundTintColor(): Int? =
        getColor(R.color.audiobooksSeekBarProgressBackgroundTint)
    override fun getPlayerSeekBarProgressTintColor(): Int? =
        getColor(R.color.audiobooksSeekBarProgressTint)
    override fun getPlayerSeekBarThumbTintColor(): Int? =
        getColor(R.color.audiobooksSeekBarThumbTint)
    /**
     * getPlayerSheetBackground and getPlayerSheetText, like the gradient and miniplayer tint
     * getters, omit Color from their names while still returning resolved color ints.
     */
    override fun getPlayerSheetBackground(): Int? =
        getColor(R.color.audiobooksSheetBackground)
    override fun getPlayerSheetText(): Int? =
        getColor(R.color.audiobooksSheetText)
    override fun getPlayerSleepTimerOffColor(): Int? =
        getColor(R.color.audiobooksSleepTimerOff)
    override fun getPlayerSleepTimerOnColor(): Int? =
        getColor(R.color.audiobooksSleepTimerOn)
    override fun getPlayerTocBackgroundColor(): Int? =
        getColor(R.color.audiobooksTocBackgroundColor)
    /**
     * The table-of-contents entry slots give separate colors for not-playable, selected and
     * unselected entries, plus a selected background and two progress-bar tints. Which of these
     * applies to a given entry is not decided here.
     */
    override fun getPlayerTocEntryNotPlayableColor(): Int? =
        getColor(R.color.audiobooksTocEntryNotPlayable)
    override fun getPlayerTocEntryProgressBarBackgroundTintColor(): Int? =
        getColor(R.color.audiobooksTocEntryProgressBarBackgroundTint)
    override fun getPlayerTocEntryProgressBarTintColor(): Int? =
        getColor(R.color.audiobooksTocEntryProgressBarTint)
    override fun getPlayerTocEntrySelectedBackgroundColor(): Int? =
        getColor(R.color.audiobooksTocEntrySelectedBackground)
    override fun getPlayerTocEntrySelectedColor(): Int? =
        getColor(R.color.audiobooksTocEntrySelected)
    override fun getPlayerTocEntryUnselectedColor(): Int? =
        getColor(R.color.audiobooksTocEntryUnselected)
    override fun getPlayerTocProgressHeaderProgressColor(): Int? =
        getColor(R.color.audiobooksTocProgressHeaderProgress)
    override fun getPlayerTocProgressHeaderRemainingColor(): Int? =
        getColor(R.color.audiobooksTocProgressHeaderRemaining)
    /**
     * The podcast-list block returns to the booklibraryui prefix and pairs a main and an alternate
     * variant for both background and text. That gives four independent lookups.
     */
    override fun getPodcastListAlternateBackgroundColor(): Int? =
        getColor(R.color.booklibraryuiPodcastListAlternateBackgroundColor)
    override fun getPodcastListAlternateTextColor(): Int? =
        getColor(R.color.booklibraryuiPodcastListAlternateTextColor)
    override fun getPodcastListMainBackgroundColor(): Int? =
        getColor(R.color.booklibraryuiPodcastListMainBackgroundColor)
    override fun getPodcastListMainTextColor(): Int? =
        getColor(R.color.booklibraryuiPodcastListMainTextColor)
    /**
     * Reader themes occupy four consecutive blocks in the order Black, Dark, Sepia and White. Each
     * block has the same eight slots in the same order, and every resource uses the
     * booksReaderTheme prefix. Because each theme slot is a separate method, this class offers no
     * lookup keyed by theme name.
     */
    override fun getReaderThemeBlackAuxiliaryViewBackgroundColor(): Int? =
        getColor(R.color.booksReaderThemeBlackAuxiliaryViewBackground)
    override fun getReaderThemeBlackButtonBorderColor(): Int? =
        getColor(R.color.booksReaderThemeBlackButtonBorder)
    override fun getReaderThemeBlackControlTintColor(): Int? =
        getColor(R.color.booksReaderThemeBlackControlTint)
    override fun getReaderThemeBlackInactiveColor(): Int? =
        getColor(R.color.booksReaderThemeBlackInactive)
    override fun getReaderThemeBlackPageColor(): Int? =
        getColor(R.color.booksReaderThemeBlackPage)
    override fun getReaderThemeBlackSelectedButtonBorderColor(): Int? =
        getColor(R.color.booksReaderThemeBlackSelectedButtonBorder)
    override fun getReaderThemeBlackTextColor(): Int? =
        getColor(R.color.booksReaderThemeBlackText)
    override fun getReaderThemeBlackTocEntryTitleColor(): Int? =
        getColor(R.color.booksReaderThemeBlackTocEntryTitle)
    /**
     * Dark theme block: the same eight slots as the Black block, with Dark in every resource name.
     */
    override fun getReaderThemeDarkAuxiliaryViewBackgroundColor(): Int? =
        getColor(R.color.booksReaderThemeDarkAuxiliaryViewBackground)
    override fun getReaderThemeDarkButtonBorderColor(): Int? =
        getColor(R.color.booksReaderThemeDarkButtonBorder)
    override fun getReaderThemeDarkControlTintColor(): Int? =
        getColor(R.color.booksReaderThemeDarkControlTint)
    override fun getReaderThemeDarkInactiveColor(): Int? =
        getColor(R.color.booksReaderThemeDarkInactive)
    override fun getReaderThemeDarkPageColor(): Int? =
        getColor(R.color.booksReaderThemeDarkPage)
    override fun getReaderThemeDarkSelectedButtonBorderColor(): Int? =
        getColor(R.color.booksReaderThemeDarkSelectedButtonBorder)
    override fun getReaderThemeDarkTextColor(): Int? =
        getColor(R.color.booksReaderThemeDarkText)
    override fun getReaderThemeDarkTocEntryTitleColor(): Int? =
        getColor(R.color.booksReaderThemeDarkTocEntryTitle)
    /**
     * Sepia theme block: the same eight slots again, with Sepia in every resource name.
     */
    override fun getReaderThemeSepiaAuxiliaryViewBackgroundColor(): Int? =
        getColor(R.color.booksReaderThemeSepiaAuxiliaryViewBackground)
    override fun getReaderThemeSepiaButtonBorderColor(): Int? =
        getColor(R.color.booksReaderThemeSepiaButtonBorder)
    override fun getReaderThemeSepiaControlTintColor(): Int? =
        getColor(R.color.booksReaderThemeSepiaControlTint)
    override fun getReaderThemeSepiaInactiveColor(): Int? =
        getColor(R.color.booksReaderThemeSepiaInactive)
    override fun getReaderThemeSepiaPageColor(): Int? =
        getColor(R.color.booksReaderThemeSepiaPage)
    override fun getReaderThemeSepiaSelectedButtonBorderColor(): Int? =
        getColor(R.color.booksReaderThemeSepiaSelectedButtonBorder)
    override fun getReaderThemeSepiaTextColor(): Int? =
        getColor(R.color.booksReaderThemeSepiaText)
    override fun getReaderThemeSepiaTocEntryTitleColor(): Int? =
        getColor(R.color.booksReaderThemeSepiaTocEntryTitle)
    /**
     * White theme block: the last of the four reader themes, with the same eight slots.
     */
    override fun getReaderThemeWhiteAuxiliaryViewBackgroundColor(): Int? =
        getColor(R.color.booksReaderThemeWhiteAuxiliaryViewBackground)
    override fun getReaderThemeWhiteButtonBorderColor(): Int? =
        getColor(R.color.booksReaderThemeWhiteButtonBorder)
    override fun getReaderThemeWhiteControlTintColor(): Int? =
        getColor(R.color.booksReaderThemeWhiteControlTint)
    override fun getReaderThemeWhiteInactiveColor(): Int? =
        getColor(R.color.booksReaderThemeWhiteInactive)
    override fun getReaderThemeWhitePageColor(): Int? =
        getColor(R.color.booksReaderThemeWhitePage)
    override fun getReaderThemeWhiteSelectedButtonBorderColor(): Int? =
        getColor(R.color.booksReaderThemeWhiteSelectedButtonBorder)
    override fun getReaderThemeWhiteTextColor(): Int? =
        getColor(R.color.booksReaderThemeWhiteText)
    override fun getReaderThemeWhiteTocEntryTitleColor(): Int? =
        getColor(R.color.booksReaderThemeWhiteTocEntryTitle)
    override fun getRemoveCircleTintColor(): Int? =
        getColor(R.color.booklibraryuiRemoveCircleTint)
    override fun getSearchFieldContainerBackgroundColor(): Int? =
        getColor(R.color.booklibraryuiSearchFieldContainerBackground)
    /**
     * The secondary button has selected and unselected variants for fill, stroke and tint. Its
     * text has one color for both states, so getSecondaryButtonTextColor has no selected or
     * unselected counterpart.
     */
    override fun getSecondaryButtonFillSelectedColor(): Int? =
        getColor(R.color.booklibraryuiSecondaryButtonFillSelected)
    override fun getSecondaryButtonFillUnselectedColor(): Int? =
        getColor(R.color.booklibraryuiSecondaryButtonFillUnselected)
    override fun getSecondaryButtonStrokeSelectedColor(): Int? =
        getColor(R.color.booklibraryuiSecondaryButtonStrokeSelected)
    override fun getSecondaryButtonStrokeUnselectedColor(): Int? =
        getColor(R.color.booklibraryuiSecondaryButtonStrokeUnselected)
    override fun getSecondaryButtonTextColor(): Int? =
        getColor(R.color.booklibraryuiSecondaryButtonText)
    override fun getSecondaryButtonTintSelectedColor(): Int? =
        getColor(R.color.booklibraryuiSecondaryButtonTintSelected)
    override fun getSecondaryButtonTintUnselectedColor(): Int? =
        getColor(R.color.booklibraryuiSecondaryButtonTintUnselected)
    /**
     * getSmallIconTint on the next pair of lines omits Color from its name but, like this getter,
     * returns a resolved color int.
     */
    override fun getSegmentedControlTintColor(): Int? =
        getColor(R.color.booklibraryuiSegmentedControlTintColor)
    override fun getSmallIconTint(): Int? =
        getColor(R.color.booklibraryuiSmallIconTint)
    /**
     * The tab bar has one background color and a selected/unselected pair of tints.
     */
    override fun getTabBarBackgroundColor(): Int? =
        getColor(R.color.booklibraryuiTabBarBackgroundColor)
    override fun getTabBarTintSelectedColor(): Int? =
        getColor(R.color.booklibraryuiTabBarTintSelected)
    override fun getTabBarTintUnselectedColor(): Int? =
        getColor(R.color.booklibraryuiTabBarTintUnselected)
    /**
     * Transparency is read from a resource like every other color rather than returned as a
     * constant. The value therefore depends entirely on how that resource is defined.
     */
    override fun getTransparentColor(): Int? =
        getColor(R.color.booklibraryuiColorTransparent)
    override fun getUnselectedColor(): Int? =
        getColor(R.color.booklibraryuiColorUnselected)
    /**
     * The three base colors come last instead of in name order with the other getters. The
     * placement of overrides has no effect on behavior, and they resolve exactly like the getters
     * above.
     */
    override fun getAccentColor(): Int? =
        getColor(R.color.booklibraryuiColorAccent)
    override fun getPrimaryColor(): Int? =
        getColor(R.color.booklibraryuiColorPrimary)
    /**
     * The dark primary variant is a separate resource lookup. Nothing here derives it from
     * getPrimaryColor.
     */
    override fun getPrimaryDarkColor(): Int? =
        getColor(R.color.booklibraryuiColorPrimaryDark)
}
